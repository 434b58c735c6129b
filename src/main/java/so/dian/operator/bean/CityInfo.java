/*
 * Plain holder for a map point's province, city and district names plus a city code; each field is
 * read and written through its own getter and setter with no checks.
 */
package so.dian.operator.bean;

/**
 * City of a map point, the reply of 1.0/search/shop/getCityByPOI.
 */
public class CityInfo {
    private String addressProvince;
    private String addressCity;
    private String addressDistrict;
    /**
     * The code is held as text, apart from the three name fields, and nothing here checks that it
     * matches them.
     */
    private String cityCode;

    public String getAddressProvince() {
        return addressProvince;
    }

    public void setAddressProvince(String addressProvince) {
        this.addressProvince = addressProvince;
    }

    public String getAddressCity() {
        return addressCity;
    }

    public void setAddressCity(String addressCity) {
        this.addressCity = addressCity;
    }

    public String getAddressDistrict() {
        return addressDistrict;
    }

    public void setAddressDistrict(String addressDistrict) {
        this.addressDistrict = addressDistrict;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }
}

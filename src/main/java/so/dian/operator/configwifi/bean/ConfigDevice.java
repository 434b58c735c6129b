package so.dian.operator.configwifi.bean;

/**
 * A device the server saw come online with a configuration token (1.0/shop/getDeviceList).
 */
public class ConfigDevice {
    private String cloud_id;
    private String mac;

    public String getCloud_id() {
        return cloud_id;
    }

    public void setCloud_id(String cloud_id) {
        this.cloud_id = cloud_id;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    @Override
    public String toString() {
        return "ConfigDevice{cloud_id=" + cloud_id + ", mac=" + mac + "}";
    }
}

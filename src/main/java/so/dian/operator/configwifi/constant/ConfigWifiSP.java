/*
 * Holds the key under which saved Wi-Fi passwords are stored.
 */
package so.dian.operator.configwifi.constant;

public class ConfigWifiSP {

    /**
     * 用于存储Wifi 对应的密码
     */
    public static final String WIFI_PWD_LIST = "WIFI_PWD_LIST";



}

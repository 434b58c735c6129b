/*
 * Holds the local storage keys for the chosen backend environment and its custom IP address.
 */
package so.dian.operator.constant;

public class OperatorSP {

    /***
     * 用于本地存储切换的后台环境
     */
    public static final String ENV_TYPE = "ENV_TYPE";


    /**
     * 用户切换后台环境时本地存储的 自定义IP地址
     */
    public static final String ENV_CUSTOM_IP = "ENV_CUSTOM_IP";

}

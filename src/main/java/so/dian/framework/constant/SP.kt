/*
 * Holds string keys for the stored environment type and custom IP settings.
 */
package so.dian.framework.constant

object SP {
    /**
     * SP的环境类型
     */
    val ENV_TYPE = "ENV_TYPE"
    /**
     * SP的自定义ip
     */
    val ENV_CUSTOM_IP = "ENV_CUSTOM_IP"
}

package so.dian.framework.config

import android.content.Context
import android.text.TextUtils

import so.dian.framework.constant.SP
import so.dian.framework.storage.PrefManager

/**
 * App settings, filled at start from the app's BuildConfig and the saved environment.
 * ENV_TYPE: 1 production (PRODUCT_URL), 2 test (DEBUG_URL), 3 pre-release (YF_URL), 4 the custom
 * address ENV_CUSTOM_IP. The web app is at <url>WEB_PROJECT, the server's API at <url>API_PROJECT.
 * APP_TYPE: 1 operator, 2 agent, 3 depot, 4 box test.
 */
object AppConfig {
    @JvmField var DEBUG = false
    @JvmField var LOG_ENABLE: Boolean? = false
    @JvmField var APP_TYPE = 0
    @JvmField var ENV_TYPE = 1
    @JvmField var ENV_CUSTOM_IP: String? = null
    @JvmField var PRODUCT_URL: String? = "https://o.partner.example"
    @JvmField var DEBUG_URL: String? = "https://o-test.partner.example"
    @JvmField var YF_URL: String? = "https://o-pre.partner.example"
    @JvmField var WEB_PROJECT: String? = null
    @JvmField var API_PROJECT: String? = "/api/"
    /** The host the network test pings. */
    @JvmField var PING_HOST = "www.ping-target.example"

    /**
     * Reads back the environment EnvSettingActivity saved; without one the defaults stay.
     */
    @JvmStatic
    fun loadEnv(context: Context) {
        val pref = PrefManager(context)
        ENV_TYPE = pref.getInt(SP.ENV_TYPE, ENV_TYPE)
        val ip = pref.getString(SP.ENV_CUSTOM_IP)
        ENV_CUSTOM_IP = if (TextUtils.isEmpty(ip)) null else ip
    }

    /**
     * The chosen environment's address.
     */
    @JvmStatic
    fun envUrl(): String? = when (ENV_TYPE) {
        1 -> PRODUCT_URL
        2 -> DEBUG_URL
        3 -> YF_URL
        4 -> ENV_CUSTOM_IP
        else -> null
    }
}

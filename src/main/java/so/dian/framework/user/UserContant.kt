/*
 * Holds broadcast action names, the keys carrying login and version results, and their state
 * codes. Codes overlap across keys (0 means both success and no new version), so a receiver must
 * read the matching key.
 */
package so.dian.framework.user

object UserContant {
    val ACTION_WX_USER_LOGIN = "com.meidalife.action.WX_USER_LOGIN"
    val ACTION_ALI_USER_LOGIN = "com.meidalife.action.ALI_USER_LOGIN"
    val ACTION_USER_LOGOUT = "com.meidalife.action.USER_LOGOUT"
    val ACTION_FINISH_GET_USER_INFO = "com.meidalife.action.FINISH_GET_USER_INFO"
    val ACTION_HIDE_LEFT_MENU = "com.meidalife.action.ACTION_HIDE_LEFT_MENU"
    val ACTION_NEW_VERSION = "com.meidalife.action.NEW_VERSION"
    val KEY_LOGIN_STATE = "state"
    val KEY_VERSION_STATE = "version"
    val STATE_SUCCESS = 0
    val STATE_FAILED = 1
    val STATE_HAS_NEW_VERSION = 1
    val STATE_NO_NEW_VERSION = 0
}

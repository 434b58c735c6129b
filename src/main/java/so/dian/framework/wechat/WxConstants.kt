package so.dian.framework.wechat

object WxConstants {
    /**
     * The app's id on the WeChat open platform.
     */
    const val APP_ID = "YOUR_WX_APP_ID"

    /**
     * WeChat's answer to the login request; the extras are the SendAuth.Resp bundle.
     */
    const val ACTION_AUTH_FROM_WX = "so.dian.framework.wechat.ACTION_AUTH_FROM_WX"

    /**
     * WxManager.userInfo now holds the logged-in WeChat user.
     */
    const val ACTION_USER_INFO_LOADED = "so.dian.framework.wechat.ACTION_USER_INFO_LOADED"
}

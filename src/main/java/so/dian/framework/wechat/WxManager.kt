package so.dian.framework.wechat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

import com.javalong.rr.api.RetrofitHelper
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import so.dian.framework.api.CommonApi
import so.dian.framework.module.Framework

/**
 * WeChat login: login() asks WeChat for an auth code, WeChat answers through the app's
 * WXEntryActivity (which hands its intent to handleIntent), and loadWXUserInfo() turns the code
 * into the user's unionid through the app's server.
 */
class WxManager private constructor(private val context: Context) : IWXAPIEventHandler {

    private val api: IWXAPI = WXAPIFactory.createWXAPI(context, WxConstants.APP_ID, true)

    private var authCode: String? = null

    val userInfo = WxUserInfo()

    class WxUserInfo {
        var unionid: String? = null
    }

    init {
        api.registerApp(WxConstants.APP_ID)
    }

    fun login() {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "login"
        api.sendReq(req)
    }

    /**
     * For WXEntryActivity: WeChat's answer comes back through onResp.
     */
    fun handleIntent(intent: Intent) {
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
    }

    /**
     * Keeps the auth code and sends the answer on as ACTION_AUTH_FROM_WX.
     */
    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) {
            authCode = resp.code
        }
        val bundle = Bundle()
        resp.toBundle(bundle)
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(WxConstants.ACTION_AUTH_FROM_WX).putExtras(bundle))
    }

    /**
     * Gets the unionid for the last auth code, keeps it in userInfo and sends
     * ACTION_USER_INFO_LOADED.
     */
    fun loadWXUserInfo() {
        RetrofitHelper.getInstance().getApi(CommonApi::class.java)
                .getWxUnionid(authCode.orEmpty())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ unionid ->
                    userInfo.unionid = unionid
                    LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(WxConstants.ACTION_USER_INFO_LOADED))
                }, { e -> Log.e(TAG, "loadWXUserInfo: " + e.message) })
    }

    companion object {
        private const val TAG = "WxManager"

        /**
         * Made on first use, with the context Framework.init keeps.
         */
        @JvmStatic
        val instance: WxManager? by lazy { WxManager(Framework.instance!!.context!!) }
    }
}

/*
 * Handles two broadcast actions. When a JPush notification is opened, it parses the JSON extra,
 * reports the message as read and opens the notification's target URL. For the WEBLOGIN action, it
 * posts a device registration form built from the JPush ids, the device id and the current user's
 * id. Both requests run on the io scheduler and deliver to the main thread, and their results and
 * errors are discarded.
 */
package so.dian.operator.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.JPushInterface
import com.alibaba.fastjson.JSONObject
import com.javalong.rr.api.RetrofitHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import so.dian.common.utils.AppUtils
import so.dian.framework.config.AppConfig
import so.dian.framework.module.ModuleManager
import so.dian.framework.user.UserManager
import so.dian.operator.MainModule
import so.dian.operator.api.ServerApi

class JPushReceiver : BroadcastReceiver() {

    /**
     * Both arguments are nullable; only the WEBLOGIN branch dereferences context.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) return
        when (intent.action) {
            JPushInterface.ACTION_NOTIFICATION_OPENED -> {
                val extra = intent.extras?.getString(JPushInterface.EXTRA_EXTRA)
                // A notification without extra data has nothing to mark read or open.
                val json = JSONObject.parseObject(extra) ?: return
                // The read report needs both keys, so an extra with only one of them is never
                // marked read. The URL check below is independent: an extra holding only targetUrl
                // still opens the page.
                if (json.containsKey("messageId") && json.containsKey("messageType")) {
                    val messageId = json.getString("messageId")
                    val messageType = json.getString("messageType")
                    // The request runs independently of the receiver, and onReceive returns before
                    // it completes. Passing an error callback keeps RxJava from routing a failure
                    // to its global handler.
                    RetrofitHelper.getInstance().getApi(ServerApi::class.java)
                            .messageRead(messageId, messageType)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                            }
                                    , { t: Throwable? ->
                            })
                }
                if (json.containsKey("targetUrl")) {
                    val url = json.getString("targetUrl")
                    // When mainModule is null the URL is dropped without notice.
                    val mainModule = ModuleManager.instance.mainModule
                    mainModule?.openWeb(url)
                }
            }
            "so.dian.android.intent.WEBLOGIN" -> {
                // These entries become the form fields of registerDevice through @FieldMap.
                val param = HashMap<String, String>()
                param["appKey"] = "YOUR_JPUSH_APP_KEY"
                param["deviceId"] = JPushInterface.getUdid(context)
                param["imei"] = AppUtils.getDeviceId(context!!)!!
                param["mobileType"] = "1"
                param["registrationId"] = JPushInterface.getRegistrationID(context)
                param["userId"] = UserManager.instance.userInfo.getId()
                param["xdAppId"] = "2"
                RetrofitHelper.getInstance().getApi(ServerApi::class.java).registerDevice(param)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ }, { })
            }
            else -> {
            }
        }
    }

    /**
     * 跳转首页
     */
    fun gotoHomeUrl() {
        // The base URL is chosen by ENV_TYPE: 2 uses DEBUG_URL, 1 PRODUCT_URL, 3 YF_URL and 4
        // ENV_CUSTOM_IP, and any other value opens nothing. The parts are joined as plain text, so
        // "host/" + "app" gives "host/app", and any separator must already be in one of them.
        if (AppConfig.ENV_TYPE == 2) {
            var url = AppConfig.DEBUG_URL!! + AppConfig.WEB_PROJECT!!
            MainModule.getInstance().openWeb(url)
        } else if(AppConfig.ENV_TYPE == 1){
            var url = AppConfig.PRODUCT_URL!! + AppConfig.WEB_PROJECT!!
            MainModule.getInstance().openWeb(url)
        }else if (AppConfig.ENV_TYPE == 3){
            var url = AppConfig.YF_URL!! + AppConfig.WEB_PROJECT!!
            MainModule.getInstance().openWeb(url)
        }else if(AppConfig.ENV_TYPE ==4){
            MainModule.getInstance().openWeb(AppConfig.ENV_CUSTOM_IP!! + AppConfig.WEB_PROJECT!!)
        }
    }

}

/*
 * Runs Alipay payment and authorization requests and reports their outcomes as local broadcasts.
 * pay and authV2 each start a new thread for the blocking SDK call, then wrap the returned result
 * map in a Message tagged with a flag and send it to mHandler. mHandler turns the status codes
 * into a success or failure broadcast. It also shows toasts for failed payments and stores the
 * authorization identifiers in companion fields that every instance shares.
 */
package so.dian.framework.alibaba

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.support.v4.content.LocalBroadcastManager
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.alipay.sdk.app.AuthTask
import com.alipay.sdk.app.PayTask

class AliPayUtil(private val mActivity: Activity) {

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * object, so the class must be created on a thread with a Looper, normally the main thread,
     * for toasts and broadcasts to run there.
     */
    internal val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SDK_PAY_FLAG -> {
                    @Suppress("UNCHECKED_CAST")
                    val aliPayResult = msg.obj as Map<String, String>
                    val payResult = PayResult(aliPayResult)
                    val resultInfo = payResult.result // 同步返回需要验证的信息
                    val resultStatus = payResult.resultStatus
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // Receivers registered through LocalBroadcastManager for
                        // ACTION_PAY_RESULT_WITH_ALI see RESULT_SUCCESS under KEY_PAY_RESULT.
                        val intent = Intent(AliConstant.ACTION_PAY_RESULT_WITH_ALI)
                        intent.putExtra(AliConstant.KEY_PAY_RESULT, AliConstant.RESULT_SUCCESS)
                        LocalBroadcastManager.getInstance(mActivity)
                                .sendBroadcast(intent)
                    } else {
                        // 判断resultStatus 为非"9000"则代表支付未成功
                        // "8000"代表支付结果确认中
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(mActivity, "支付结果确认中", Toast.LENGTH_LONG)
                                    .show()
                        } else if (TextUtils.equals(resultStatus, "6001")) {
                            Toast.makeText(mActivity, "您已取消付款", Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(mActivity, "支付失败，请重试", Toast.LENGTH_LONG)
                                    .show()
                        }
                        // Every status other than 9000 reaches this point, including 8000 and
                        // 6001, so those are also broadcast as RESULT_FAIL after their toast.
                        val intent = Intent(AliConstant.ACTION_PAY_RESULT_WITH_ALI)
                        intent.putExtra(AliConstant.KEY_PAY_RESULT, AliConstant.RESULT_FAIL)
                        LocalBroadcastManager.getInstance(mActivity)
                                .sendBroadcast(intent)
                    }
                }
                // Messages with SDK_CHECK_FLAG are received but do nothing.
                SDK_CHECK_FLAG -> {
                }
                SDK_AUTH_FLAG -> {
                    var authResult: AuthResult?
                    @Suppress("UNCHECKED_CAST")
                    val authResultMap = msg.obj as Map<String, String>
                    authResult = AuthResult(authResultMap, true)
                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(authResult.getResultStatus(), "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        // 保存授权返回的alipay_open_id与auth_code
                        sAlipayUserId = authResult.getAlipayOpenId()
                        // Both values live in the companion, so the latest successful
                        // authorization from any instance overwrites them, and they stay null
                        // until one succeeds.
                        sAuthCode = authResult.getAuthCode()
                        val intent = Intent(AliConstant.ACTION_AUTH_FROM_ALI)
                        intent.putExtra(AliConstant.KEY_AUTH_RESULT, AliConstant.RESULT_SUCCESS)
                        LocalBroadcastManager.getInstance(mActivity)
                                .sendBroadcast(intent)
                    } else {
                        // 其他状态值则为授权失败
                        val intent = Intent(AliConstant.ACTION_AUTH_FROM_ALI)
                        intent.putExtra(AliConstant.KEY_AUTH_RESULT, AliConstant.RESULT_FAIL)
                        LocalBroadcastManager.getInstance(mActivity)
                                .sendBroadcast(intent)
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * The activity argument drives PayTask, while toasts and broadcasts use mActivity from the
     * constructor.
     */
    fun pay(activity: Activity, payInfo: String) {

        val payRunnable = Runnable {
            val alipay = PayTask(activity)
            // payV2 blocks until the Alipay flow finishes, which is why it runs on a separate
            // thread rather than the caller's.
            val result = alipay.payV2(payInfo, true)
            Log.i("msp", result.toString())

            val msg = Message()
            msg.what = SDK_PAY_FLAG
            msg.obj = result
            // Sending through mHandler moves handling of the result from the worker thread to the
            // handler's thread.
            mHandler.sendMessage(msg)
        }

        // 在子线程中调用
        val payThread = Thread(payRunnable)
        payThread.start()
    }

    /**
     * Works like pay, but the result map goes to the SDK_AUTH_FLAG branch, which checks both
     * resultStatus and resultCode.
     */
    fun authV2(activity: Activity, authInfo: String) {
        val authRunnable = Runnable {
            // 构造AuthTask 对象
            val authTask = AuthTask(activity)
            // 调用授权接口，获取授权结果
            val result = authTask.authV2(authInfo, true)

            val msg = Message()
            msg.what = SDK_AUTH_FLAG
            msg.obj = result
            mHandler.sendMessage(msg)
        }

        // 在子线程中调用
        val authThread = Thread(authRunnable)
        authThread.start()
    }

    interface PayCallback {
        fun success()

        fun failure(error: Error)
    }

    companion object {

        /**
         * These values go in Message.what so handleMessage can tell pay and auth results apart.
         */
        private val SDK_PAY_FLAG = 1
        private val SDK_CHECK_FLAG = 2
        private val SDK_AUTH_FLAG = 3

        /**
         * Companion fields are process-wide and are written only by the auth success branch of
         * mHandler.
         */
        var sAlipayUserId: String? = null
        var sAuthCode: String? = null

        val ACTION_PAY_RESULT = "com.meidalife.shz.ACTION_PAY_RESULT"
        val TAG_ERROR_CODE = "errCode"
        val TAG_NEED_PAY = "needPay"
        val TAG_PAY_WAY = "payway"
        val TAG_PAY_TYPE = "type"
        val TAG_PAY_RESULT = "result"
        val TAG_PAY_CALLBACK = "callback"
    }

}

/*
 * Adds client-identity headers to outgoing requests and rewrites form bodies for an HTTP layer
 * built on TWInterceptor. createRequestHeader adds app, user, device and channel identifiers plus
 * a millisecond timestamp. dealRequestData repacks form fields into one JSON field and passes
 * every other body to the parent.
 */
package so.dian.boxtest.api

import android.content.Context
import android.os.Build

import com.alibaba.fastjson.JSONObject
import com.javalong.rr.lib.TWInterceptor

import okhttp3.FormBody
import okhttp3.Request

import so.dian.common.utils.AppUtils
import so.dian.framework.constant.BaseConstant
import so.dian.framework.user.UserManager

class CustomInterceptor(private val mContext: Context) : TWInterceptor() {

    override fun createRequestHeader(builder: Request.Builder): Request.Builder {
        // Produces xiaodian/<version> (<model>; Android <release>; en_GB), with the locale suffix
        // fixed rather than read from the device.
        builder.addHeader("User-Agent", "xiaodian/" + AppUtils.getVersionName(mContext) + " (" + Build.MODEL + "; " +
                "Android " + Build.VERSION.RELEASE + "; en_GB)")//User-Agent

        builder.addHeader("X-LEO-AppId", BaseConstant.APP_ID_ANDROID)//应用ID

        builder.addHeader("X-LEO-BBId", UserManager.instance.userInfo.blackBoxId)//黑匣子ID

        builder.addHeader("X-LEO-Token", UserManager.instance.userInfo.getUserToken())//登录的TOKEN

        builder.addHeader("X-LEO-Timestamp", System.currentTimeMillis().toString())//时间戳  ms

        // The stored device ID gets ":2" appended, so "abc" is sent as "abc:2".
        builder.addHeader("X-LEO-DeviceId", UserManager.instance.userInfo.getDeviceId() + ":2")//设备ID

        builder.addHeader("X-LEO-ChannelName", UserManager.instance.userInfo.channel)//渠道号

        builder.addHeader("X-LEO-UDID", AppUtils.getDeviceId(mContext))//设备唯一标识

        builder.addHeader("X-LEO-IMEI", UserManager.instance.userInfo.imei)//IMEI
        return builder
    }

    // Form bodies are repacked into a single "data" field holding the fields as JSON
    override fun dealRequestData(newRequest: Request): Request {
        val dealtRequest: Request
        if (newRequest.body() is FormBody) {
            val oldFormBody = newRequest.body() as FormBody
            val newBodyBuilder = FormBody.Builder()
            val json = JSONObject()
            val size = oldFormBody.size()
            // A later duplicate name overwrites an earlier one, so fields a=1 and a=2 yield
            // {"a":"2"}.
            for (i in 0..size - 1) {
                json.put(oldFormBody.name(i), oldFormBody.value(i))
            }
            newBodyBuilder.add("data", json.toJSONString())
            // The copy keeps the URL and headers but is always sent as POST.
            dealtRequest = newRequest.newBuilder().post(newBodyBuilder.build()).build()
        } else {
            dealtRequest = super.dealRequestData(newRequest)
        }
        return dealtRequest
    }
}

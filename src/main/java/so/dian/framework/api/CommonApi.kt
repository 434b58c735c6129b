/*
 * Declares the server calls shared across the app as a Retrofit service. Each one returns an
 * RxJava Observable, so a request is made only when it is subscribed. Paths such as "1.0/..."
 * resolve against the Retrofit base URL, while the @Url methods take their address per call.
 */
package so.dian.framework.api

import com.alibaba.fastjson.JSONObject

import io.reactivex.Observable
import okhttp3.MultipartBody
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url
import so.dian.framework.bean.UpdateInfo
import so.dian.framework.user.UserInfo

/**
 * In post and get, each entry of the fastjson JSONObject, which is a Map, becomes one form field
 * or one query parameter.
 */
interface CommonApi {

    /**
     * 支付宝授权参数(authInfo)
     */
    @POST("1.0/alipay/getLoginUrl")
    fun getAlipayLoginUrl(): Observable<String>

    /**
     * 版本信息
     * @param url 版本文件的完整地址
     */
    @GET
    fun checkUpdate(@Url url: String): Observable<UpdateInfo>

    /**
     * 绑定微信(wxUnionid)或支付宝(alipayUserId)账号
     */
    @FormUrlEncoded
    @POST("1.0/user/bind")
    fun bind(@FieldMap params: Map<String, String>): Observable<UserInfo>

    /**
     * 已绑定的账号
     */
    @POST("1.0/user/getBindDetail")
    fun getBindDetail(): Observable<List<UserInfo>>

    /**
     * 上传图片，返回图片地址
     * @param random 随机数，避免缓存
     */
    @Multipart
    @POST("1.0/image/upload")
    fun imageUpload(@Query("random") random: Float, @Part file: MultipartBody.Part): Observable<String>

    /**
     * 日志上报，返回追踪码
     */
    @FormUrlEncoded
    @POST("1.0/log/upload")
    fun logUpload(@Field("content") content: String): Observable<String>

    /**
     * 微信授权码换取 unionid
     */
    @FormUrlEncoded
    @POST("1.0/wechat/getUnionid")
    fun getWxUnionid(@Field("code") code: String): Observable<String>

    /**
     * 列表接口(POST)
     * @param url 相对地址
     */
    @FormUrlEncoded
    @POST
    fun post(@Url url: String, @FieldMap params: JSONObject): Observable<String>

    /**
     * 列表接口(GET)
     */
    @GET
    fun get(@Url url: String, @QueryMap params: JSONObject): Observable<String>
}

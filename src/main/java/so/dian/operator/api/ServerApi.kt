/*
 * Declares the server endpoints as a Retrofit interface, so each method only describes a request
 * and returns an RxJava Observable that sends it once subscribed. Most calls are form-encoded
 * POSTs to relative versioned paths, which Retrofit resolves against the base URL of the instance
 * that builds the interface; download is the exception, a streaming GET to whatever absolute URL
 * is passed in. Callers such as JPushReceiver obtain an implementation through
 * RetrofitHelper.getApi and choose their own schedulers.
 */
package so.dian.operator.api

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url
import so.dian.framework.bean.ProductInfo
import so.dian.framework.bean.ProductStock
import so.dian.operator.bean.CityInfo
import so.dian.operator.configwifi.bean.ConfigDevice
import so.dian.operator.configwifi.bean.WifiConfigToken

interface ServerApi {

    /**
     * 下载文件
     * @param url
     */
    @Streaming
    @GET
    fun download(@Url url: String): Observable<ResponseBody>

    /**
     * 扫码二维码接口
     * @param shopId
     * @param scanUrl
     * @param reconfigure
     */
    @FormUrlEncoded
    @POST("1.0/device/scanCode")
    fun scanCode(@Field("shopId") shopId: String?, @Field("scanUrl") scanUrl: String,@Field("reconfigure") reconfigure: Boolean?=null): Observable<ProductInfo>

    /**
     * 获取可配网设备列表
     * @param token
     */
    @FormUrlEncoded
    @POST("1.0/shop/getDeviceList")
    fun getDeviceList(@Field("token") token: String): Observable<List<ConfigDevice>>

    /**
     * 获取配网token
     */
    @POST("1.0/shop/getToken")
    fun getToken(): Observable<WifiConfigToken>

    /**
     * 地址查询
     * @param params
     */
    @FormUrlEncoded
    @POST("1.0/address/search")
    fun addressSerach(@FieldMap params: Map<String, String>): Observable<String>

    /**
     * 消息标记为已读
     * @param messageId
     * @param messageType
     */
    @FormUrlEncoded
    @POST("1.0/message/read")
    fun messageRead(@Field("messageId") messageId: String, @Field("messageType") messageType: String): Observable<String>

    /**
     * push注册
     * @param param
     */
    @FormUrlEncoded
    @POST("1.0/message/device/register")
    fun registerDevice(@FieldMap param: Map<String, String>): Observable<String>

    /**
     * 根据经纬度查询城市信息
     * @param poiLatitude 纬度
     * @param poiLongitude 经度
     */
    @FormUrlEncoded
    @POST("1.0/search/shop/getCityByPOI")
    fun getCityByPOI(@Field("poiLatitude") poiLatitude: Double, @Field("poiLongitude") poiLongitude: Double): Observable<CityInfo>

    /*
    * 扫描库存二维码
    * */
    @FormUrlEncoded
    @POST("1.0/deviceManager/scanCode")
    fun scanStockCode(@Field("type") type: Int, @Field("scanUrl") scanUrl: String): Observable<ProductStock>
}

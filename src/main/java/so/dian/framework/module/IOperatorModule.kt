/*
 * Declares the operator module's entry points, most of which open a screen for a result under
 * requestCode. ModuleManager.register stores an implementation in operatorModule, unless the
 * object also matches an interface that register tests earlier.
 */
package so.dian.framework.module

import android.app.Activity
import android.content.Context

import com.alibaba.fastjson.JSONArray

import java.io.Serializable

interface IOperatorModule : IModule {

    fun scanCode(requestCode: Int, activity: Activity,shopInfo: Serializable?)

    /**
     * When a caller omits max, it receives Int.MAX_VALUE; an implementation cannot declare its own
     * default for this parameter.
     */
    fun scanStockCode(requestCode: Int, activity: Activity, shopInfo: Serializable, max: Int = Int.MAX_VALUE)

    //开始地址选择页面
    fun pickAddress(keyword: String, requestCode: Int, activity: Activity)

    fun addShop(info: Serializable, lat: Double, lon: Double, requestCode: Int, activity: Activity)

    /**
     * This overload takes no info object, only the coordinates.
     */
    fun addShop(lat: Double, lon: Double, requestCode: Int, activity: Activity)

    fun openAddress(name: String, address: String, lat: Double, lon: Double)

    //在地图周围搜索店铺
    fun searchShop(lat: Double, lon: Double, requestCode: Int, activity: Activity)

    //打开环境配置页面
    fun openEnvSetting(requestCode: Int, activity: Activity)

    fun pickWifi(activity: Activity, requestCode: Int, isFilter: Boolean)

    fun pickTime(dateEnabled: Boolean, timeEnabled: Boolean, selectedTime: String, requestCode: Int, activity: Activity)

    fun wifiList()

    fun openAddressList(addressList: JSONArray)

    /**
     * 扫描多个二维码
     */
    fun multiScanCode(requestCode: Int, activity: Activity)

    /**
     * 打开 PDF 文件
     * @param pdfUrl pdf url
     */
    fun openPdf(context: Context, pdfUrl: String)
}

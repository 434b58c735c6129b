/*
 * Declares the power module's navigation entry points. gotoCharging and openShopList each have two
 * overloads. The openShopList overload that takes a shop list returns its result to the activity
 * under requestCode, while the one with coordinates takes no caller activity.
 * ModuleManager.register stores an implementation in powerModule.
 */
package so.dian.framework.module

import android.app.Activity

import java.io.Serializable
import java.util.ArrayList

/**
 * type is an untyped Int, so callers and implementation must agree on its values.
 */
interface IPowerModule: IModule {
    /**
     * 扫码页面
     */
    fun gotoScanCode(boxNo:String,orderNo:String,type:Int)

    fun gotoScanCharge()

    /**
     * 打开地图
     */
    fun gotoMap()

    /**
     * 取电中
     */
    fun gotoCharging()

    /**
     * 取电中
     */
    fun gotoCharging(deviceInfo: Serializable)

    /**
     * 订单异常或者设备异常
     */
    fun gotoDeviceError(error: Serializable,deviceNo: String?)

    fun gotoReturnCharge(deviceNo: String, orderNo: String,failed:Boolean)

    /**
     * 未归还充电宝
     */
    fun gotoNotReturn(boxNo: String, orderNo: String)

    /**
     * 被借走
     */
    fun gotoNotBorrow(boxNo: String, orderNo: String)

    /**
     * 使用协议页面
     */
    fun gotoUserAgreement()

    /**
     * 充电页面
     */
    fun gotoBatteryCharging(userLat: Double,userLon:Double)

    /**
     * 关于我们
     */
    fun gotoAboutUs()

    /**
     * 帮助
     */
    fun gotoHelp()

    /**
     * 归还反馈
     */
    fun gotoReturnCommit(actionType:Int)

    /**
     * 导航到指定店铺
     */
    fun gotoShopDetail(shopId: String, userLat: Double, userLon: Double)

    /**
     * 打开店铺列表
     */
    fun openShopList(lat: Double, lon: Double, userLat: Double, userLon: Double)

    /**
     * 打开店铺列表
     */
    fun openShopList(shopList: ArrayList<*>, requestCode: Int, activity: Activity)

    //为其他设备但是打开APP进行借的确认
    fun gotoOtherBorrowConfirm(deviceInfo:Serializable)

    /**
     * 市场调研
     */
    fun gotoMarketSurvey(deviceNo: String)

    /**
     * Like the list form of openShopList, this takes a requestCode and activity so the caller can
     * receive a result.
     */
    fun gotoReportError(deviceType: Int, deviceNo: String, requestCode: Int, activity: Activity)

    fun gotoNotCharging()

    fun openUrl(url: String)

    fun openToolWeb(url: String,title: String,canClose: Boolean)
}

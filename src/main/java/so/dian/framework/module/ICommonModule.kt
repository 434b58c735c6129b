/*
 * Declares the shared module's calls for scanning, environment settings, viewing and picking
 * images, and version updates. Only the calls that take a requestCode and an activity have a
 * caller to return a result to.
 */
package so.dian.framework.module

import android.app.Activity

import java.util.ArrayList

import so.dian.framework.bean.UpdateInfo

interface ICommonModule : IModule {

    //扫描二维码，结果为 "result"
    fun scanQrCode(requestCode: Int, activity: Activity)

    //打开环境配置页面
    fun openEnvSetting(requestCode: Int, activity: Activity)

    fun browserImages(imageUrls: ArrayList<String>, index: Int, from: String)

    /**
     * Each wider browserImages overload adds parameters: first preview and useOriImg, then a
     * requestCode and a calling activity.
     */
    fun browserImages(imageUrls: ArrayList<String>, index: Int, from: String, preview: Boolean, useOriImg: Boolean)

    fun browserImages(imageUrls: ArrayList<String>, index: Int, from: String, preview: Boolean, useOriImg: Boolean, requestCode: Int, activity: Activity)

    //选择多张图片，结果为 "images"
    fun pickMultiPhoto(maxLen: Int, supportOriginal: Boolean, requestCode: Int, activity: Activity)

    fun pickSinglePhoto(supportOriginal: Boolean, requestCode: Int, activity: Activity)

    /**
     * The widest picking call, adding isCheckbox, a nullable action and a position to the
     * parameters of the multi and single forms.
     */
    fun pickPhoto(isCheckbox: Boolean, maxLen: Int, action: String?, supportOriginal: Boolean, position: Int, requestCode: Int, activity: Activity)

    //版本更新
    fun updateVersion(activity: Activity, showHint: Boolean, openBrowser: Boolean, info: UpdateInfo)
}

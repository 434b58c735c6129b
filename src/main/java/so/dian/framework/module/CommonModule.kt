/*
 * Implements the shared "common" module as a single instance: init stores the context and
 * registers with ModuleManager, and that registration runs addRouter, which maps four route paths
 * to their activities. Each navigation method packs its arguments into a Bundle under fixed string
 * keys and asks the shared Router to open a mapped path. openFormResult is used when a result must
 * come back to the given activity under requestCode. Paths and keys written here must match what
 * addRouter mapped and what the target activities read.
 */
package so.dian.framework.module

import android.app.Activity
import android.content.Context
import android.os.Bundle

import java.util.ArrayList

import so.dian.framework.activity.BarcodeScannerActivity
import so.dian.framework.activity.EnvSettingActivity
import so.dian.framework.activity.ImageBrowserActivity
import so.dian.framework.activity.PickPhotoActivity
import so.dian.framework.bean.UpdateInfo
import so.dian.framework.download.UpdateUtils

/**
 * The private constructor leaves the companion's instance as the only CommonModule.
 */
class CommonModule private constructor() : ICommonModule {
    override var context: Context? = null

    /**
     * Because register also calls addRouter, each call to init stores the context again and remaps
     * all four routes.
     */
    override fun init(context: Context) {
        this.context = context
        ModuleManager.instance.register(this)
    }

    override fun scanQrCode(requestCode: Int, activity: Activity) {
        Router.sharedRouter().openFormResult(BarcodeScannerActivity.ROUTE_PATH, requestCode, activity)
    }

    override fun openEnvSetting(requestCode: Int, activity: Activity) {
        Router.sharedRouter().openFormResult(EnvSettingActivity.ROUTE_PATH, requestCode, activity)
    }

    /**
     * Delegates with preview and useOriImg both false.
     */
    override fun browserImages(imageUrls: ArrayList<String>, index: Int, from: String) {
        browserImages(imageUrls, index, from, false, false)
    }

    override fun browserImages(imageUrls: ArrayList<String>, index: Int, from: String, preview: Boolean, useOriImg: Boolean) {

        val bundle = Bundle()

        bundle.putStringArrayList("photos", imageUrls)
        bundle.putInt("index", index)
        bundle.putBoolean("previewMode", preview)
        bundle.putBoolean("useOriginImage", useOriImg)
        bundle.putString("from", from)
        Router.sharedRouter().open("imageBrowser", bundle)
    }
    /**
     * Writes the same five keys as the overload above but opens the browser for a result, so the
     * keys of the two overloads must be kept in step.
     */
    override  fun browserImages(imageUrls: ArrayList<String>, index: Int, from: String,preview: Boolean, useOriImg: Boolean,requestCode: Int,activity: Activity){
        val bundle = Bundle()
        
        bundle.putStringArrayList("photos", imageUrls)
        bundle.putInt("index", index)
        bundle.putBoolean("previewMode", preview)
        bundle.putBoolean("useOriginImage", useOriImg)
        bundle.putString("from", from)
        Router.sharedRouter().openFormResult("imageBrowser", bundle,requestCode,activity)
    }

    /**
     * Delegates with isCheckbox true, a null action and position 0, so maxLen caps how many photos
     * can be chosen.
     */
    override fun pickMultiPhoto(maxLen: Int, supportOriginal: Boolean, requestCode: Int, activity: Activity) {
        pickPhoto(true, maxLen, null, supportOriginal, 0, requestCode, activity)
    }

    /**
     * Delegates with isCheckbox false and maxLength fixed at 1.
     */
    override fun pickSinglePhoto(supportOriginal: Boolean, requestCode: Int, activity: Activity) {
        pickPhoto(false, 1, null, supportOriginal, 0, requestCode, activity)
    }

    override fun pickPhoto(isCheckbox: Boolean, maxLen: Int, action: String?,
                           supportOriginal: Boolean, position: Int, requestCode: Int, activity: Activity) {
        val bundle = Bundle()
        bundle.putBoolean("isCheckbox", isCheckbox)
        bundle.putInt("maxLength", maxLen)
        bundle.putBoolean("supportOriginal", supportOriginal)
        bundle.putInt("position", position)
        bundle.putString("action", action)
        Router.sharedRouter().openFormResult("pick/photo", bundle, requestCode, activity)
    }

    /**
     * The literal paths "pick/photo" and "imageBrowser" must equal the strings used in pickPhoto
     * and browserImages, or those routes find no activity.
     */
    override fun addRouter() {
        Router.sharedRouter().map(BarcodeScannerActivity.ROUTE_PATH,BarcodeScannerActivity::class.java)
        Router.sharedRouter().map(EnvSettingActivity.ROUTE_PATH,EnvSettingActivity::class.java)
        Router.sharedRouter().map("pick/photo", PickPhotoActivity::class.java)
        Router.sharedRouter().map("imageBrowser", ImageBrowserActivity::class.java)
    }

    /**
     * Delegates to the UpdateUtils singleton and passes every argument through unchanged.
     */
    override fun updateVersion(activity: Activity, showHint: Boolean, openBrowser: Boolean, info: UpdateInfo) {
        UpdateUtils.getInstance().updateVersion(activity, showHint, openBrowser, info)
    }

    companion object {
        @JvmStatic
        val instance: CommonModule = CommonModule()
    }
}

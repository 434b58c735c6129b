/*
 * Declares the WiFi module's calls: choosing a network to test, testing it or reconnecting to it
 * by hand, and four numbered configuration steps. shopInfo is nullable in every call that takes
 * it.
 */
package so.dian.framework.module

import android.app.Activity
import android.os.Parcelable

import java.io.Serializable

interface IConfigWifiModule : IModule {

    /**
     * 选择要测试的WiFi. shopInfo may be null; openType 1 is the app's own setup, 2 a page's test.
     */
    fun pickTestWifi(requestCode: Int, activity: Activity, shopInfo: Serializable?, openType: Int, param: Serializable, appType: Int)

    //WiFi测试
    fun openWifiTest(selectWifi: Parcelable, minFrequency: Int, pwd: String, shopInfo: Serializable?, openType: Int, param: Serializable?)

    //手动连接WiFi
    fun reconnWifi(selectWifi: Parcelable, minFrequency: Int, pwd: String, shopInfo: Serializable?, openType: Int, param: Serializable?)

    fun configWifiStep1(ssid: String, pwd: String, shopInfo: Serializable?)

    /**
     * Steps 2 and 3 take the same parameters, the ssid and pwd from step 1 plus two tokens.
     */
    fun configWifiStep2(ssid: String, pwd: String, newToken: String, tuyaToken: String, shopInfo: Serializable?)

    fun configWifiStep3(ssid: String, pwd: String, newToken: String, tuyaToken: String, shopInfo: Serializable?)

    /**
     * Step 4 drops the ssid and pwd and takes a start type and a single token.
     */
    fun configWifiStep4(startConfigType: Int, token: String, shopInfo: Serializable?)
}

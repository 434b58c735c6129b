/*
 * Runs once per process at startup, in an order that matters. AppConfig is filled from BuildConfig
 * and the saved environment before the HTTP client is built from AppConfig. Framework is
 * initialised before the feature modules, and push comes last.
 */
package so.dian.operator

import android.app.Application

import cn.jpush.android.api.JPushInterface
import com.facebook.drawee.backends.pipeline.Fresco
import com.javalong.rr.api.RetrofitHelper

import so.dian.boxtest.BoxTestModule
import so.dian.boxtest.api.CustomInterceptor
import so.dian.framework.ble.BluetoothManager
import so.dian.framework.config.AppConfig
import so.dian.framework.map.MapModule
import so.dian.framework.module.Framework
import so.dian.operator.configwifi.ConfigWifiModule

/**
 * Starts the app's parts: its settings and saved environment, the server client, images, the
 * modules with their routes, Bluetooth and push.
 */
open class OperatorApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // These fields are set first because the client setup and the push flags below read
        // AppConfig.
        AppConfig.DEBUG = BuildConfig.DEBUG
        AppConfig.LOG_ENABLE = BuildConfig.DEBUG
        AppConfig.APP_TYPE = BuildConfig.APP_TYPE
        AppConfig.WEB_PROJECT = BuildConfig.WEB_PROJECT
        AppConfig.loadEnv(this)
        // The interceptor is added before init. The base URL is the loaded environment's address
        // plus API_PROJECT.
        RetrofitHelper.getInstance().addInterceptor(CustomInterceptor(this))
        RetrofitHelper.getInstance().init(this, AppConfig.envUrl() + AppConfig.API_PROJECT, AppConfig.DEBUG)
        Fresco.initialize(this)

        // The !! throws if Framework has no instance. Framework's context is set here, and
        // WxManager reads it later through Framework.instance.
        Framework.instance!!.init(this)
        MapModule.instance.init(this)
        OperatorModule.getInstance().init(this)
        ConfigWifiModule.getInstance().init(this)
        MainModule.getInstance().init(this)
        BoxTestModule.instance.init(this)
        BluetoothManager.getInstance().init(this)

        // Push debug logging follows the build's DEBUG flag and is set just before init.
        JPushInterface.setDebugMode(AppConfig.DEBUG)
        JPushInterface.init(this)
    }
}

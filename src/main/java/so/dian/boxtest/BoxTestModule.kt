package so.dian.boxtest

import android.content.Context

import so.dian.framework.AppManager
import so.dian.framework.activity.WebActivity
import so.dian.framework.module.IBoxTestModule
import so.dian.framework.module.ModuleManager

/**
 * The box-test module; its page calls scanCode through the "boxtest" bridge handler.
 */
class BoxTestModule private constructor() : IBoxTestModule {
    override var context: Context? = null

    override fun init(context: Context) {
        this.context = context
        ModuleManager.instance.register(this)
    }

    override fun addRouter() {
    }

    /**
     * Scans from the web screen on top, as its drawer's 扫码 does: a URL opens in the page, other
     * text is shown.
     */
    override fun scanCode() {
        (AppManager.getInstance().getCurrentActivity() as WebActivity).scanCode()
    }

    companion object {
        @JvmStatic
        val instance: BoxTestModule = BoxTestModule()
    }
}

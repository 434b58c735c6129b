/*
 * A single shared instance keeps the context passed to init and registers itself with
 * ModuleManager. The route mapping happens only when addRouter is called.
 */
package so.dian.framework.module

import android.content.Context

import so.dian.framework.activity.WebActivity

/**
 * Maps the web screen's route, so IMainModule.openWeb can open it.
 */
class WebModule private constructor() : IWebModule {
    override var context: Context? = null

    override fun init(context: Context) {
        // The context is stored before register, so the module is never registered with a null
        // context.
        this.context = context
        ModuleManager.instance.register(this)
    }

    override fun addRouter() {
        Router.sharedRouter().map(WebActivity.ROUTE_PATH, WebActivity::class.java)
    }

    companion object {
        @JvmStatic
        val instance: WebModule = WebModule()
    }
}

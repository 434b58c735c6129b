/*
 * Holds the application context and, in init, gives it to the Router before it initialises the
 * common, web and user modules in that order.
 */
package so.dian.framework.module

import android.app.Application
import android.content.Context

import so.dian.framework.user.UserManager

class Framework {
    var context: Context? = null
       private set

    fun init(app: Application) {
        context = app.applicationContext
        Router.sharedRouter().setContext(context)
        // The `!!` relies on context having been assigned just above.
        CommonModule.instance.init(context!!)
        WebModule.instance.init(context!!)
        UserManager.instance.init(context!!)
    }

    companion object {
        @JvmStatic
        var instance: Framework? = Framework()
    }
}

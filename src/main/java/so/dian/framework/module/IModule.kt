package so.dian.framework.module

import android.content.Context

/**
 * A feature module: keeps the app context, registers itself with ModuleManager in init, and maps
 * its screens' routes in addRouter (ModuleManager.register calls it).
 */
interface IModule {
    val context: Context?

    fun init(context: Context)

    fun addRouter()
}

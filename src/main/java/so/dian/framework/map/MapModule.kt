/*
 * Keeps one eagerly created instance that stores a context and hands it to LocationManager and
 * AMapLocationManager; init must run first, since AMapLocationManager asserts its context non-null
 * when it locates or broadcasts.
 */
package so.dian.framework.map

import android.content.Context

import so.dian.framework.map.location.AMapLocationManager
import so.dian.framework.map.location.LocationManager

class MapModule private constructor() {
    private var context: Context? = null

    fun init(context: Context) {
        this.context = context
        LocationManager.instance.init(context)
        AMapLocationManager.getInstance().init(context)
    }

    fun getContext(): Context? {
        return context
    }

    companion object {

        @JvmStatic
        val instance = MapModule()
    }
}

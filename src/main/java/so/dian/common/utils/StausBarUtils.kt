package so.dian.common.utils

import android.app.Activity
import android.os.Build
import android.view.View

object StausBarUtils {

    /**
     * Dark status-bar icons (dark = true) for a light bar, or light icons. Returns 0 where the
     * system cannot do it (before Android 6.0), non-zero otherwise.
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun StatusBarLightMode(activity: Activity, dark: Boolean): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return 0
        val decorView = activity.window.decorView
        val flags = decorView.systemUiVisibility
        decorView.systemUiVisibility = if (dark) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        return 3
    }
}

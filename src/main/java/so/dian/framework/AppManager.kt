package so.dian.framework

import android.app.Activity

/**
 * The app's screens in the order they were opened (BaseActivity adds and removes them). Screens
 * are found by class simple name, e.g. "WebActivity"; the last one opened counts.
 */
class AppManager private constructor() {
    private val activities = ArrayList<Activity>()

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun remove(activity: Activity) {
        activities.remove(activity)
    }

    fun getCurrentActivity(): Activity {
        return activities.last()
    }

    /**
     * The screen opened on top of the named one: the one it started, e.g. for a result, so a result
     * set on it reaches the named screen's onActivityResult. Null if there is none.
     */
    fun getActivityUtil(name: String): Activity? {
        val index = activities.indexOfLast { it.javaClass.simpleName == name }
        return if (index >= 0 && index + 1 < activities.size) activities[index + 1] else null
    }

    /**
     * Finishes every screen above the named one (until it) and returns it; null, finishing nothing,
     * if it is not open.
     */
    fun finishActivityUtil(name: String): Activity? {
        return finishAbove(activities.indexOfLast { it.javaClass.simpleName == name })
    }

    fun finishActivityUtil(cls: Class<*>): Activity? {
        return finishAbove(activities.indexOfLast { it.javaClass == cls })
    }

    private fun finishAbove(index: Int): Activity? {
        if (index < 0) return null
        while (activities.size > index + 1) {
            activities.removeAt(activities.size - 1).finish()
        }
        return activities[index]
    }

    companion object {
        private val instance = AppManager()

        @JvmStatic
        fun getInstance(): AppManager = instance
    }
}

package so.dian.framework.module

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * Opens screens by route, e.g. map("location/:searchType", X) then open("location/shop") starts X
 * with the String extra searchType = "shop". Extras given with the call are added to the Intent.
 */
class Router private constructor() {
    private var appContext: Context? = null
    private val routes = LinkedHashMap<String, Class<out Activity>>()

    /**
     * The application context that open and openExternal start from.
     */
    fun setContext(context: Context?) {
        appContext = context
    }

    fun map(format: String, klass: Class<out Activity>) {
        routes[format] = klass
    }

    /**
     * Started from the application context, hence in a new task as Android requires.
     */
    @JvmOverloads
    fun open(url: String, extras: Bundle? = null) {
        val intent = intentFor(appContext!!, url, extras)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        appContext!!.startActivity(intent)
    }

    /**
     * Started from activity, which gets the result in onActivityResult under requestCode.
     */
    fun openFormResult(url: String, requestCode: Int, activity: Activity) {
        openFormResult(url, null, requestCode, activity)
    }

    fun openFormResult(url: String, extras: Bundle?, requestCode: Int, activity: Activity) {
        activity.startActivityForResult(intentFor(activity, url, extras), requestCode)
    }

    /**
     * Opens url outside the app (browser or whatever handles it).
     */
    fun openExternal(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        appContext!!.startActivity(intent)
    }

    private fun intentFor(context: Context, url: String, extras: Bundle?): Intent {
        val parts = url.trim('/').split("/")
        for ((format, klass) in routes) {
            val keys = format.trim('/').split("/")
            if (keys.size != parts.size) continue
            val params = Bundle()
            val matches = keys.indices.all { i ->
                if (keys[i].startsWith(":")) {
                    params.putString(keys[i].substring(1), parts[i])
                    true
                } else {
                    keys[i] == parts[i]
                }
            }
            if (matches) {
                val intent = Intent(context, klass)
                intent.putExtras(params)
                if (extras != null) intent.putExtras(extras)
                return intent
            }
        }
        throw IllegalArgumentException("No route mapped for $url")
    }

    companion object {
        private val router = Router()

        @JvmStatic
        fun sharedRouter(): Router = router
    }
}

/*
 * Reads this app's label, package name and version from the PackageManager, tells whether another
 * package is installed, and gets a device identifier. Each method takes a Context, keeps no state,
 * and is @JvmStatic, so Java can call it as a plain static method.
 */
package so.dian.common.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.telephony.TelephonyManager

/**
 * Facts about this app and the phone it runs on.
 */
object AppUtils {

    @JvmStatic
    fun getAppName(context: Context): String {
        return context.applicationInfo.loadLabel(context.packageManager).toString()
    }

    @JvmStatic
    fun getVersionName(context: Context): String? {
        // Flags 0 asks only for the basic package record, and versionName is null when the
        // manifest sets none.
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }

    @Suppress("DEPRECATION")
    @JvmStatic
    fun getVersionCode(context: Context): Int {
        // The Int versionCode is deprecated, hence the suppression; it holds only the low 32 bits
        // of the long version code.
        return context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    }

    @JvmStatic
    fun getAppPackageName(context: Context): String {
        return context.packageName
    }

    @JvmStatic
    fun isPackageExist(context: Context, packageName: String): Boolean {
        return try {
            // The returned info is discarded, because only whether the lookup throws matters.
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * The phone's IMEI. Android 10 and later keep it from ordinary apps, which then get the
     * Android ID instead.
     */
    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission", "HardwareIds")
    @JvmStatic
    fun getDeviceId(context: Context): String? {
        // A null deviceId, such as on a phone with no IMEI available, is returned as it is; only a
        // thrown SecurityException switches to the Android ID.
        return try {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId
        } catch (e: SecurityException) {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }
    }
}

/*
 * Checks Android runtime permissions for one activity and asks the system for any that are
 * missing. Each public check returns true only when nothing needs requesting. When a request
 * starts it returns false, and the outcome arrives later through the activity's permission
 * callback. The host must forward that callback to onRequestPermissionsResult, which tells
 * requests apart by the codes in the companion object. Wi-Fi picking also prompts the user to turn
 * on GPS before requesting the two location permissions.
 */
package so.dian.framework

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log

import so.dian.common.utils.ListUtils

/**
 * The activity serves both as the Context for permission checks and dialogs and as the target for
 * permission requests.
 */
class PermissionManager(private val mActivity: Activity) {
    private val mContext: Context
    /**
     * The location pair that pickLocatePermission checks and requests together.
     */
    private val PERMISSTIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    init {
        this.mContext = mActivity
    }

    private fun checkPermission(permission: String): Boolean {
        return (ContextCompat.checkSelfPermission(mContext, permission)
                == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * Returns the names not yet granted, in input order; an empty array gives an empty list.
     */
    private fun checkPermissions(permission: Array<String>): List<String> {
        val permissionList = ArrayList<String>()
        val length = permission.size
        for (i in 0..length - 1) {
            if (!checkPermission(permission[i])) {
                permissionList.add(permission[i])
            }
        }
        return permissionList
    }

    fun checkAndRequestPermission(permissions: Array<String>): Boolean {
        val permissionList = checkPermissions(permissions)
        if (ListUtils.isNotEmpty(permissionList)) {
            // When any name is missing, the whole input array goes into the request. Example: with
            // CAMERA granted and READ_PHONE_STATE missing, both names are sent under
            // REQUEST_CODE_MULTI_PERMISSION.
            ActivityCompat.requestPermissions(mActivity, permissions, REQUEST_CODE_MULTI_PERMISSION)
            return false
        }
        return true
    }

    /**
     * Single-permission variant; each caller passes its own request code so the result callback
     * can tell the requests apart.
     */
    private fun checkAndRequestPermission(requestCode: Int, permission: String): Boolean {
        if (!checkPermission(permission)) {
            ActivityCompat.requestPermissions(mActivity, arrayOf(permission), requestCode)
            return false
        }
        return true
    }

    fun readPhoneStatePermission(): Boolean {
        val permission = Manifest.permission.READ_PHONE_STATE
        return checkAndRequestPermission(REQUEST_CODE_READ_PHONE_STATE, permission)
    }

    fun writeExternalStoragePermission(): Boolean {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        return checkAndRequestPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE, permission)
    }

    fun cameraPermission(): Boolean {
        val permission = Manifest.permission.CAMERA
        return checkAndRequestPermission(REQUEST_CODE_CAMERA, permission)
    }

    fun pickLocatePermission(): Boolean {
        val permissionsList = checkPermissions(PERMISSTIONS)
        if (permissionsList.isNotEmpty()) {
            // Only the missing location permissions are requested here, under
            // REQUEST_CODE_PICK_WIFI.
            ActivityCompat.requestPermissions(mContext as Activity, permissionsList.toTypedArray(), REQUEST_CODE_PICK_WIFI)
            return false
        }
        return true
    }

    fun pickWifiPermission(): Boolean {
        // The GPS prompt appears only on API 23 and up. The dialog does not block, so the
        // permission check below runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initGPS()
        }
        return pickLocatePermission()
    }

    private fun checkAllPermission(): Boolean {
        return true
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                   grantResults: IntArray) {
        // Only the Wi-Fi request code is handled; any other code does nothing.
        when (requestCode) {
            REQUEST_CODE_PICK_WIFI -> {
                // Re-queries the current grant state of each name passed in rather than reading
                // grantResults, then logs each name still not granted.
                val permissionsList = checkPermissions(permissions)
                val size = permissionsList.size
                for (i in 0..size - 1) {
                    Log.e("permission", "has not " + permissionsList[i])
                }
            }
        }
    }

    private fun initGPS() {
        val locationManager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // 判断GPS模块是否开启，如果没有则提示开启
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Shown only when the GPS provider is off. The positive button opens the system
            // location settings screen, and the neutral button just closes the dialog.
            val dialog = AlertDialog.Builder(mContext)
            dialog.setMessage("请打开GPS")
            dialog.setPositiveButton("确定") { dialog, which ->
                // 转到手机设置界面，用户设置GPS
                val intent = Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                mContext.startActivity(intent)
            }

            dialog.setNeutralButton("取消") { dialogInterface, which -> dialogInterface.dismiss() }
            dialog.show()
        }
    }

    companion object {
        /**
         * Each request code is distinct so that onRequestPermissionsResult can route the result of
         * each request.
         */
        private val REQUEST_CODE_MULTI_PERMISSION = 1000
        private val REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 1001
        private val REQUEST_CODE_PICK_WIFI = 1002
        private val REQUEST_CODE_CAMERA = 1003
        private val REQUEST_CODE_READ_PHONE_STATE = 1004
    }
}

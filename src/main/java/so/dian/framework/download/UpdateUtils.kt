/*
 * Decides whether a newer app version is available and, if so, offers it in a dialog. The dialog
 * either opens the release page in a browser or hands the download URL to DownloadService. A
 * single shared instance, reached through getInstance, keeps the downloading flag, so repeated
 * taps start only one download until downloadFinish clears it. For silent, non-forced checks,
 * allowShowUpgradeDialog throttles the prompt using the app's SharedPreferences. destroy removes
 * from DownloadManager the downloads whose ids are held in KEEPS.
 */
package so.dian.framework.download

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.widget.TextView
import android.widget.Toast

import com.alibaba.fastjson.JSONException

import so.dian.common.utils.AppUtils
import so.dian.framework.bean.UpdateInfo
import so.dian.framework.module.Router

class UpdateUtils private constructor() {

    /**
     * Set to true just before a download is requested, and checked so that further requests are
     * skipped; only downloadFinish sets it back to false.
     */
    internal var downloading = false
        set(downloading) {
            field = downloading
        }

    fun downloadFinish() {
        downloading = false
    }

    /**
     * Compares the installed version code with info.versionNumber. showHint turns an up-to-date
     * result into a toast and forces the prompt to appear. openBrowser sends the user to info.url
     * instead of downloading. info.type 2 gives an update dialog with no cancel button.
     */
    fun updateVersion(activity: Activity, showHint: Boolean, openBrowser: Boolean, info: UpdateInfo) {
        try {
            val versionCode = AppUtils.getVersionCode(activity)


            val url = info.url

            if (versionCode >= info.versionNumber) {
                if (showHint) {
                    Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show()
                }
            } else {
                if (openBrowser) {
                    AlertDialog.Builder(activity)
                            .setTitle("新版本升级")
                            .setMessage(info.message)//设置显示的内容
                            .setPositiveButton("确定") { dialog, which -> openOfficialWebsiteByBrowser(info.url) }.setNegativeButton("取消", null).create().show()
                } else {
                    // The download prompt appears for an explicit check, for a type 2 update, or
                    // when the throttle allows it; otherwise a newer version passes without any
                    // prompt.
                    if (openBrowser || showHint || info.type == 2 || allowShowUpgradeDialog(activity, info.versionNumber, versionCode)) {
                        val alertDialog: AlertDialog
                        val message = info.message
                        val positiveButtonListener = DialogInterface.OnClickListener { dialog, which ->
                            if (!downloading) {
                                downloading = true
                                download(activity, url)
                            }
                        }
                        if (info.type == 2) {
                            alertDialog = AlertDialog.Builder(activity)
                                    .setTitle("版本更新")
                                    .setMessage(message)
                                    .setPositiveButton("确定", positiveButtonListener).create()

                        } else {
                            alertDialog = AlertDialog.Builder(activity)
                                    .setTitle("版本更新")
                                    .setMessage(message)
                                    .setPositiveButton("确定", positiveButtonListener)
                                    .setNegativeButton("取消") { dialog, which -> dialog.dismiss() }.create()
                        }
                        // Neither the back key nor a touch outside closes the dialog, so the user
                        // must press one of its buttons.
                        alertDialog.setCancelable(false)
                        // The buttons exist only once the dialog is shown
                        alertDialog.show()
                        // This listener replaces the button's default handling, which would
                        // otherwise dismiss the dialog and call positiveButtonListener. Instead it
                        // relabels and disables the button, dismisses the dialog itself and starts
                        // the download only if none is running.
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { v ->
                            if (v is TextView) {
                                v.text = "正在下载"
                            }
                            v.isEnabled = false
                            alertDialog.dismiss()
                            if (!downloading) {
                                downloading = true
                                download(activity, url)
                            }
                        }
                    }
                }
            }
        } catch (e: JSONException) {
            // A JSONException raised while the version data is read is shown to the user as a
            // toast instead of propagating.
            Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }

    }

    fun destroy(context: Context) {
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Iterating over a copy lets ids be removed from KEEPS inside the loop; each id is also
        // removed from DownloadManager, which cancels the download if it is still running.
        for (id in KEEPS.toList()) {
            manager.remove(id)
            KEEPS.remove(id)
        }
    }

    /**
     * Passes the URL to DownloadService as the "url" extra; the download itself runs in that
     * service.
     */
    fun download(context: Context, url: String?): Long {

        val serice = Intent()
        serice.putExtra("url", url)
        serice.setClass(context , DownloadService::class.java);
        context.startService(serice)
        return  0;
    }

    private fun openOfficialWebsiteByBrowser(url: String?) {
        // url must be non-null here; the !! throws otherwise.
        Router.sharedRouter().openExternal(url!!)
    }

    /**
     * Returns true once for each new version code, then again only after at least 43200000 ms (12
     * hours). It stores the last offered code and time under "versionCode" and "timestamp" in
     * preferences named after the package. Example: with stored code 7, newCode 7 and the last
     * prompt 13 hours ago, it returns true and resets the time; 2 hours ago gives false and writes
     * nothing.
     */
    private fun allowShowUpgradeDialog(context: Context, newCode: Int, curCode: Int): Boolean {
        var allow = false
        val preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        val lastCode = preferences.getInt("versionCode", -1)
        if (newCode > curCode) {
            if (newCode == lastCode) {
                //比较时间间隔
                val lastTime = preferences.getLong("timestamp", 0)
                val curTime = System.currentTimeMillis()
                val interval = curTime - lastTime
                // A negative interval means the clock is now behind the stored time. In that case
                // the method returns false but resets the timestamp to now, so the 12-hour wait
                // starts over.
                if (interval >= 43200000 || interval < 0) {
                    allow = interval >= 43200000

                    val editor = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit()
                    editor.putLong("timestamp", curTime)
                    editor.apply()
                }
            } else {
                // A version code not seen before is offered at once and becomes the stored code.
                allow = true

                val editor = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit()
                editor.putInt("versionCode", newCode)
                editor.putLong("timestamp", System.currentTimeMillis())
                editor.apply()
            }
        }
        return allow
    }

    companion object {
        private var TAG = "UpdateUtils"
        /**
         * Holds the download ids that destroy removes; shared by every caller because it lives in
         * the companion.
         */
        internal val KEEPS: MutableSet<Long> = HashSet()
        private var _updateUtil: UpdateUtils? = null

        /**
         * Creates the instance on the first call and returns that same instance on every later
         * call.
         */
        fun getInstance(): UpdateUtils {
            if (_updateUtil == null) {
                _updateUtil = UpdateUtils()
            }
            return this._updateUtil!!
        }
    }
}

/*
 * Logging helper that sends messages to logcat when the config flag allows, appends timestamped
 * lines to a log file on external storage, and uploads the end of that file to a server. The
 * object initializer creates the folder and file and reads the flag, and log() repeats that setup
 * before each append so a deleted file comes back. upload() reads the file on a new thread, sends
 * its last 3500 characters through the Retrofit API, and on success deletes the file. In
 * foreground mode it also shows progress, a result dialog or an error toast; in background mode it
 * shows nothing.
 */
package so.dian.framework.utils

import android.content.Context
import android.os.Environment
import android.text.ClipboardManager
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import android.content.DialogInterface
import android.support.v7.app.AlertDialog

import com.alibaba.fastjson.JSONObject
import com.javalong.rr.api.RetrofitHelper

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date

import so.dian.common.utils.ProgressDlgUtils
import so.dian.framework.api.CommonApi
import so.dian.framework.config.AppConfig

object LogUtils {
    private var TAG = LogUtils::class.java.simpleName!!
    private val deviceInfo: String? = null

    /**
     * Gates only the v/d/i/w/e logcat calls; log() still writes to the file when this is false.
     */
    private var logEnable: Boolean = false
    /**
     * Assigned in init() before the file is created, so it stays set even when createNewFile
     * throws.
     */
    var logFilePath: String? = null
        private set

    init {
        // The setup runs before logEnable is read; its own Log.e calls go straight to logcat and
        // ignore the flag.
        this.init()
        logEnable = AppConfig.LOG_ENABLE!!
    }

    /**
     * Can run many times: the folder and file are created only when missing, and logFilePath is
     * reassigned on every call.
     */
    private fun init() {
        try {
            //根目录
            val dic = Environment.getExternalStorageDirectory().toString() + "/app.example"

            val dicFile = File(dic)
            // A failed mkdirs is only logged; the file step still runs and its IOException is
            // caught below.
            if (!dicFile.exists()) {
                val midirSuccess = dicFile.mkdirs()
                Log.e(TAG, "create log dic  $midirSuccess")
            }
            logFilePath = Environment.getExternalStorageDirectory().toString() + "/app.example/log.txt"
            val file = File(logFilePath!!)
            if (!file.exists()) {
                val createSuccess = file.createNewFile()
                Log.e(TAG, "create log file $createSuccess")
            }
        } catch (e1: IOException) {
            e1.printStackTrace()
        }

    }

    @JvmStatic
    fun v(tag: Any, msg: String) {
        if (logEnable) {
            // A String tag is used as it is; any other object gives its class's fully qualified
            // name.
            if (tag is String) Log.v(tag.toString(), msg)
            else Log.v(tag.javaClass.name, msg)
        }
    }

    @JvmStatic
    fun d(tag: Any, msg: String) {
        if (logEnable) {
            if (tag is String) Log.d(tag.toString(), msg)
            else Log.d(tag.javaClass.name, msg)
        }
    }

    @JvmStatic
    fun i(tag: Any, msg: String) {
        if (logEnable) {
            if (tag is String) Log.i(tag.toString(), msg)
            else Log.i(tag.javaClass.name, msg)
        }
    }

    @JvmStatic
    fun w(tag: Any, msg: String) {
        if (logEnable) {
            if (tag is String) Log.w(tag.toString(), msg)
            else Log.w(tag.javaClass.name, msg)
        }
    }

    @JvmStatic
    fun e(tag: Any, msg: String) {
        if (logEnable) {
            if (tag is String) Log.e(tag.toString(), msg)
            else Log.e(tag.javaClass.name, msg)
        }
    }

    @JvmStatic
    fun e(tag: Any, msg: String, tr: Throwable) {
        if (logEnable) {
            if (tag is String) Log.e(tag.toString(), msg, tr)
            else Log.e(tag.javaClass.name, msg, tr)
        }
    }

    /**
     * Synchronized on the object, so appends from different threads run one at a time.
     */
    @JvmStatic
    @Synchronized
    fun log(tag: String, msg: Any) {
        // Echoed to logcat at verbose level, subject to logEnable, before the file write.
        LogUtils.v(tag, msg.toString())
        try {
            checkFileExist()
            val formatter = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS")
            val currentTimeMillis = System.currentTimeMillis()
            val curDate = Date(currentTimeMillis)//获取当前时间
            val timeStr = formatter.format(curDate)
            // Opened in append mode so earlier lines are kept; checkFileExist has just recreated
            // the file if an upload deleted it.
            val fos = FileOutputStream(logFilePath!!, true)
            val pw = PrintWriter(fos)
            pw.println("" + timeStr + "   " + msg)
            pw.flush()
            fos.close()
            pw.close()
        } catch (e: Throwable) {
            LogUtils.e(TAG, "log to sd error", e)
        }

    }

    private fun checkFileExist() {
        this.init()
    }

    @JvmStatic
    fun log(msg: Any) {
        log(TAG, msg)
    }

    @JvmStatic
    fun uploadBackground(context: Context) {
        // Background mode shows no progress dialog, result dialog or toast.
        upload(context, true)
    }


    @JvmStatic
    fun upload(context: Context, isBackground: Boolean) {
        val progressDlgUtil = ProgressDlgUtils(context)
        if (!isBackground)
            progressDlgUtil.showProgressDialog("正在上报日志，请稍后～")

        val file = File(logFilePath!!)
        // With no file there is nothing to send; the dialog is hidden and no thread starts.
        if (!file.exists()) {
            progressDlgUtil.hideProgressDialog()
            return
        }

        // The file is read and the request is built on the new thread started at the end of this
        // method.
        val runnable = Runnable {
            try {
                val fis = FileInputStream(logFilePath!!)

                val br = BufferedReader(InputStreamReader(fis, "utf-8"))
                var temp: String?
                val sb = StringBuilder()
                temp = br.readLine()
                while (temp != null) {
                    // Each line is ended with CRLF, whatever line ending the file had.
                    sb.append(temp).append("\r\n")
                    temp = br.readLine()
                }
                br.close()
                var content = sb.toString()

                // Keeps the newest text: a 5000-character log gives start 1500, so the final 3500
                // characters are sent.
                val maxSize = 3500
                var logConent: String
                if (content.length > maxSize) {
                    val start = content.length - maxSize
                    logConent = content.substring(start)
                } else {
                    logConent = content
                }

                JSONObject()
                // Empty or whitespace-only content is swapped for placeholder text, so the request
                // never carries a blank body.
                if (TextUtils.isEmpty(logConent.trim { it <= ' ' })) logConent = "暂无日志"

                // The request runs on the io scheduler and its callbacks run on the main thread,
                // so the dialog and toast calls below are allowed.
                RetrofitHelper.getInstance()
                        .getApi(CommonApi::class.java)
                        .logUpload(logConent)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe({
                            // Cleared only after a successful upload; the next log() call
                            // recreates it.
                            val file = File(LogUtils.logFilePath)
                            if (file.exists()) {
                                file.delete()
                            }

                            if (!isBackground && progressDlgUtil != null) {
                                progressDlgUtil.hideProgressDialog()
                                // The returned value appears in the dialog text, and the dialog
                                // only shows when that value is non-null.
                                if (it != null) {
                                    AlertDialog.Builder(context)
                                            .setMessage("故障记录已提交，追踪码为"
                                                    + it + "。另外故障记录已粘贴至剪切板，你可直接粘贴反馈。")
                                            .setPositiveButton("确定",
                                                    object : DialogInterface.OnClickListener {
                                                        override fun onClick(dialog: DialogInterface?, which: Int) {
                                                            val cm =
                                                                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                                            // Copies the full file text read earlier, not just
                                                            // the trimmed part that was uploaded.
                                                            cm.setText(content)
                                                        }
                                                    }).setCancelable(false).create().show()
                                }
                            }
                        }, {
                            if (!isBackground && progressDlgUtil != null) {
                                progressDlgUtil.hideProgressDialog()
                                Toast.makeText(context, "上报日志失败，请重试～，" + it.message, Toast.LENGTH_SHORT).show()
                            }
                        })
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                // This catch runs on the worker thread, so hiding the dialog and showing the toast
                // are posted to the main thread.
                if (!isBackground) io.reactivex.android.schedulers.AndroidSchedulers.mainThread().scheduleDirect {
                    progressDlgUtil.hideProgressDialog()
                    Toast.makeText(context, "上报日志失败，请重试～，" + e.message, Toast.LENGTH_SHORT).show()
                }
            }
        }

        val thread = Thread(runnable)
        thread.start()
    }
}

/*
 * Downloads an APK from a URL in the start intent, shows progress in a notification, then opens
 * the installer. onCreate sets up the shared notification builder and the storage root.
 * onStartCommand names the file by timestamp and starts an AsyncTask. Its background step empties
 * the download folder, streams the response to disk and publishes percentages, which the UI thread
 * turns into notification updates. On finish it tells UpdateUtils, then either shows a failure
 * entry or points the notification and an ACTION_VIEW intent at the file, and stops the service.
 * Notification id 0 is reused, so each update replaces the same entry.
 */
package so.dian.framework.download

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.support.v4.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import so.dian.common.utils.AppUtils
import so.dian.framework.R

class DownloadService : Service() {
    private var notificationManager: NotificationManager? = null
    private var builder: Notification.Builder? = null
    private var sdcardPath: String? = null
    /**
     * Set on each start command and read back in onPostExecute to rebuild the installer file path.
     */
    private var fileName: String? = null//下载保存的文件名

    override fun onCreate() {
        super.onCreate()
        init()
        // DOWNLOAD_PATH is appended to this root for both the folder and the file.
        sdcardPath = Environment.getExternalStorageDirectory().absolutePath
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val infoBundle = intent.extras
        // The intent must carry extras or the !! throws; a missing url key just skips the
        // download.
        val url = infoBundle!!.getString("url")
        if (url != null) {
            val sdr = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
            // The pattern gives 14 digits, so each start within a different second gets a new file
            // name.
            val times = sdr.format(java.lang.Long.valueOf(System.currentTimeMillis()))//获取当前时间
            fileName = "xiaodian$times.apk"
            MyLoadAsyncTask().execute(url, fileName)
        }
        // If the process is killed, the system does not restart the service to resume the
        // download.
        return Service.START_NOT_STICKY
    }

    private fun init() {
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        builder = Notification.Builder(this)
        // This builder is shared and changed later by the task, so these settings are the starting
        // state for every later notify.
        builder!!.setTicker("正在下载").setContentInfo("").setOngoing(true).setContentTitle("正在下载").setLargeIcon(getBmp(this, R.mipmap.ic_launcher)).setSmallIcon(R.mipmap.ic_launcher).setContentIntent(null).setContentText("下载中....")


    }

    //异步操作
    inner class MyLoadAsyncTask : AsyncTask<String, String, String>() {

        //初始操作
        override fun onPreExecute() {
            super.onPreExecute()
            // The bar's max of 100 matches the percentages published later.
            builder!!.setProgress(100, 0, false)
            notificationManager!!.notify(0, builder!!.notification)
        }

        override fun doInBackground(vararg params: String): String? {
            // Runs first on the worker thread, so files from earlier downloads are deleted before
            // the new one is written.
            checkAndCreateDir()
            // Closed in finally as well, so a failed read or write leaves nothing open
            var conn: HttpURLConnection? = null
            var ism: java.io.InputStream? = null
            var os: FileOutputStream? = null
            try {
                val url = URL(params[0])
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connect()
                // This is -1 when the server sends no length, and the progress check below then
                // reports 0.
                val fileOfLength = conn.contentLength//获取下载文件的总大小
                var totallength = 0L
                ism = conn.inputStream//输入流
                val file = File(sdcardPath!! + DOWNLOAD_PATH, params[1])//所要从服务器端下载的数据要在本地中使用的文件
                os = FileOutputStream(file)
                val buff = ByteArray(1048576)
                var length = ism!!.read(buff)
                while (length > 0) {
                    totallength += length
                    // For example, 3,000,000 of 10,000,000 bytes gives 30. The value is sent as a
                    // string because the task's progress type is String.
                    val progress = (if (fileOfLength > 0) totallength * 100 / fileOfLength else 0).toString() + ""
                    publishProgress(progress)
                    os.write(buff, 0, length)
                    length = ism.read(buff)
                }
                ism.close()
                os.flush()
                os.close()
                // This path reaches onPostExecute; any caught exception ends at the null return
                // instead.
                return file.path
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                ism?.close()
                os?.close()
                conn?.disconnect()
            }
            return null
        }

        //下载结束
        override fun onPostExecute(path: String?) {
            super.onPostExecute(path)
            // Called whether or not the download succeeded.
            UpdateUtils.getInstance().downloadFinish()
            // A failed download (null) has no file to install
            if (path == null) {
                builder!!.setContentTitle("下载失败").setProgress(0, 0, false).setOngoing(false).setAutoCancel(true)
                notificationManager!!.notify(0, builder!!.notification)
                this@DownloadService.stopSelf()
                return
            }
            //下载完成弹出安装框
            val intent = Intent(Intent.ACTION_VIEW)
            // Built from the stored fileName, which is the same name that was passed to the task.
            val apkFile = File(sdcardPath!! + DOWNLOAD_PATH, fileName!!)

            // From Android N, file URIs can't be handed to other apps, so a FileProvider content
            // URI with read permission is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                val uri = FileProvider.getUriForFile(applicationContext, AppUtils.getAppPackageName(applicationContext) + ".fileProvider", apkFile)
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
            } else {
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

            // The same intent backs the notification tap and the immediate startActivity below.
            val pendingIntent = PendingIntent.getActivity(this@DownloadService, 0, intent, 0)
            builder!!.setContentTitle("下载完成").setContentText("点击安装").setContentIntent(pendingIntent).setLargeIcon(getBmp(this@DownloadService, R.mipmap.ic_launcher)).setSmallIcon(R.mipmap.ic_launcher).setAutoCancel(true).setProgress(0, 0, false).setOngoing(false)
            notificationManager!!.notify(0, builder!!.notification)
            // A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            this@DownloadService.stopSelf()
        }

        //更新进度
        override fun onProgressUpdate(vararg values: String) {
            // Only multiples of ten update the notification, so 30 does and 31 doesn't. A jump
            // from 28 to 35 leaves the bar unchanged until a later multiple.
            if ((values[0]).toInt() % 10 == 0) {
                builder!!.setProgress(100, Integer.parseInt(values[0]), false).setContentIntent(null).setContentInfo(Integer.parseInt(values[0]).toString() + "%")
                notificationManager!!.notify(0, builder!!.notification)
            }
        }
    }

    //检查并创建所在目录
    private fun checkAndCreateDir() {
        val dirFile = File(sdcardPath!! + DOWNLOAD_PATH)
        // An existing folder is emptied rather than removed, so it stays in place for the new
        // file.
        if (dirFile.exists()) {
            deleteAllFiles(dirFile)
        } else {
            dirFile.mkdirs()
        }
    }

    /**
     * Works depth-first, deleting a directory's contents before the directory itself.
     */
    private fun deleteAllFiles(root: File) {
        val files = root.listFiles()
        if (files != null)
            for (i in files.indices) {
                val f = files[i]
                if (f.isDirectory) { // 判断是否为文件夹
                    deleteAllFiles(f)
                    try {
                        f.delete()
                    } catch (e: Exception) {
                    }

                } else {
                    if (f.exists()) { // 判断是否存在
                        // For a plain file listFiles returns null, so this call returns at once.
                        deleteAllFiles(f)
                        try {
                            f.delete()
                        } catch (e: Exception) {
                        }

                    }
                }
            }
    }

    private fun getBmp(context: Context, drawableResId: Int): Bitmap {
        return BitmapFactory.decodeResource(context.resources, drawableResId)
    }

    companion object {
        /**
         * Relative to the external storage root.
         */
        private val DOWNLOAD_PATH = "/shz/download/"
    }
}

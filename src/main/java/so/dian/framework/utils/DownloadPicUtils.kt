/*
 * Saves a picture, given by URL or local path, into the directory from ImgUtil.getSavedImagePath
 * under a new random name that keeps the original suffix. Remote http(s) URLs are fetched by Glide
 * and copied on an RxJava IO thread, and a media-scanner broadcast is then sent. Any other string
 * is copied directly on the calling thread, and a toast shows the saved path. An empty URL does
 * nothing.
 */
package so.dian.framework.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.widget.Toast

import com.bumptech.glide.Glide

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.concurrent.ExecutionException

/**
 * 下载图片
 */
object DownloadPicUtils {
 
    fun download(mContext: Context, photoUrl: String, screen_width: Int, screen_height: Int) {
        if (!TextUtils.isEmpty(photoUrl)) {
            //获取保存图片的目录
            val imageDir = ImgUtil.getSavedImagePath(mContext)
            //获取原图的后缀
            val index = photoUrl.lastIndexOf(".")
            // The suffix runs from the last "." to the end, so "a/b.jpg" gives ".jpg". A last path
            // segment with no "." (e.g. "http://1.2.3.4/a") gives none.
            val suffix = if (index > photoUrl.lastIndexOf("/")) photoUrl.substring(index) else ""
            //随机生成新的文件名+上原图的后缀=保存的文件名
            val imagePath = imageDir + File.separator + StrUtils.getRandomStr(5) + System.currentTimeMillis() + suffix
            // Matches both http and https, and anything else is taken as a local file path.
            if (photoUrl.startsWith("http")) {
                // downloadOnly returns a future whose get() blocks until the file is downloaded,
                // so it is resolved inside map on the IO scheduler rather than here.
                val future = Glide.with(mContext.applicationContext)
                        .load(photoUrl)
                        .downloadOnly(screen_width, screen_height)
                Observable.just(future)
                        .map {
                            try {
                                val file = future.get()
                                ImgUtil.copyFile(file.absolutePath, imagePath)
                                try {
                                    val imageFile = File(imagePath)
                                    //通知图库更新
                                    if (imageFile.exists()) {
                                        // Tells the media scanner about the new file so the
                                        // gallery can list it; this is skipped when the copy left
                                        // no file.
                                        val scannerIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                                        scannerIntent.data = Uri.fromFile(imageFile)
                                        mContext.sendBroadcast(scannerIntent)
                                    }

                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            } catch (e: ExecutionException) {
                                e.printStackTrace()
                            }

                            // Emitted even when the download failed, since the exceptions above
                            // are only printed.
                            imagePath
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe()
            } else {
                // Runs synchronously on the calling thread, before the toast is shown.
                ImgUtil.copyFile(photoUrl, imagePath)
                Toast.makeText(mContext, "图片已保存到：" + imagePath, Toast.LENGTH_SHORT).show()
            }
        }
    }
}

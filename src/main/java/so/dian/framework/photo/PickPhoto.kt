/*
 * Shows a dialog that cannot be cancelled, with a grid of the given image paths, and uploads the
 * images one at a time as multipart "file" parts. Each server reply is stored against its local
 * path. Only one request runs at a time because isUploading guards it, and each success starts the
 * first pending non-empty path, so the chain runs until every path is stored or one upload fails.
 * Progress is moved to the UI thread and shown on the grid ring whose tag equals the upload index.
 * A Handler hides a ring 300 ms after it is full. Pressing confirm sends the stored replies, in
 * path order, to the bridge callback and the optional listener.
 */
package so.dian.framework.photo

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Message
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.GridView
import android.widget.Toast

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.javalong.rr.api.RetrofitHelper
import com.javalong.rr.lib.IProgressListener
import com.javalong.rr.lib.RequestBodyWithProgress

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.HashMap
import java.util.Random

import okhttp3.MultipartBody
import okhttp3.RequestBody

import so.dian.framework.R
import so.dian.framework.api.CommonApi
import so.dian.framework.view.RoundProgressBar

class PickPhoto(internal val mActivity: Activity, private val mImageUploadingCallback: CallBackFunction?, needWatermark: Boolean) {
    private var mImageGridAdapter: ImageUploadingGridAdapter? = null
    private var mImageList: MutableList<String>? = null

    private var mUploadingGridView: GridView? = null

    /**
     * Keys are local paths already uploaded, and values are the strings returned by imageUpload;
     * the presence of a key, not its value, marks a path as done.
     */
    private val uploadedImages: MutableMap<String, String?> = HashMap()

    private val mContext: Context = mActivity.applicationContext
    private var isUploading = false

    private var onUploadSuccessListener: OnUploadSuccessListener? = null

    private var mNeedWatermark = true

    init {
        mNeedWatermark = needWatermark
    }

    fun showUploadingDialog(paths: MutableList<String>) {
        // 布局
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_image_uploading, null, false)
        mUploadingGridView = dialogView.findViewById<View>(R.id.grid_view_images) as GridView
        // The adapter gets its own copy of paths in the same order, so an index into paths is also
        // a grid position, which the progress tags rely on.
        mImageList = ArrayList()
        mImageList!!.addAll(paths)
        mImageGridAdapter = ImageUploadingGridAdapter(mContext, mImageList)
        mUploadingGridView!!.adapter = mImageGridAdapter

        val builder = AlertDialog.Builder(mActivity)
        builder.setView(dialogView)
        builder.setCancelable(false)
        builder.setPositiveButton("确认", null)

        val dialog = builder.create()
        dialog.show()
        // The click listener is replaced after show() because getButton returns null before then,
        // and because the builder's default handling would dismiss the dialog even while uploads
        // are still running.
        val confirm_button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        confirm_button.setOnClickListener {
            // After a failed upload, isUploading is false, so confirm is accepted and only the
            // images uploaded so far are sent.
            if (isUploadCompleted(paths) || !isUploading) {
                val uploadedUrls = ArrayList<String>()
                // The loop walks paths, not the map, to keep the caller's order; empty or failed
                // paths are skipped, so [a, "", b] with only a uploaded gives [replyA].
                for (s in paths) {
                    uploadedImages[s]?.let { uploadedUrls.add(it) }
                }
                if (mImageUploadingCallback != null) {
                    val result = JSONObject()
                    result["data"] = uploadedUrls
                    result["success"] = true
                    mImageUploadingCallback.onCallBack(JSON.toJSONString(result))
                }
                if (onUploadSuccessListener != null) {
                    onUploadSuccessListener!!.onUploadSuccess(uploadedUrls)
                }
                dialog.dismiss()
            } else {
                Toast.makeText(mContext, "正在上传，请稍后～", Toast.LENGTH_SHORT).show()
            }
        }

        Toast.makeText(mContext, "进行中", Toast.LENGTH_SHORT).show()
        uploadImages(paths)
    }

    private fun uploadImages(paths: List<String>) {
        // An empty list, or one holding only empty or already uploaded paths, counts as complete,
        // so paths[0] is never read from an empty list.
        if (isUploadCompleted(paths)) {
            Toast.makeText(mContext, "完成", Toast.LENGTH_SHORT).show()
            return
        }
        uploadImage(paths, 0)
    }

    /**
     * Empty paths count as done, since they are never uploaded.
     */
    private fun isUploadCompleted(paths: List<String>): Boolean {
        for (path in paths) {
            if (!TextUtils.isEmpty(path) && !uploadedImages.containsKey(path)) {
                return false
            }
        }
        return true
    }

    private fun uploadImage(paths: List<String>, index: Int) {
        // This guard keeps uploads sequential; a call made while a request is in flight does
        // nothing.
        if (isUploading) return

        val imagePath = paths[index]
        // if the image is uploaded or the path is empty, do next,
        if (TextUtils.isEmpty(imagePath) || uploadedImages.containsKey(imagePath)) {
            val size = paths.size
            for (i in 0 until size) {
                val path = paths[i]
                if (!TextUtils.isEmpty(path) && !uploadedImages.containsKey(path)) {
                    uploadImage(paths, i)
                    return
                }
            }
        }
        // The flag is set before the request starts, so any call that arrives before onNext or
        // onError returns early at the guard.
        isUploading = true

        // file
        val file = File(imagePath)
        // 创建文件提交体
        val fileRequestBody = RequestBody.create(MultipartBody.FORM, file)
        //  创建文件实体，in
        val body = MultipartBody.Part.createFormData("file", file.name, RequestBodyWithProgress(fileRequestBody, object : IProgressListener {
            override fun onProgressUpdated(currentLength: Long, maxLength: Long) {
                // progress callbacks arrive off the main thread
                mActivity.runOnUiThread { onUploadImageProgressUpdated(index, currentLength.toInt(), maxLength.toInt()) }
            }
        }))

        // The request runs on the io scheduler, and results arrive on the main thread, where views
        // and the shared state are touched.
        RetrofitHelper.getInstance().getApi(CommonApi::class.java).imageUpload(Random().nextFloat(), body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<String> {
            override fun onSubscribe(d: Disposable) {

            }

            override fun onNext(info: String) {
                // The flag must be cleared before the next upload starts, or the next uploadImage
                // call would return at its guard.
                isUploading = false
                uploadedImages[imagePath] = info
                val size = paths.size
                // Only the first pending path is started, because of the break; that upload's
                // onNext then starts the next one.
                for (i in 0 until size) {
                    val path = paths[i]
                    if (!TextUtils.isEmpty(path) && !uploadedImages.containsKey(path)) {
                        uploadImage(paths, i)
                        break
                    }
                }

                if (isUploadCompleted(paths)) {
                    Toast.makeText(mContext, "上传成功", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onError(e: Throwable) {
                // The failed path stays out of the map and no further upload is started, so the
                // chain stops here.
                isUploading = false
                Log.e("err", "onFail: 上传图片失败")
                Toast.makeText(mContext, "上传图片失败", Toast.LENGTH_LONG).show()
            }

            override fun onComplete() {

            }
        })
    }

    internal fun onUploadImageProgressUpdated(position: Int, progress: Int, max: Int) {
        // findViewWithTag returns null when no visible cell is bound to this position, and the
        // update is then dropped.
        val view = mUploadingGridView!!.findViewWithTag<View>(position)
        if (null != view) {
            val roundProgressBar = view as RoundProgressBar
            // A max still at 100 is replaced by the request's byte total on the first update, so
            // later progress values compare bytes with bytes.
            if (roundProgressBar.max == 100) {
                roundProgressBar.max = max
            }
            roundProgressBar.setProgressDelayed(progress)
            // The listener is installed once per ring; when progress reaches max, it posts a hide
            // message 300 ms later.
            if (roundProgressBar.progressUpdatedListener == null) {
                roundProgressBar.progressUpdatedListener = object : RoundProgressBar.OnProgressUpadtedListener {
                    override fun onUpdate(progress: Int, max: Int) {
                        if (progress == max) {
                            // 延迟隐藏
                            val msg = Message()
                            msg.what = MSG_HIDE
                            msg.obj = roundProgressBar
                            mHandler.sendMessageDelayed(msg, 300)
                        }
                    }
                }
            }
            // The ring is shown only while the upload is unfinished, so a late update at full
            // progress does not show it again.
            if (progress < max && roundProgressBar.visibility != View.VISIBLE) {
                roundProgressBar.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Handler() with no Looper is bound to the thread that constructs PickPhoto, and messages
     * queued here run there.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                MSG_HIDE -> {
                    val roundProgressBar = msg.obj as RoundProgressBar
                    roundProgressBar?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * The listener is called on confirm, after the bridge callback and with the same list.
     */
    fun setOnUploadSuccessListener(onUploadSuccessListener: OnUploadSuccessListener) {
        this.onUploadSuccessListener = onUploadSuccessListener
    }

    interface OnUploadSuccessListener {
        fun onUploadSuccess(uploadedUrls: List<String>)
    }

    companion object {
        /**
         * The what code of the delayed message that hides a full progress ring.
         */
        private var MSG_HIDE = 101
    }
}

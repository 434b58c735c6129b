package so.dian.framework.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide

import so.dian.framework.utils.DownloadPicUtils
import uk.co.senab.photoview.PhotoView
import uk.co.senab.photoview.PhotoViewAttacher

/**
 * One zoomable page per photo (a URL or a local path). It keeps the caller's list, so the caller
 * may replace a photo and call notifyDataSetChanged to reload the pages.
 */
class PhotoPagerAdapter(private val context: Context, private val photos: ArrayList<String>) : PagerAdapter() {

    private var onPhotoTapListener: PhotoViewAttacher.OnPhotoTapListener? = null
    private var onPhotoLongClickListener: OnPhotoLongClickListener? = null
    private var onMatrixChangedListener: PhotoViewAttacher.OnMatrixChangedListener? = null

    interface OnPhotoLongClickListener {
        /**
         * x and y are the centre of the pressed photo view.
         */
        fun onPhotoLongClick(view: ImageView, x: Float, y: Float)
    }

    fun setOnPhotoTapListener(listener: PhotoViewAttacher.OnPhotoTapListener) {
        onPhotoTapListener = listener
    }

    fun setOnPhotoLongClickListener(listener: OnPhotoLongClickListener) {
        onPhotoLongClickListener = listener
    }

    fun setOnMatrixChangedListener(listener: PhotoViewAttacher.OnMatrixChangedListener) {
        onMatrixChangedListener = listener
    }

    /**
     * Saves the photo at position to the gallery, at screen size.
     */
    fun downloadPic(position: Int) {
        val metrics = context.resources.displayMetrics
        DownloadPicUtils.download(context, photos[position], metrics.widthPixels, metrics.heightPixels)
    }

    override fun getCount(): Int = photos.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val photoView = PhotoView(container.context)
        photoView.setOnPhotoTapListener(onPhotoTapListener)
        photoView.setOnMatrixChangeListener(onMatrixChangedListener)
        photoView.setOnLongClickListener { v ->
            onPhotoLongClickListener?.onPhotoLongClick(v as ImageView, v.width / 2f, v.height / 2f)
            onPhotoLongClickListener != null
        }
        Glide.with(context).load(photos[position]).into(photoView)
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return photoView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    /**
     * Every page is rebuilt on notifyDataSetChanged, so a replaced photo shows.
     */
    override fun getItemPosition(obj: Any): Int = POSITION_NONE
}

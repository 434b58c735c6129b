package so.dian.framework.photo

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bumptech.glide.Glide
import com.facebook.drawee.view.SimpleDraweeView

import java.io.File

import so.dian.framework.R
import so.dian.framework.adapter.BaseAdapter
import so.dian.framework.view.RoundProgressBar

class ImageUploadingGridAdapter(context: Context, list: MutableList<String>?) : BaseAdapter<String>(context, list) {

    override fun onCreateViewHolder(pos: Int, parent: ViewGroup): BaseViewHolder {
        val v = mInflater.inflate(R.layout.grid_item_image_uploading, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(baseViewHolder: BaseViewHolder, pos: Int) {
        val holder = baseViewHolder as ViewHolder
        // The list holds Strings, so this cast only restores the element type returned by getItem.
        val path = getItem(pos) as String
        if (!TextUtils.isEmpty(path)) {
            val uri: Uri

            if (path.matches("http://.*".toRegex())) {
                uri = Uri.parse(path)
            } else if (path.matches("https://.*".toRegex())) {
                uri = Uri.parse(path)
            } else {
                uri = Uri.fromFile(File(path))
            }
            Glide.with(mContext).load(uri).centerCrop().into(holder.imageView)

            // PickPhoto finds this ring through findViewWithTag(index), so the tag must equal the
            // position. Empty paths clear the tag, which a recycled cell may still hold.
            holder.roundProgressBar.tag = pos
        } else {
            holder.roundProgressBar.tag = null
        }

    }

    /**
     * The image view and progress ring come from grid_item_image_uploading; a missing id or a
     * different view type fails with a cast error when the cell is created.
     */
    private class ViewHolder(itemView: View) : BaseViewHolder(itemView) {
        internal var imageView: SimpleDraweeView
        internal var imgIndex: TextView? = null
        internal var roundProgressBar: RoundProgressBar

        init {
            imageView = itemView.findViewById<View>(R.id.image_uploading) as SimpleDraweeView
            roundProgressBar = itemView.findViewById<View>(R.id.roundProgressBar) as RoundProgressBar
        }
    }
}

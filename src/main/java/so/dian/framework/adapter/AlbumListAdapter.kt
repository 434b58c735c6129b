/*
 * Fills a list with albums, each row showing a cover image, the bucket name and a count formatted
 * from the album size. Each row keeps its ViewHolder in the view's tag, so views are looked up by
 * id only when a row is inflated, not when it is recycled.
 */
package so.dian.framework.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import java.io.File
import so.dian.framework.R
import so.dian.framework.bean.Album

class AlbumListAdapter(private val mContext: Context,
                       private val albumList: List<Album>) : android.widget.BaseAdapter() {
    private val mInflater: LayoutInflater

    class ViewHolder {
        var cover: ImageView? = null
        var albumTitle: TextView? = null
        var albumCount: TextView? = null
    }

    init {
        this.mInflater = LayoutInflater.from(mContext)
    }

    override fun getCount(): Int {
        return albumList.size
    }

    override fun getItem(position: Int): Any {
        return albumList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val viewHolder: ViewHolder
        // A recycled view without a tag has no holder to reuse, so it is handled like a missing
        // view and a new row is inflated.
        if (convertView == null || convertView.tag == null) {
            view = mInflater.inflate(R.layout.album_item, parent, false)
            viewHolder = ViewHolder()
            viewHolder.cover = view.findViewById<View>(R.id.album_cover) as ImageView
            viewHolder.albumTitle = view.findViewById<View>(R.id.album_title) as TextView
            viewHolder.albumCount = view.findViewById<View>(R.id.album_count) as TextView
            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = convertView.tag as ViewHolder
        }

        val album = albumList[position]
        viewHolder.albumTitle!!.text = album.bucketName
        viewHolder.albumCount!!.text = String.format(mContext.getString(R.string.album_count), album.size)

        val path = album.cover
        // Glide loads the cover file only when a path exists, and crops it to fill the image view.
        if (path != null) {
            Glide.with(mContext).load(File(path)).centerCrop().into(viewHolder.cover)
        }

        return view
    }
}

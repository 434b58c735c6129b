/*
 * Lets the user pick gallery pictures in two views on one screen, an album list and a picture
 * grid, switched by toggling their visibility. onCreate reads the extras, fills albums and
 * albumPhotos from one MediaStore query and wires both views. A grid tap goes to pick, which
 * either finishes at once or toggles the path in picked. The grid adapter reads picked for each
 * tile's badge and updateConfirm reads it for the button, so each change to picked is followed by
 * notifyDataSetChanged and updateConfirm. finishWith is the only place a result is set.
 */
package so.dian.framework.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.bumptech.glide.Glide

import java.io.File

import so.dian.framework.R
import so.dian.framework.adapter.AlbumListAdapter
import so.dian.framework.adapter.BaseAdapter
import so.dian.framework.bean.Album

/**
 * Route "pick/photo": lists the gallery's albums, then the chosen album's pictures. With
 * isCheckbox up to maxLength pictures are picked and confirmed; otherwise the first tap picks.
 * Returns RESULT_OK with "images", the picked files' paths in the order picked.
 */
class PickPhotoActivity : BaseActivity() {

    /**
     * Albums in the order first met in the newest-first query, so the album with the most recent
     * picture comes first.
     */
    private val albums = ArrayList<Album>()
    /**
     * Bucket id to that album's paths, newest first; the key is nullable because the cursor may
     * return null for a bucket id.
     */
    private val albumPhotos = HashMap<String?, MutableList<String>>()
    /**
     * Paths in tap order across all albums, kept while the user moves between albums; a path's
     * index plus one is its badge.
     */
    private val picked = ArrayList<String>()
    /**
     * Without extras the screen is multi-pick with a limit of one picture.
     */
    private var isCheckbox = true
    private var maxLength = 1

    private lateinit var albumList: ListView
    private lateinit var photoGrid: GridView
    private lateinit var titleView: TextView
    private lateinit var confirmView: TextView
    private lateinit var photoAdapter: PhotoGridAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_photo)
        isCheckbox = intent.getBooleanExtra("isCheckbox", true)
        maxLength = intent.getIntExtra("maxLength", 1)
        albumList = findViewById<View>(R.id.album_list) as ListView
        photoGrid = findViewById<View>(R.id.photo_grid) as GridView
        titleView = findViewById<View>(R.id.pick_photo_title) as TextView
        confirmView = findViewById<View>(R.id.pick_photo_confirm) as TextView

        // Albums are loaded before the list adapter is built, so the list has them when first
        // shown.
        loadAlbums()
        albumList.adapter = AlbumListAdapter(this, albums)
        albumList.setOnItemClickListener { _, _, position, _ -> showAlbum(albums[position]) }
        photoAdapter = PhotoGridAdapter()
        photoGrid.adapter = photoAdapter
        photoGrid.setOnItemClickListener { _, _, position, _ -> pick(photoAdapter.getItem(position) as String) }
        // In single-pick mode the first tap finishes, so there is nothing to confirm.
        confirmView.visibility = if (isCheckbox) View.VISIBLE else View.GONE
        confirmView.setOnClickListener { finishWith(picked) }
        updateConfirm()
    }

    /**
     * One query for every picture, newest first; an album's cover is its newest picture.
     */
    @Suppress("DEPRECATION")
    private fun loadAlbums() {
        val projection = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        // A null cursor leaves the album list empty; use closes the cursor even if reading throws.
        contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC")?.use { cursor ->
            val data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            val bucketId = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)
            val bucketName = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            // Rows A1 in bucket x, B1 in y and A2 in x give albums [x, y], x = [A1, A2] and y =
            // [B1], with A1 as x's cover.
            while (cursor.moveToNext()) {
                val path = cursor.getString(data)
                val id = cursor.getString(bucketId)
                val photos = albumPhotos[id]
                if (photos == null) {
                    albums.add(Album(id, cursor.getString(bucketName), path))
                    albumPhotos[id] = mutableListOf(path)
                } else {
                    photos.add(path)
                }
            }
        }
        for (album in albums) {
            // Each album was added together with its map entry, so this lookup finds a list.
            album.size = albumPhotos[album.bucketId]!!.size
        }
    }

    private fun showAlbum(album: Album) {
        titleView.text = album.bucketName
        albumList.visibility = View.GONE
        photoGrid.visibility = View.VISIBLE
        photoAdapter.setData(albumPhotos[album.bucketId]!!)
    }

    private fun pick(path: String) {
        if (!isCheckbox) {
            finishWith(listOf(path))
            return
        }
        // remove returning true means the path was already picked, so the tap unpicks it, and
        // later picks move up one place in the order.
        if (!picked.remove(path)) {
            // At the limit, for example 3 of 3, a tap on a new picture only shows the toast and
            // picked stays unchanged.
            if (picked.size >= maxLength) {
                toast("最多只能选择" + maxLength + "张")
                return
            }
            picked.add(path)
        }
        photoAdapter.notifyDataSetChanged()
        updateConfirm()
    }

    private fun updateConfirm() {
        confirmView.text = getString(R.string.pick_photo_confirm, picked.size, maxLength)
        // The button is disabled while nothing is picked, so confirming in multi-pick mode returns
        // at least one path.
        confirmView.isEnabled = picked.isNotEmpty()
    }

    /**
     * The first picture is also the result's data, which a page's file input reads
     * (WebChromeClient.FileChooserParams.parseResult in BaseWebActivity).
     */
    private fun finishWith(paths: List<String>) {
        // putStringArrayListExtra needs an ArrayList, so the list is copied into one.
        val result = Intent().putStringArrayListExtra("images", ArrayList(paths))
        if (paths.isNotEmpty()) result.data = Uri.fromFile(File(paths[0]))
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    /**
     * Back from an album's pictures returns to the albums; the picks are kept.
     */
    override fun onBackPressed() {
        if (photoGrid.visibility == View.VISIBLE) {
            photoGrid.visibility = View.GONE
            albumList.visibility = View.VISIBLE
            titleView.setText(R.string.pick_photo_albums)
        } else {
            // Leaving without finishWith sets no result, so the caller gets RESULT_CANCELED.
            super.onBackPressed()
        }
    }

    private class PhotoHolder(itemView: View) : BaseAdapter.BaseViewHolder(itemView) {
        val image = itemView.findViewById<View>(R.id.pick_photo_image) as ImageView
        val index = itemView.findViewById<View>(R.id.pick_photo_index) as TextView
    }

    /**
     * A picked picture shows its place in the pick order.
     */
    private inner class PhotoGridAdapter : BaseAdapter<String>(this@PickPhotoActivity, null) {
        override fun onCreateViewHolder(pos: Int, parent: ViewGroup): BaseViewHolder {
            return PhotoHolder(mInflater.inflate(R.layout.item_pick_photo, parent, false))
        }

        override fun onBindViewHolder(baseViewHolder: BaseViewHolder, pos: Int) {
            val holder = baseViewHolder as PhotoHolder
            val path = getItem(pos) as String
            Glide.with(this@PickPhotoActivity).load(File(path)).centerCrop().into(holder.image)
            // indexOf gives -1 for an unpicked path, which hides the badge.
            val order = picked.indexOf(path)
            holder.index.visibility = if (order >= 0) View.VISIBLE else View.GONE
            holder.index.text = (order + 1).toString()
        }
    }
}

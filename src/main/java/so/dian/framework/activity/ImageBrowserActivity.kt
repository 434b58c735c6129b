/*
 * Shows a full-screen, swipeable gallery of image paths passed in the launching Intent, built on a
 * ViewPager fed by PhotoPagerAdapter. onCreate reads the extras and swaps in origin URLs already
 * recorded in the chat_info preferences. It then wires the tap, matrix and page listeners and sets
 * up the indicator, time, description and source views. In preview mode the screen also acts as a
 * picker: an original-image toggle recomputes a total file size, and the confirm button returns
 * the chosen paths and the toggle state as the result. dispatchTouchEvent closes the screen on a
 * long upward swipe unless a second finger went down or the picture is zoomed.
 */
package so.dian.framework.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.RectF
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.github.curioustechizen.ago.RelativeTimeTextView

import java.io.File

import so.dian.common.utils.ConvertUtils
import so.dian.framework.R
import so.dian.framework.adapter.PhotoPagerAdapter
import so.dian.framework.module.Router
import so.dian.framework.utils.ImgUtil
import so.dian.framework.view.CirclePageIndicator
import so.dian.framework.view.IconTextView

import uk.co.senab.photoview.PhotoViewAttacher

class ImageBrowserActivity : BaseActivity() {

    internal var rootView: View? = null
    internal var adapter: PhotoPagerAdapter? = null
    private var photos = ArrayList<String>()
    private var imageInfoList: ArrayList<Map<String, String>>? = ArrayList()
    /**
     * Position of the page on screen; it starts from the index extra, is updated in
     * onPageSelected, and is read by showViewOrigin and handleDownload.
     */
    internal var index = 0
    private var showIndicator = false
    /**
     * Set when a second pointer goes down and cleared on the next ACTION_UP that skips the swipe
     * check, so a pinch gesture never ends in a swipe-to-close.
     */
    private var isMultiDown = false
    private var pointX: Float = 0.toFloat()
    private var pointY: Float = 0.toFloat()
    /**
     * True only when both the width and the height of the displayed picture differ from the pager
     * size captured at first layout; while it is true, swipe-to-close is ignored.
     */
    private var isPicMagnified = false
    /**
     * Pager size, taken once in the global layout listener; it stays zero until the first layout
     * pass.
     */
    private var picDefaultWidth: Int = 0
    private var picDefaultHeight: Int = 0
    internal var useOriginImage = false
    /**
     * Keyed by page position and filled with each path from the photos extra in onCreate; it keeps
     * those paths even after entries in photos are replaced by origin URLs.
     */
    private val selectedPhotos = SparseArray<String>()
    internal var previewMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_browser)
        initComponents()
        // A missing photos extra leaves an empty list, so the pager shows nothing and the
        // indicator stays hidden.
        @Suppress("UNCHECKED_CAST")
        photos = intent.getStringArrayListExtra("photos") ?: ArrayList()
        for (i in photos.indices) {
            selectedPhotos.put(i, photos.get(i))
        }
        index = intent.getIntExtra("index", 0)
        // Defaults to true, so the indicator is shown unless the caller turns it off.
        showIndicator = intent.getBooleanExtra("showIndicator", true)
        previewMode = intent.getBooleanExtra("previewMode", false)
        useOriginImage = intent.getBooleanExtra("useOriginImage", false)

        val from = intent.getStringExtra("from")
        if ("opus" == from) {
            findViewById<LinearLayout>(R.id.downloadView).visibility = View.VISIBLE
        }

        if (previewMode) {
            findViewById<LinearLayout>(R.id.previewBottomLayout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.maxLength).text = photos.size.toString()
            findViewById<RelativeLayout>(R.id.titleBar).visibility = View.VISIBLE
        }
        @Suppress("UNCHECKED_CAST")
        imageInfoList = intent.getSerializableExtra("imageInfoList") as ArrayList<Map<String, String>>?

        if (imageInfoList != null && !imageInfoList!!.isEmpty()) {
            // Replaces each page whose origin URL was already recorded by setOriginImage, so
            // pictures expanded before open at full quality. Entries are matched by position, so
            // imageInfoList is expected to be no longer than photos, and a missing imageUrl key
            // throws.
            for (i in imageInfoList!!.indices) {
                val originUrl = imageInfoList!![i]["imageUrl"]
                if (hasOriginImage(originUrl!!)) {
                    photos[i] = originUrl
                }
            }
        }
        val mViewPager = findViewById<ViewPager>(R.id.viewPager)
        adapter = PhotoPagerAdapter(this, photos)
        adapter!!.setOnPhotoTapListener(object : PhotoViewAttacher.OnPhotoTapListener {
            override fun onPhotoTap(view: View, x: Float, y: Float) {
                if (!previewMode) {
                    // A tap closes the screen only outside preview mode and only when no image
                    // info was passed.
                    if (imageInfoList == null || imageInfoList!!.isEmpty()) {
                        finish()
                        overridePendingTransition(android.R.anim.fade_in, R.anim.activity_slide_out_to_bottom)
                    }
                }
            }
        })
        mViewPager.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            @Suppress("DEPRECATION")
            override fun onGlobalLayout() {
                picDefaultWidth = mViewPager.width
                picDefaultHeight = mViewPager.height
                // Removed after the first pass so later layouts do not overwrite the default size.
                mViewPager.viewTreeObserver.removeGlobalOnLayoutListener(this)
            }
        })
        adapter!!.setOnPhotoLongClickListener(object : PhotoPagerAdapter.OnPhotoLongClickListener {
            override fun onPhotoLongClick(view: ImageView, x: Float, y: Float) {
            }
        })
        adapter!!.setOnMatrixChangedListener(object : PhotoViewAttacher.OnMatrixChangedListener {
            override fun onMatrixChanged(rect: RectF) {
                // For a 1080x1920 pager, a picture shown at 2160x3840 counts as magnified, while
                // one whose width still equals 1080 does not.
                isPicMagnified = picDefaultWidth.toFloat() != rect.width() && picDefaultHeight.toFloat() != rect.height()
            }
        })
        mViewPager.adapter = adapter
        // The start page is selected before the indicator is attached, which keeps the two in
        // step.
        mViewPager.currentItem = index
        val indicator = findViewById<CirclePageIndicator>(R.id.photoIndicator)
        indicator.setViewPager(mViewPager)
        findViewById<CirclePageIndicator>(R.id.photoIndicator).setCurrentItem(index)
        // A single picture gets no indicator even when showIndicator is true.
        if (showIndicator && photos.size > 1) {
            findViewById<View>(R.id.photoIndicator).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.photoIndicator).visibility = View.GONE
        }
        mViewPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                index = position
                findViewById<CirclePageIndicator>(R.id.photoIndicator).setCurrentItem(position)
                findViewById<TextView>(R.id.selectCount).text = Integer.toString(position + 1)
                // Rerun for each page, because the original-image button depends on the new index.
                showViewOrigin()
            }

        })
        // A zero or missing time extra hides the relative time but keeps its space, since the view
        // is made INVISIBLE.
        if (intent.getLongExtra("time", 0) > 0) {
            findViewById<RelativeTimeTextView>(R.id.textCreateTime).setReferenceTime(intent.getLongExtra("time", 0))
        } else {
            findViewById<RelativeTimeTextView>(R.id.textCreateTime).visibility = View.INVISIBLE
        }
        if (intent.getStringExtra("description") != null) {
            findViewById<TextView>(R.id.textDescription).text = intent.getStringExtra("description")
            findViewById<TextView>(R.id.textDescription).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.textDescription).visibility = View.GONE
        }

        if (intent.getStringExtra("title") != null) {
            // itemId is read only when a title is present. The click opens the detail route built
            // from it, for example detail/42 for itemId 42.
            itemId = intent.getLongExtra("itemId", 0)
            findViewById<TextView>(R.id.fromService).visibility = View.VISIBLE
            findViewById<TextView>(R.id.serviceTitle).visibility = View.VISIBLE
            findViewById<TextView>(R.id.serviceTitle).text = intent.getStringExtra("title")
            findViewById<LinearLayout>(R.id.serviceInfoLayout).setOnClickListener{Router.sharedRouter().open("detail/" + itemId)}
        } else {
            findViewById<TextView>(R.id.fromService).visibility = View.GONE
            findViewById<TextView>(R.id.serviceTitle).visibility = View.GONE
        }

        // Draws the original-image toggle to match the starting useOriginImage value; the click
        // handlers below draw the same two states.
        if (useOriginImage) {
            findViewById<TextView>(R.id.originImageHint).setTextColor(resources.getColor(android.R.color.white))
            findViewById<IconTextView>(R.id.originImageIcon).text = getString(R.string.icon_radio_select)
            findViewById<IconTextView>(R.id.originImageIcon).setTextColor(-0x00A1BB)
        } else {
            findViewById<TextView>(R.id.originImageHint).setTextColor(-0x6F6F70)
            findViewById<IconTextView>(R.id.originImageIcon).text = getString(R.string.icon_radio)
            findViewById<IconTextView>(R.id.originImageIcon).setTextColor(-0x6F6F70)
        }
        updateSelectedImageSize()
        showViewOrigin()
    }

    private fun showViewOrigin() {
        try {
            // Hidden first, so a page without a usable original never keeps the button from a
            // previous page.
            findViewById<TextView>(R.id.viewOriginImage).visibility = View.GONE
            if (imageInfoList != null) {
                if (imageInfoList!!.size > index) {
                    val originalImageUrl = imageInfoList!![index]["imageUrl"]
                    // A missing imageSize, or one that is not a number, throws here; the catch
                    // below then leaves the button hidden.
                    val size = java.lang.Long.parseLong(imageInfoList!![index]["imageSize"]!!)
                    val isOriginal = java.lang.Boolean.parseBoolean(imageInfoList!![index]["isOriginal"])
                    // The button is shown only for entries flagged original, with a positive size,
                    // whose URL is not yet recorded in preferences.
                    if (isOriginal && size > 0) {
                        if (!hasOriginImage(originalImageUrl!!)) {
                            findViewById<TextView>(R.id.viewOriginImage).text = "查看原图(" + ImgUtil.formatFileSize(size) + ")"
                            findViewById<TextView>(R.id.viewOriginImage).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.viewOriginImage).setOnClickListener {
                                // Swaps the current page to the origin URL, refreshes the pager
                                // and records the URL, so that onCreate loads it directly next
                                // time.
                                photos[index] = originalImageUrl
                                adapter!!.notifyDataSetChanged()
                                findViewById<TextView>(R.id.viewOriginImage).visibility = View.GONE
                                setOriginImage(originalImageUrl)
                            }
                        }

                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun initComponents() {
        rootView = findViewById(R.id.rootView)
        // Flips useOriginImage, redraws the toggle and then refreshes the size label, which
        // depends on the new value.
        findViewById<LinearLayout>(R.id.origin_layout).setOnClickListener {
            if (useOriginImage) {
                findViewById<TextView>(R.id.originImageHint).setTextColor(-0x6F6F70)
                findViewById<IconTextView>(R.id.originImageIcon).text = getString(R.string.icon_radio)
                findViewById<IconTextView>(R.id.originImageIcon).setTextColor(-0x6F6F70)
            } else {
                findViewById<TextView>(R.id.originImageHint).setTextColor(resources.getColor(android.R.color.white))
                findViewById<IconTextView>(R.id.originImageIcon).text = getString(R.string.icon_radio_select)
                findViewById<IconTextView>(R.id.originImageIcon).setTextColor(-0x00A1BB)
            }
            useOriginImage = !useOriginImage
            updateSelectedImageSize()
        }
        findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            val data = Intent()
            data.putExtra("useOriginImage", useOriginImage)
            val selectedPhotoList = ArrayList<String>()
            // Walks positions in order, so the result list keeps the pager order and skips
            // positions that have no entry.
            for (i in photos.indices) {
                if (selectedPhotos.get(i) != null) {
                    selectedPhotoList.add(selectedPhotos.get(i))
                }
            }
            data.putStringArrayListExtra("selectedPhotoList", selectedPhotoList)
            // The caller receives RESULT_OK with useOriginImage and selectedPhotoList; other
            // exits, such as back, leave the default canceled result.
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    fun handleDownload(view: View) {
        // Passes the current page position to the adapter's download.
        adapter!!.downloadPic(index)
    }

    /**
     * Works like the origin_layout click handler: it redraws the toggle, flips useOriginImage and
     * recomputes the size label.
     */
    fun enableOrDisableOriginImage(v: View) {
        if (useOriginImage) {
            findViewById<TextView>(R.id.originImageHint).setTextColor(-0x6F6F70)
            findViewById<IconTextView>(R.id.originImageIcon).text = getString(R.string.icon_radio)
            findViewById<IconTextView>(R.id.originImageIcon).setTextColor(-0x6F6F70)
        } else {
            findViewById<TextView>(R.id.originImageHint).setTextColor(resources.getColor(android.R.color.white))
            findViewById<IconTextView>(R.id.originImageIcon).text = getString(R.string.icon_radio_select)
            findViewById<IconTextView>(R.id.originImageIcon).setTextColor(-0x00A1BB)
        }
        useOriginImage = !useOriginImage
        updateSelectedImageSize()
    }

    /**
     * Checks for swipe-to-close before normal dispatch. It returns true only when an upward
     * vertical swipe is recognized and otherwise passes the event on.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        var retVal = false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                pointX = event.x
                pointY = event.y
            }
            MotionEvent.ACTION_UP -> {
                run {
                    // if multiply pic, don't allow to finish activity
                    if (!isMultiDown && !isPicMagnified) {
                        // Slope of the gesture; when x is unchanged, the float division gives
                        // infinity, which counts as vertical.
                        val kValue = (event.y - pointY) / (event.x - pointX)
                        // For a down at (100, 500) and an up at (120, 400), the slope is -100/20 =
                        // -5. Its absolute value passes 1.5, and the finger moved up because 500 >
                        // 400.
                        if (Math.abs(kValue) > 1.5 && pointY > event.y) {// 根据斜率的绝对值来判断上下滑动事件
                            // 向上滑动
                            if (pointY - event.y > ConvertUtils.dip2px(this, 60)) {
                                // Closes only when the upward distance exceeds the dip2px result
                                // for 60; a shorter vertical swipe is still consumed but keeps the
                                // screen open.
                                finish()
                                overridePendingTransition(android.R.anim.fade_in, R.anim.activity_slide_out_to_bottom)
                            }
                            retVal = true
                        }
                    } else {
                        isMultiDown = false// revert flag
                    }
                }
            }
            // The deprecated constant matches a second pointer going down, which marks the gesture
            // as multi-touch.
            @Suppress("DEPRECATION")
            MotionEvent.ACTION_POINTER_2_DOWN -> isMultiDown = true
        }
        if (!retVal) {
            // Every event not consumed as a swipe reaches the views, including ACTION_DOWN and
            // pointer events.
            retVal = super.dispatchTouchEvent(event)
        }
        return retVal
    }

    /**
     * 计算已选择图片的总大小
     */
    private fun updateSelectedImageSize() {
        // Sums the on-disk sizes of the files at the current photos paths, for positions that have
        // an entry. A file whose size lookup throws is skipped, and the rest still count.
        var totalSize = 0L
        for (i in photos.indices) {
            try {
                if (selectedPhotos.get(i) != null) {
                    totalSize += ImgUtil.getFileSize(File(photos[i]))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // Two selected files of 1 MB each, with the toggle on, give the label with the formatted 2
        // MB total; with the toggle off or a zero total, the plain label is shown.
        if (totalSize > 0 && useOriginImage) {
            findViewById<TextView>(R.id.originImageHint).text = "原图（共" + ImgUtil.formatFileSize(totalSize) + "）"
        } else {
            findViewById<TextView>(R.id.originImageHint).text = "原图"
        }
    }

    /**
     * Checks whether an origin URL was marked in the private chat_info preferences, using the URL
     * itself as the key; unknown URLs give false.
     */
    fun hasOriginImage(imgUrl: String): Boolean {
        val info = getSharedPreferences("chat_info", Context.MODE_PRIVATE)
        return info.getBoolean(imgUrl, false)
    }

    /**
     * Marks the URL as loaded. commit writes synchronously, so a later hasOriginImage on this
     * screen or a new one sees it.
     */
    fun setOriginImage(imgUrl: String) {
        val info = getSharedPreferences("chat_info", Context.MODE_PRIVATE)
        val editor = info.edit()
        editor.putBoolean(imgUrl, true)
        editor.commit()
    }

    companion object {
        private val CONTEXT_MENU_ITEM_DOWNLOAD = 1
    }

    internal var itemId: Long = 0

    /**
     * Uses the same slide-out transition as the tap and swipe closes.
     */
    public override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, R.anim.activity_slide_out_to_bottom)
    }
}

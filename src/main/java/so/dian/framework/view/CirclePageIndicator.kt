/*
 * Reads the page count from the pager's adapter on every measure and draw, and treats no pager or
 * no adapter as zero pages. setViewPager also copies the pager's current page and requests a new
 * layout, because the width depends on the count. setCurrentItem only redraws.
 */
package so.dian.framework.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

/**
 * A row of dots, one per page of the ViewPager, the current page's dot white and the others
 * dimmed. The owner reports page changes through setCurrentItem.
 */
class CirclePageIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var viewPager: ViewPager? = null
    private var currentPage = 0
    /**
     * 3dp in pixels. Each dot is 6dp across, and dot centres are 9dp apart.
     */
    private val radius = 3 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val pageCount: Int
        get() = viewPager?.adapter?.count ?: 0

    fun setViewPager(view: ViewPager) {
        viewPager = view
        currentPage = view.currentItem
        requestLayout()
        invalidate()
    }

    fun setCurrentItem(item: Int) {
        currentPage = item
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Dots are 2r wide with r between them.
        val width = paddingLeft + paddingRight + (pageCount * 3 * radius).toInt()
        val height = paddingTop + paddingBottom + (2 * radius).toInt() + 1
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = pageCount
        // With no pager, no adapter or no pages, nothing is drawn.
        if (count == 0) return
        val rowWidth = count * 3 * radius - radius
        // Centres the row in the full view width. The first centre sits r in from the row's left
        // edge.
        var cx = (width - rowWidth) / 2 + radius
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (i in 0 until count) {
            // 0x66FFFFFF is white at alpha 0x66, about 40% opaque.
            paint.color = if (i == currentPage) Color.WHITE else 0x66FFFFFF
            canvas.drawCircle(cx, cy, radius, paint)
            cx += 3 * radius
        }
    }
}

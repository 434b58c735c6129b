package so.dian.framework.recyclerview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Draws the divider drawable under each row of a vertical list (VERTICAL_LIST, the one
 * orientation the lists here use); with lastDivider false the last row gets none.
 */
class DividerItemDecoration(context: Context, @Suppress("UNUSED_PARAMETER") orientation: Int, @DrawableRes dividerRes: Int,
                            private val lastDivider: Boolean = true) : RecyclerView.ItemDecoration() {

    private val divider = ContextCompat.getDrawable(context, dividerRes)!!

    /**
     * A colour has no height of its own; it is drawn one pixel high.
     */
    private val dividerHeight = if (divider.intrinsicHeight > 0) divider.intrinsicHeight else 1

    private fun hasDivider(view: View, parent: RecyclerView, state: RecyclerView.State): Boolean {
        return lastDivider || parent.getChildAdapterPosition(view) != state.itemCount - 1
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, if (hasDivider(view, parent, state)) dividerHeight else 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!hasDivider(child, parent, state)) continue
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin
            divider.setBounds(left, top, right, top + dividerHeight)
            divider.draw(c)
        }
    }

    companion object {
        const val VERTICAL_LIST = LinearLayoutManager.VERTICAL
    }
}

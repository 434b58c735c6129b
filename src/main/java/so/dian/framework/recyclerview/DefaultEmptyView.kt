/*
 * A TextView that is fully set up in its constructor, so callers only set its text.
 */
package so.dian.framework.recyclerview

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

import so.dian.common.utils.ConvertUtils

/**
 * A list's empty page: one line of grey text, centred across the list.
 */
class DefaultEmptyView(context: Context) : TextView(context) {
    init {
        // These are RecyclerView params, so a list can host this view as a row that spans the
        // list's full width.
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        gravity = Gravity.CENTER
        setTextColor(Color.GRAY)
        // 40dp converted to pixels for the display's density.
        val padding = ConvertUtils.dip2px(context, 40)
        setPadding(0, padding, 0, padding)
    }
}

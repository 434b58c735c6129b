package so.dian.framework.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * Text in the icon font (assets fonts/iconfont.ttf): its text is a glyph such as
 * R.string.icon_radio.
 */
class IconTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    init {
        typeface = FontManager.getIconFont(context)
    }
}

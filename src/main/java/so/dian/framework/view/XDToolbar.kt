package so.dian.framework.view

import android.content.Context
import android.support.v7.widget.Toolbar
import android.util.AttributeSet

/**
 * The app's title bar (id tool_bar in the toolbar screens), used as the support action bar.
 */
class XDToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Toolbar(context, attrs)

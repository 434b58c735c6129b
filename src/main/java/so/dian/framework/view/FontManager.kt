/*
 * Supplies the icon font loaded from the app's assets: it returns the typeface held in the
 * companion when one is set, and otherwise loads a new one without storing it.
 */
package so.dian.framework.view

import android.content.Context
import android.graphics.Typeface

class FontManager private constructor(context: Context) {
    init {
        iconFont = Typeface.createFromAsset(context.assets, "fonts/iconfont.ttf")
    }

    companion object {
        private var iconFont: Typeface? = null

        fun getIconFont(context: Context): Typeface {
            if (iconFont == null) {
                return Typeface.createFromAsset(context.assets, "fonts/iconfont.ttf")
            }

            return iconFont!!
        }
    }
}

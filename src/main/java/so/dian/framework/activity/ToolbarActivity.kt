/*
 * Gives subclasses a toolbar. Calling setToolbar with a layout id finds the XDToolbar, sets the
 * back icon, installs the toolbar as the support action bar and sends navigation taps to
 * handleBack.
 */
package so.dian.framework.activity

import android.os.Bundle
import android.support.annotation.IdRes
import android.view.View

import so.dian.framework.R
import so.dian.framework.view.XDToolbar

abstract class ToolbarActivity : BaseActivity() {
    protected var mToolbar: XDToolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    protected fun setToolbar(@IdRes resId: Int) {
        mToolbar = findViewById<View>(resId) as XDToolbar
        mToolbar!!.setNavigationIcon(R.mipmap.black_back)
        setSupportActionBar(mToolbar)
        mToolbar!!.setNavigationOnClickListener { handleBack() }
    }
}

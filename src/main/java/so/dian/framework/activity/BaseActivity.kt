/*
 * Base activity that registers itself with AppManager on create and removes itself on destroy. It
 * applies the status-bar styling and forwards resume, pause and touch events to analytics and
 * Bugtags; Bugtags calls run only in debug builds. It also keeps one reusable Toast for messages.
 */
package so.dian.framework.activity

import android.app.Activity
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent
import android.widget.Toast

import com.bugtags.library.Bugtags
import com.umeng.analytics.MobclickAgent

import qiu.niorgai.StatusBarCompat

import so.dian.common.utils.StausBarUtils
import so.dian.framework.AppManager
import so.dian.framework.config.AppConfig

/**
 * @Description: Activity基类
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Set to true only in onDestroy, after the framework's teardown, so callers can check whether
     * this activity is gone.
     */
    var isFinish: Boolean = false
        private set

    val activity: Activity
        get() = this

    private var mToast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppManager.getInstance().addActivity(this)

        // When the light-mode call returns nonzero, the bar is made translucent and light mode is
        // applied a second time.
        if (StausBarUtils.StatusBarLightMode(this, true) != 0) {
            StatusBarCompat.translucentStatusBar(this, true)
            StausBarUtils.StatusBarLightMode(this, true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        isFinish = true
        AppManager.getInstance().remove(this)
    }

    override fun onResume() {
        super.onResume()

        if (AppConfig.DEBUG) {
            // Bugtags tracking runs only when AppConfig.DEBUG is set, while the MobclickAgent call
            // below always runs.
            Bugtags.onResume(this)
        }

        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()

        if (AppConfig.DEBUG) {
            Bugtags.onPause(this)
        }

        MobclickAgent.onPause(this)
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
    }

    protected fun toast(strId: Int) {
        if (mToast == null)
            // One Toast is created lazily and reused, so a new message replaces the visible text
            // instead of queuing another toast.
            mToast = Toast.makeText(this, "", Toast.LENGTH_LONG)
        mToast!!.setText(strId)
        mToast!!.show()
    }

    fun toast(str: String) {
        if (mToast == null)
            mToast = Toast.makeText(this, "", Toast.LENGTH_LONG)
        mToast!!.setText(str)
        mToast!!.show()
    }

    protected fun handleBack() {

        // Goes through onBackPressed, so any override of the back handling also applies here.
        onBackPressed()
    }

    /**
     * 在触摸事件中，添加指定的action记录
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (AppConfig.DEBUG) {
            Bugtags.onDispatchTouchEvent(this, ev)
        }
        return super.dispatchTouchEvent(ev)
    }
}

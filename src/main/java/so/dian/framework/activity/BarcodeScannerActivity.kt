/*
 * Shows a full-screen camera scanner and returns the first decoded barcode text to the caller as
 * an activity result. The scanner view is looked up in onCreate and stored before the UI controls
 * are set up, because the flashlight controls read its flash state. The camera is started in
 * onResume and after a permission reply, and stopped in onPause. A picked image can also be
 * decoded on a background task, which feeds the same handleResult path. Subclasses can fill the
 * right-hand title button through initRightButton.
 */
package so.dian.framework.activity

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextView

import com.google.zxing.Result

import me.dm7.barcodescanner.zxing.ZXingScannerView

import qiu.niorgai.StatusBarCompat

import so.dian.common.utils.ConvertUtils
import so.dian.common.utils.StausBarUtils
import so.dian.framework.PermissionManager
import so.dian.framework.R
import so.dian.framework.constant.BaseConstant
import so.dian.framework.utils.QRCodeUtil
import so.dian.framework.view.IconTextView

open class BarcodeScannerActivity : BaseActivity(), ZXingScannerView.ResultHandler {

    /**
     * Assigned once in onCreate; every later method dereferences it with !!, so none of them may
     * run before onCreate.
     */
    var mScannerView: ZXingScannerView? = null
        protected set

    private var mPermissionManager: PermissionManager? = null

    public override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Runs after BaseActivity.onCreate has applied light status-bar mode, so this call
        // switches it back off for the dark camera screen.
        StausBarUtils.StatusBarLightMode(this, false)
        StatusBarCompat.translucentStatusBar(this, true)
        setContentView(R.layout.activity_barcode_scanner)
        mScannerView = findViewById<ZXingScannerView>(R.id.scanner_view)
        mScannerView!!.setShouldScaleToFill(true)
        initComponent()
        mPermissionManager = PermissionManager(this)
        // Permission requests are issued here; the camera is started again in
        // onRequestPermissionsResult once the user answers.
        mPermissionManager!!.cameraPermission()
        mPermissionManager!!.readPhoneStatePermission()
        mPermissionManager!!.writeExternalStoragePermission()
        startScanAnimation()
    }

    private fun startScanAnimation() {
        // Builds a downward slide over 340dp, converted to pixels for the screen density, that
        // repeats without end and restarts from the top every 2500 ms.
        val tAnim = TranslateAnimation(0f, 0f, 0f, ConvertUtils.dip2px(this, 340f).toFloat())
        tAnim.duration = 2500
        tAnim.repeatCount = Animation.INFINITE
        tAnim.repeatMode = Animation.RESTART
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the reply to the manager and then restarts the camera, since starting it in
        // onResume may have failed before permission was granted.
        mPermissionManager!!.onRequestPermissionsResult(requestCode, permissions, grantResults)

        try {
            mScannerView!!.setResultHandler(this)
            mScannerView!!.startCamera()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    public override fun onResume() {
        super.onResume()
        try {
            mScannerView!!.setResultHandler(this)
            mScannerView!!.startCamera()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    public override fun onPause() {
        super.onPause()
        try {
            mScannerView!!.stopCamera()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Puts the decoded text under the "result" extra with RESULT_OK. The activity finishes even
     * when the result is null, in which case no result is set and the caller gets the default
     * cancelled result.
     */
    override fun handleResult(result: Result?) {
        if (result != null) {
            val returnIntent = Intent()
            returnIntent.putExtra("result", result.getText())
            setResult(Activity.RESULT_OK, returnIntent)
        }
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful return for REQUEST_CODE_PICK_PHOTO is handled. Only the first entry of
        // the "images" list is decoded; a null intent or bundle throws, and the catch prints the
        // trace.
        if (requestCode == BaseConstant.REQUEST_CODE_PICK_PHOTO && Activity.RESULT_OK == resultCode) {
            try {
                val bundle = data!!.getExtras()
                val images = bundle!!.getStringArrayList("images")
                if (images != null && images.size > 0) {
                    val imagePath = images[0]
                    QRCodeReadTask().execute(imagePath)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    private fun initComponent() {
        initRightButton(findViewById<TextView>(R.id.tv_right))

        findViewById<IconTextView>(R.id.backButton)!!.setOnClickListener { finish() }
        // Label and indicator start from the view's current flash state: alpha 1 when the flash is
        // on, 0 when it is off.
        findViewById<TextView>(R.id.tv_open)!!.setText(if (mScannerView!!.flash) "关闭手电" else "打开手电")
        findViewById<ImageView>(R.id.v_power_top)!!.setAlpha((if (mScannerView!!.flash) 1 else 0).toFloat())

        findViewById<IconTextView>(R.id.flashIcon)!!.setOnClickListener(View.OnClickListener {
            // Toggles the flash first, so the label and the 500 ms fade below both reflect the new
            // state.
            mScannerView!!.flash = !mScannerView!!.flash
            findViewById<TextView>(R.id.tv_open)!!.setText(if (mScannerView!!.flash) "关闭手电" else "打开手电")
            if (mScannerView!!.flash) {
                ViewCompat.animate(findViewById<ImageView>(R.id.v_power_top)).alpha(1f).setDuration(500).start()
            } else {
                ViewCompat.animate(findViewById<ImageView>(R.id.v_power_top)).alpha(0f).setDuration(500).start()
            }
        })
    }

    /**
     * Hook for subclasses to set up the right-hand title view; the default leaves it untouched.
     */
    open fun initRightButton(tv_right: TextView?) {

    }

    inner class QRCodeReadTask : AsyncTask<String, String, Result>() {

        /**
         * Decodes the image at the first path on a worker thread so file reading does not block
         * the UI.
         */
        override fun doInBackground(vararg params: String): Result? {
            val path = params[0]
            return QRCodeUtil.decodeFromFile(this@BarcodeScannerActivity, path)
        }

        /**
         * Runs on the main thread: a decoded result goes through handleResult and closes the
         * screen, while a failure only shows a toast and leaves the scanner open.
         */
        override fun onPostExecute(result: Result?) {
            if (result != null) {
                handleResult(result)
            } else {
                toast("无法识别该图片")
            }
        }
    }

    companion object {

        @JvmStatic
        val ROUTE_PATH = "scan_qr_code"
    }

}

/*
 * Manages one indeterminate ProgressDialog for a single Context, created lazily on the first show
 * and reused afterwards. Every showProgressDialog overload ends in the String version, which
 * updates the message and cancelable flag on the cached dialog before showing it.
 * hideProgressDialog only dismisses the dialog, so a later show reuses the same instance.
 */
package so.dian.common.utils

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface

class ProgressDlgUtils(private val mContext: Context) {
    /**
     * Stays null until the first show call and is never reset, so it survives hide calls.
     */
    private var progressDialog: ProgressDialog? = null

    @Synchronized
    fun showProgressDialog(strId: Int) {
        showProgressDialog(strId, true)
    }

    @Synchronized
    fun showProgressDialog(strId: Int, cancelable: Boolean) {
        val string = mContext.getString(strId)
        showProgressDialog(string, cancelable)
    }

    @Synchronized
    fun showProgressDialog(msg: String) {
        showProgressDialog(msg, true)
    }

    @Synchronized
    fun showProgressDialog(msg: String, cancelable: Boolean) {
        if (progressDialog == null) {
            progressDialog = this.getProgressDialog(mContext, msg)
        }
        // Both values are set on every call because the reused dialog otherwise keeps the flag and
        // text from the previous call.
        progressDialog!!.setCancelable(cancelable)
        progressDialog!!.setMessage(msg)
        var needShow = true
        // Showing is skipped over a finishing Activity; any other kind of Context always shows the
        // dialog.
        if (mContext is Activity) {
            needShow = !mContext.isFinishing
        }
        if (needShow) {
            progressDialog!!.show()
        }
    }

    fun setOnProgressDismissListener(listener: DialogInterface.OnCancelListener) {
        // Does nothing before the first show call, because the dialog has not been created yet.
        if (progressDialog != null) {
            progressDialog!!.setOnCancelListener(listener)
        }
    }

    @Synchronized
    fun hideProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
    }

    private fun getProgressDialog(context: Context): ProgressDialog {
        val progressDialog = ProgressDialog(context)
        progressDialog.isIndeterminate = true
        progressDialog.setCancelable(true)
        return progressDialog
    }

    private fun getProgressDialog(context: Context, msgId: Int): ProgressDialog {
        val string = context.getString(msgId)
        return getProgressDialog(context, string)
    }

    private fun getProgressDialog(context: Context, msg: String): ProgressDialog {
        val progressDialog = this.getProgressDialog(context)
        progressDialog.setMessage(msg)
        return progressDialog
    }

    private fun newProgressDialog(context: Context, titleId: Int): ProgressDialog {
        val result = ProgressDialog(context)
        result.setTitle(titleId)
        result.isIndeterminate = true
        result.setCancelable(false)
        return result
    }
}

package so.dian.framework.activity

import android.support.v7.app.AlertDialog

/**
 * Runs on the activity's handler once PingTask has its answer: hides the progress and shows the
 * result ("网络良好", ...).
 */
internal class PingResultRunnable(private val task: PingTask, private val result: String) : Runnable {

    override fun run() {
        task.progress.hideProgressDialog()
        AlertDialog.Builder(task.activity)
                .setTitle("网络测试")
                .setMessage(result)
                .setPositiveButton("确定", PingDialogClickListener)
                .show()
    }
}

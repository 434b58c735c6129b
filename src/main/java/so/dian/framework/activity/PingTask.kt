/*
 * Runs PingUtils.pingTest, then posts the result and this task together as a PingResultRunnable on
 * the activity's handler.
 */
package so.dian.framework.activity

import so.dian.common.utils.ProgressDlgUtils
import so.dian.framework.utils.PingUtils

internal class PingTask internal constructor(val activity: WebActivity, val progress: ProgressDlgUtils) : Runnable {

    override fun run() {
        val result = PingUtils.pingTest()
        activity.handler.post(PingResultRunnable(this, result))
    }
}

/*
 * Shows a date and time picker set up by the page and returns the chosen value through the bridge
 * callback. The callback is stored on webActivity.pickTime, and the picker's result goes to
 * whichever callback is stored when it fires. The timeEnabled and dateEnabled flags default to
 * true when absent. For a time-only picker, the preselected value is cut to hours and minutes, or
 * set to 07:00 when empty.
 */
package so.dian.framework.activity

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import so.dian.framework.utils.DateTimePickDialogUtils

internal class PickTimeHandler(private val webActivity: WebActivity): BridgeHandler {
    override fun handler(data: String, function: CallBackFunction) {
        webActivity.pickTime = function
        val json = JSON.parseObject(data)
        var timeEnabled = true
        var dateEnabled = true
        if (json.containsKey("timeEnabled")) {
            timeEnabled = json.getBoolean("timeEnabled")!!
        }
        if (json.containsKey("dateEnabled")) {
            dateEnabled = json.getBoolean("dateEnabled")!!
        }
        var selectedTime = ""
        if (json.containsKey("selectedTime")) {
            selectedTime = json.getString("selectedTime")
        }
        // Time-only picker: cut an "HH:mm:ss" value down to "HH:mm"
        if (timeEnabled && !dateEnabled && !TextUtils.isEmpty(selectedTime)) {
            val timeArr = selectedTime.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // For example, "08:30:15" splits into three parts and becomes "08:30", while "08:30"
            // has only two parts and stays as it is.
            if (timeArr.size == 3) {
                selectedTime = timeArr[0] + ":" + timeArr[1]
            }
        }
        // This check runs after the trim, so only a missing or empty value gets the 07:00 default.
        if (timeEnabled && !dateEnabled && TextUtils.isEmpty(selectedTime)) {
            selectedTime = "07:00"
        }
        // When both flags are false, the picker is still built with those flags and the value left
        // as it was.
        val dt = DateTimePickDialogUtils(webActivity.activity, selectedTime, timeEnabled, dateEnabled)
        dt.dateTimePicKDialog(object: DateTimePickDialogUtils.CallBack<String> {
            override fun callBack(ret: String?) {
                webActivity.pickTime!!.onCallBack(webActivity.genCallBack(ret))
            }
        })
    }
}

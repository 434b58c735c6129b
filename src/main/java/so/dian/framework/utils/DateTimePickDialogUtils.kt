/*
 * Shows an AlertDialog holding a DatePicker and a TimePicker, either of which can be hidden, and
 * reports the picked value as formatted text. dateTimePicKDialog inflates the layout and seeds
 * both pickers through init, which either parses the starting text with getCalendarByInintData or
 * fills it from the current time, then shows the dialog. Each picker change goes through
 * onDateChanged, which rebuilds calendar from the pickers and rewrites dateTime and the dialog
 * title, and the positive button hands dateTime to the CallBack. The two flags pick the format:
 * HH:mm, yyyy-MM-dd or yyyy-MM-dd HH:mm.
 */
package so.dian.framework.utils

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TimePicker

import java.text.SimpleDateFormat
import java.util.Calendar

import so.dian.framework.R

/**
 * The two flags select the mode, and initDateTime is the starting text in that mode's format; when
 * it is null or empty, init replaces it with the current time.
 */
class DateTimePickDialogUtils(private val activity: Activity, private var initDateTime: String?,
                              private val showTimePicker: Boolean, private val showDatePicker: Boolean
) : DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

    private var datePicker: DatePicker? = null
    private var timePicker: TimePicker? = null
    /**
     * Stays null until onDateChanged first runs, and seconds uses that to choose its source.
     */
    private var calendar: Calendar? = null
    /**
     * Holds the text passed to the callback; when both flags are false, onDateChanged has no
     * branch for it and leaves it unchanged.
     */
    private var dateTime: String? = null
    private var ad: AlertDialog? = null

    /**
     * Epoch seconds of the chosen moment, truncated by dividing milliseconds by 1000.
     */
    val seconds: Long
        get() = if (calendar == null) {
            // Before any change, initDateTime is parsed with the pattern below, and any failure,
            // including a null initDateTime reaching the !!, is caught and yields 0.
            try {
                val sdf = SimpleDateFormat("yyyy年MM月dd日 HH:mm")
                val date = sdf.parse(initDateTime!!)
                date!!.time / 1000
            } catch (e: Exception) {
                e.printStackTrace()
                0
            }

        } else {
            calendar!!.timeInMillis / 1000
        }

    /**
     * Both pickers are dereferenced with !!, so they must be non-null despite the nullable types.
     * Malformed initDateTime makes getCalendarByInintData throw NumberFormatException, which is
     * not caught here.
     */
    fun init(datePicker: DatePicker?, timePicker: TimePicker?) {
        var cal = Calendar.getInstance()
        if (initDateTime == null || "" == initDateTime) {
            // Kept in the form getCalendarByInintData reads for this mode, so a later open shows it.
            initDateTime = SimpleDateFormat(if (!showDatePicker && showTimePicker) "HH:mm"
                    else if (showDatePicker && !showTimePicker) "yyyy-MM-dd" else "yyyy-MM-dd HH:mm").format(cal.time)
        } else {
            cal = getCalendarByInintData(showTimePicker, showDatePicker, initDateTime!!)
        }
        // Calendar months are zero-based, as DatePicker.init expects, and this call also registers
        // the class as the date listener.
        datePicker!!.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), this)
        timePicker!!.currentHour = cal.get(Calendar.HOUR_OF_DAY)
        timePicker.currentMinute = cal.get(Calendar.MINUTE)
    }

    fun dateTimePicKDialog(callBack: CallBack<String>): AlertDialog? {
        val dateTimeLayout = activity.layoutInflater.inflate(R.layout.dialog_datepicker, null) as LinearLayout
        datePicker = dateTimeLayout.findViewById<View>(R.id.datepicker) as DatePicker
        timePicker = dateTimeLayout.findViewById<View>(R.id.timepicker) as TimePicker
        init(datePicker, timePicker)
        timePicker!!.setIs24HourView(true)
        timePicker!!.setOnTimeChangedListener(this)
        datePicker!!.visibility = if (showDatePicker) View.VISIBLE else View.GONE
        timePicker!!.visibility = if (showTimePicker) View.VISIBLE else View.GONE
        // The title starts as initDateTime and is rewritten by the onDateChanged call right after.
        ad = AlertDialog.Builder(activity)
                .setTitle(initDateTime)
                .setView(dateTimeLayout)
                .setPositiveButton("设置") { dialog, whichButton -> callBack.callBack(dateTime) }
                .setNegativeButton("取消") { dialog, whichButton -> }.show()
        // Fills dateTime and the title from the seeded pickers, so pressing the positive button
        // without touching anything still returns a value. It must run after ad is assigned,
        // because onDateChanged dereferences ad.
        onDateChanged(null, 0, 0, 0)
        return ad
    }

    override fun onTimeChanged(view: TimePicker, hourOfDay: Int, minute: Int) {
        // The arguments are ignored because onDateChanged reads every field straight from both
        // pickers.
        onDateChanged(null, 0, 0, 0)
    }

    override fun onDateChanged(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        calendar = Calendar.getInstance()
        // Hidden pickers still supply values: in time-only mode the date comes from the date
        // picker's seeded date. Seconds are zeroed, but milliseconds keep what
        // Calendar.getInstance gave.
        calendar!!.set(datePicker!!.year, datePicker!!.month, datePicker!!.dayOfMonth,
                timePicker!!.currentHour,
                timePicker!!.currentMinute, 0)
        if (showDatePicker && showTimePicker) {
            dateTime = SimpleDateFormat("yyyy-MM-dd HH:mm").format(calendar!!.time)
        } else if (!showDatePicker && showTimePicker) {
            dateTime = SimpleDateFormat("HH:mm").format(calendar!!.time)
        } else if (showDatePicker && !showTimePicker) {
            dateTime = SimpleDateFormat("yyyy-MM-dd").format(calendar!!.time)
        }
        ad!!.setTitle(dateTime)
    }

    /**
     * Splits on separators rather than using a formatter. In time-only mode HH:mm is applied to
     * today's date: "09:30" splits at the first colon into hour 9 and minute 30.
     */
    private fun getCalendarByInintData(showTimePicker: Boolean, showDatePicker: Boolean, initDateTime: String): Calendar {
        val calendar = Calendar.getInstance()

        if (!showDatePicker && showTimePicker) {
            val hourStr = spliteString(initDateTime, ":", "index", "front")
            val minuteStr = spliteString(initDateTime, ":", "index", "back")

            val hour: Int
            val minute: Int

            hour = Integer.parseInt(hourStr.trim { it <= ' ' })
            minute = Integer.parseInt(minuteStr.trim { it <= ' ' })
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                    hour, minute)
        } else if (showDatePicker && !showTimePicker) {
            // Splitting at the first dash gives the year, and the month-day rest is split again.
            // The month is reduced by 1 because Calendar months start at 0, so 03 becomes 2.
            val yearStr = spliteString(initDateTime, "-", "index", "front")
            val monthAndDayStr = spliteString(initDateTime, "-", "index", "back")
            val monthStr = spliteString(monthAndDayStr, "-", "index", "front")
            val dayStr = spliteString(monthAndDayStr, "-", "index", "back")

            val year: Int
            val month: Int
            val day: Int

            year = Integer.parseInt(yearStr.trim { it <= ' ' })
            month = Integer.parseInt(monthStr.trim { it <= ' ' }) - 1
            day = Integer.parseInt(dayStr.trim { it <= ' ' })
            // The five-argument set leaves SECOND and MILLISECOND at the current time's values.
            calendar.set(year, month, day, 0, 0)
        } else {
            // When both or neither picker is shown, text with a colon is read as a date, a space,
            // then a time. Text without a colon yields only a date with the time at midnight.
            if (initDateTime.indexOf(":") > -1) {
                val timeStr = spliteString(initDateTime, " ", "index", "back")
                val dateStr = spliteString(initDateTime, " ", "index", "front")
                val yearStr = spliteString(dateStr, "-", "index", "front")
                val monthAndDayStr = spliteString(dateStr, "-", "index", "back")
                val monthStr = spliteString(monthAndDayStr, "-", "index", "front")
                val  dayStr = spliteString(monthAndDayStr, "-", "index", "back")

                val hourStr = spliteString(timeStr, ":", "index", "front")
                val minuteStr = spliteString(timeStr, ":", "index", "back")

                val year: Int
                val month: Int
                val day: Int
                val hour: Int
                val minute: Int

                year = Integer.parseInt(yearStr.trim { it <= ' ' })
                month = Integer.parseInt(monthStr.trim { it <= ' ' }) - 1
                day = Integer.parseInt(dayStr.trim { it <= ' ' })
                hour = Integer.parseInt(hourStr.trim { it <= ' ' })
                minute = Integer.parseInt(minuteStr.trim { it <= ' ' })
                calendar.set(year, month, day, hour, minute)
            } else {
                val yearStr = spliteString(initDateTime, "-", "index", "front")
                val monthAndDayStr = spliteString(initDateTime, "-", "index", "back")
                val monthStr = spliteString(monthAndDayStr, "-", "index", "front")
                val dayStr = spliteString(monthAndDayStr, "-", "index", "back")

                val year: Int
                val month: Int
                val day: Int

                year = Integer.parseInt(yearStr.trim { it <= ' ' })
                month = Integer.parseInt(monthStr.trim { it <= ' ' }) - 1
                day = Integer.parseInt(dayStr.trim { it <= ' ' })
                calendar.set(year, month, day, 0, 0)
            }
        }
        return calendar
    }

    interface CallBack<T> {
        fun callBack(str: T?)
    }

    companion object {
        /**
         * Returns the part of srcStr before or after the first occurrence of pattern when
         * indexOrLast is "index" in any case, and after the last occurrence otherwise. It returns
         * an empty string when pattern is absent. "back" skips only one character past the match,
         * so ("12:05", ":", "index", "back") gives "05".
         */
        fun spliteString(srcStr: String, pattern: String, indexOrLast: String, frontOrBack: String): String {
            var result: String

            var loc = -1
            if (indexOrLast.equals("index", ignoreCase = true)) {
                loc = srcStr.indexOf(pattern)// 取得字符串第一次出现的位置
            } else {
                loc = srcStr.lastIndexOf(pattern)// 最后一个匹配的位置
            }
            if (frontOrBack.equals("front", ignoreCase = true)) {
                result = if (loc != -1) srcStr.substring(0, loc) else ""//截取字符串前面的
            } else {
                result = if (loc != -1) srcStr.substring(loc + 1, srcStr.length)//截取字符串后面的
                else
                    ""
            }
            return result
        }
    }
}

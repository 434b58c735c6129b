package so.dian.common.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DateUtils {
    companion object {

        /**
         * Formats the time in milliseconds with the pattern, e.g. "yyyy-MM-dd".
         */
        fun time2String(pattern: String, millis: Long): String {
            return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))
        }

        /**
         * Number of days in the month (1 to 12) of the year, e.g. 29 for February 2020.
         */
        fun getDaysByYearMonth(year: Int, month: Int): Int {
            val calendar = Calendar.getInstance()
            calendar.clear()
            calendar.set(year, month - 1, 1)
            return calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        }
    }
}

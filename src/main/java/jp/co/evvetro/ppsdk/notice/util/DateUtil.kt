/*
 * Date helpers for notices. One formats a date, or the current time when null, with a pattern in a
 * named time zone and the US locale. The other checks whether a notice time falls inside a daily
 * HH:mm window, including windows that wrap past midnight.
 */
package jp.co.evvetro.ppsdk.notice.util

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtil {

    fun formatDate(date: Date?, formatTemplate: String, timezone: String) : String {
        val receiveDate: Date = date ?: Date()
        val sdf: DateFormat = SimpleDateFormat(formatTemplate, Locale.US)
        // TimeZone.getTimeZone falls back to GMT for an unrecognised ID instead of failing.
        sdf.timeZone = TimeZone.getTimeZone(timezone)
        return sdf.format(receiveDate)
    }

    fun isInTimeWindow(noticeDate: Date, start_time: String?, end_time: String?): Boolean {
        // Only NumberFormatException is caught. A null bound, or a value with no colon, throws to
        // the caller instead of returning false.
        try {
            val noticeCalendar = Calendar.getInstance()
            noticeCalendar.time = noticeDate
            // Both bounds are placed on the notice's own calendar day in the default time zone.
            // The start gets second 0, and the end gets 59.999 seconds, so an end of 17:00 covers
            // up to 17:00:59.999.
            val startParts = start_time!!.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val startCalendar = Calendar.getInstance().apply {
                timeInMillis = noticeCalendar.timeInMillis
                set(Calendar.HOUR_OF_DAY, Integer.valueOf(startParts[0]))
                set(Calendar.MINUTE, Integer.valueOf(startParts[1]))
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val endParts = end_time!!.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val endCalendar = Calendar.getInstance().apply {
                timeInMillis = noticeCalendar.timeInMillis
                set(Calendar.HOUR_OF_DAY, Integer.valueOf(endParts[0]))
                set(Calendar.MINUTE, Integer.valueOf(endParts[1]))
                set(Calendar.SECOND, 59)
                set(Calendar.MILLISECOND, 999)
            }
            val inTime: Boolean = when {
                // Example: for 23:00-01:00, the start lies after the end on the same day. A notice
                // is then inside unless it falls strictly between 01:00:59.999 and 23:00, so 00:30
                // and 23:30 pass while 12:00 fails.
                startCalendar.after(endCalendar) -> { // 23:00-01:00, 21:30-06:00など時間帯をまたぐ場合
                    !(noticeCalendar.after(endCalendar) && noticeCalendar.before(startCalendar))
                }
                // Both comparisons are strict, so a notice exactly at the start instant, such as
                // 09:00:00.000, counts as outside.
                noticeCalendar.after(startCalendar) && noticeCalendar.before(endCalendar) // inTime
                -> {
                    true
                }
                else -> {
                    false
                }
            }
            return inTime
        } catch (e: NumberFormatException) {
            return false; // 例外発生時は配信時間帯外とみなす
        }
    }
}

/*
 * Turns a UTC timestamp string in the form yyyy/MM/dd HH:mm:ss.SSS into a Date, and returns null
 * for null or unparseable input.
 */
package jp.co.evvetro.ppsdk.geo.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object GeoDateUtil {
    /** UTC "yyyy/MM/dd HH:mm:ss.SSS" を Date に変換する（null・解析失敗時は null） */
    fun parseDate(date: String?): Date? {
        if (date == null) return null
        return try {
            // A new formatter is built on each call because SimpleDateFormat keeps mutable parse
            // state.
            val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            format.parse(date)
        } catch (e: Exception) {
            null
        }
    }
}

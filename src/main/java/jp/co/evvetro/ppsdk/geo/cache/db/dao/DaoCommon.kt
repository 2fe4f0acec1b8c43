/*
 * Builds the created-column timestamp. A new SimpleDateFormat is made on each call, so callers on
 * different threads never share formatter state.
 */
package jp.co.evvetro.ppsdk.geo.cache.db.dao

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * created 列に入れる現在時刻（UTC "yyyy/MM/dd HH:mm:ss.SSS"、文字列順が時刻順になる）
 */
object DaoCommon {
    fun now(): String {
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }
}

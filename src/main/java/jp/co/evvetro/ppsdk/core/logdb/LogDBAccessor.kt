/*
 * Stores logs in one SQLite table, log, which the helper creates at version 1. registerLog appends
 * a row stamped with the current UTC time. getLogList pages through rows in id order, and the
 * delete methods remove rows by id list or by age. created is a fixed-width text stamp, so
 * comparing it as a string orders rows by time.
 */
package jp.co.evvetro.ppsdk.core.logdb

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBEntity

/**
 * The log DB (SQLite): the logs waiting to be sent. created is UTC "yyyy-MM-dd HH:mm:ss".
 */
internal class LogDBAccessor(context: Context) : PP3CLogDBAccessorIF,
    SQLiteOpenHelper(context, "ppsdk3_log.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE log (id INTEGER PRIMARY KEY AUTOINCREMENT, log_type TEXT NOT NULL, log TEXT NOT NULL, is_real_time INTEGER NOT NULL, created TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    override fun registerLog(logType: String, log: String, isRealTimeEvents: Boolean): Long {
        val values = ContentValues()
        values.put("log_type", logType)
        values.put("log", log)
        values.put("is_real_time", if (isRealTimeEvents) 1 else 0)
        values.put("created", now())
        // insert returns the new row id, or -1 when the insert fails.
        return writableDatabase.insert("log", null, values)
    }

    /** Oldest first, at most the given count; only real-time (or only other) logs when asked, and only after naturalId when given. */
    override fun getLogList(isRealTimeEvents: Boolean?, naturalId: Long?, appSettingsMaxLogCount: Int): ArrayList<PP3CLogDBEntity> {
        val where = ArrayList<String>()
        val args = ArrayList<String>()
        // A filter is added only for a non-null argument. With both null, the query has no WHERE
        // clause and the empty argument array binds nothing.
        isRealTimeEvents?.let { where.add("is_real_time = ?"); args.add(if (it) "1" else "0") }
        naturalId?.let { where.add("id > ?"); args.add(it.toString()) }
        val list = ArrayList<PP3CLogDBEntity>()
        // Rows are sorted by id, and the limit is passed as text. For example, naturalId 40 with a
        // limit of 100 returns ids above 40 in ascending order, at most 100 rows.
        readableDatabase.query("log", null, where.joinToString(" AND ").ifEmpty { null }, args.toTypedArray(),
            null, null, "id", appSettingsMaxLogCount.toString()).use {
            while (it.moveToNext()) {
                // Columns are read by position in the CREATE TABLE order: id, log_type, log,
                // is_real_time, created.
                list.add(PP3CLogDBEntity(it.getLong(0), it.getString(1), it.getString(2), it.getInt(3) == 1, it.getString(4)))
            }
        }
        return list
    }

    override fun existLogType(logType: String) =
        DatabaseUtils.queryNumEntries(readableDatabase, "log", "log_type = ?", arrayOf(logType)) > 0

    override fun deleteLogListByIDList(sendLogIDs: ArrayList<Long>): Boolean {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // All deletes share one transaction, so an exception partway through rolls every one
            // of them back and propagates.
            for (id in sendLogIDs) db.delete("log", "id = ?", arrayOf(id.toString()))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return true
    }

    override fun deleteLogListBeforeTime(oldDateString: String): Boolean {
        // The comparison is textual, so oldDateString must use the same UTC yyyy-MM-dd HH:mm:ss
        // form to match time order.
        writableDatabase.delete("log", "created < ?", arrayOf(oldDateString))
        return true
    }

    override fun countLogData(): Int = DatabaseUtils.queryNumEntries(readableDatabase, "log").toInt()

    /**
     * A new formatter is built per call, so concurrent callers never share a SimpleDateFormat,
     * which isn't thread-safe.
     */
    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
}

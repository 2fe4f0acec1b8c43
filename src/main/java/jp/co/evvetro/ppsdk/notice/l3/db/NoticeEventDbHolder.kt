/*
 * Records and counts notice events such as imps in their own database file. It uses the same lock,
 * open, run and close path as the notice table, but with its own lock object.
 */
package jp.co.evvetro.ppsdk.notice.l3.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeEventDBEntity
import jp.co.evvetro.ppsdk.notice.l3.db.helper.NoticeEventDbHelperHolder

/**
 * notice_eventテーブルのアクセサー
 * Each call returns null when the database cannot be used.
 */
class NoticeEventDbHolder(val context: Context) {
    companion object {
        val lock = Any()
    }

    private fun <T> withDb(block: (SQLiteDatabase) -> T): T? = useNoticeDb(lock, { NoticeEventDbHelperHolder.getHelper(context) }, block)

    /**
     * Returns the new row id, or null when it was not stored.
     */
    fun registerNoticeEventData(entity: PP3NNoticeEventDBEntity): Long? = withDb { db ->
        val values = ContentValues().apply {
            put("notice_id", entity.noticeID)
            put("notice_action", entity.noticeAction)
            put("created", if (entity.created != 0L) entity.created else System.currentTimeMillis())
        }
        // insert returns -1 on failure, which becomes null so that a failed insert and an unusable
        // database look the same.
        db.insert("notice_event", null, values).takeIf { it != -1L }
    }

    /**
     * Counts the rows of one action since the given time, for one notice or, with null, for all.
     */
    fun countNoticeEventData(noticeId: Int?, action: String, since: Long): Int? = withDb { db ->
        val args = arrayListOf(action, since.toString())
        var sql = "SELECT COUNT(*) FROM notice_event WHERE notice_action = ? AND created >= ?"
        // With a null id every notice's rows count, which is the app check. For example, noticeId
        // 7 appends notice_id = ? with the args imp, since and 7.
        if (noticeId != null) {
            sql += " AND notice_id = ?"
            args.add(noticeId.toString())
        }
        // COUNT(*) yields one row, and the 0 covers a cursor with no first row.
        db.rawQuery(sql, args.toTypedArray()).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
    }

    /**
     * DISTINCT lists each notice id once, however many events it has.
     */
    fun getNoticeIdList(): ArrayList<Int>? = withDb { db ->
        db.rawQuery("SELECT DISTINCT notice_id FROM notice_event", null).use { c ->
            val ids = ArrayList<Int>()
            while (c.moveToNext()) ids.add(c.getInt(0))
            ids
        }
    }
}

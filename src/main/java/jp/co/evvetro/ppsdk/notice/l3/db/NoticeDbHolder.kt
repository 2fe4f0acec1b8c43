/*
 * Reads and writes the notice table, which stores each notice's data text, S3 path and update
 * time. Every call goes through useNoticeDb. Under a lock shared by all instances, useNoticeDb
 * opens a fresh helper, runs one block and closes the helper. Any exception becomes null.
 */
package jp.co.evvetro.ppsdk.notice.l3.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeDBEntity
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeS3FilePathEntity
import jp.co.evvetro.ppsdk.notice.l3.db.helper.NoticeDbHelperHolder

/**
 * noticeテーブルのアクセサー
 * Each call returns null (false for a delete) when the database cannot be used.
 */
class NoticeDbHolder(val context: Context) {
    companion object {
        /**
         * The lock lives in the companion so every NoticeDbHolder waits on the same monitor, and
         * opens and closes of the database file never interleave.
         */
        val lock = Any()
    }

    private fun <T> withDb(block: (SQLiteDatabase) -> T): T? = useNoticeDb(lock, { NoticeDbHelperHolder.getHelper(context) }, block)

    fun getNoticeDataByNoticeID(noticeId: Int): PP3NNoticeDBEntity? = withDb { db ->
        db.rawQuery(
            "SELECT notice_id, notice_data, notice_s3_file_path, last_update_time FROM notice WHERE notice_id = ?",
            arrayOf(noticeId.toString())
        ).use { c ->
            if (!c.moveToFirst()) null else PP3NNoticeDBEntity().apply {
                noticeID = c.getInt(0)
                noticeData = c.getString(1)
                noticeS3FilePath = c.getString(2)
                lastUpdateTime = c.getString(3)
            }
        }
    }

    /**
     * Paths after lastPath (all when null), in name order, at most limit rows.
     */
    fun getNoticeS3FilePathDataList(lastPath: String?, limit: Int): MutableList<PP3NNoticeS3FilePathEntity>? = withDb { db ->
        db.rawQuery(
            "SELECT notice_s3_file_path, last_update_time FROM notice WHERE notice_s3_file_path > ? " +
                "ORDER BY notice_s3_file_path LIMIT ?",
            arrayOf(lastPath ?: "", limit.toString())
        ).use { c ->
            val list = mutableListOf<PP3NNoticeS3FilePathEntity>()
            // Rows come ordered by path, so the last entry's path serves as lastPath for the next
            // page.
            while (c.moveToNext()) list.add(PP3NNoticeS3FilePathEntity(c.getString(0), c.getString(1)))
            list
        }
    }

    fun deleteNoticeDataByNoticeS3FilePath(path: String): Boolean =
        withDb { db -> db.delete("notice", "notice_s3_file_path = ?", arrayOf(path)) >= 0 } ?: false

    /**
     * Inserts or replaces the notice with the same id or path; returns the row id, -1 on failure.
     */
    fun registerNoticeData(entity: PP3NNoticeDBEntity): Long? = withDb { db ->
        val values = ContentValues().apply {
            put("notice_id", entity.noticeID)
            put("notice_data", entity.noticeData)
            put("notice_s3_file_path", entity.noticeS3FilePath)
            put("last_update_time", entity.lastUpdateTime)
        }
        // notice_id is the primary key and notice_s3_file_path is UNIQUE. A clash on either one
        // removes the old row before the new row is inserted.
        db.insertWithOnConflict("notice", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }
}

/**
 * Runs [block] on the database of the helper [helper] gives, under [lock], and closes the helper;
 * null when the database cannot be used.
 */
internal fun <T> useNoticeDb(lock: Any, helper: () -> SQLiteOpenHelper?, block: (SQLiteDatabase) -> T): T? = synchronized(lock) {
    // With no helper, the block never runs.
    val openHelper = helper() ?: return null
    try {
        block(openHelper.writableDatabase)
    } catch (e: Exception) {
        null
    } finally {
        // The helper is closed after every use, which is why both helper holders build a new
        // helper on each call.
        openHelper.close()
    }
}

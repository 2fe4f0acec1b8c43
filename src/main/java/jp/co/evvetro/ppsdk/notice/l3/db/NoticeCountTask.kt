/*
 * Counts the rows in the notice table while holding NoticeDbHolder.lock. It returns null when no
 * database helper is available, and otherwise returns an Int.
 */
package jp.co.evvetro.ppsdk.notice.l3.db

import android.database.Cursor
import jp.co.evvetro.ppsdk.notice.l3.db.helper.NoticeDbHelperHolder

/**
 * noticeテーブルのレコード件数を取得するタスク。
 */
internal class NoticeCountTask(private val dbHolder: NoticeDbHolder) : NoticeDbTask() {
    override fun execute(): Any? {

        // Holding the lock keeps other tasks that use the same lock from sharing the helper while
        // this query runs.
        synchronized(NoticeDbHolder.lock) {
            val helper = NoticeDbHelperHolder.getHelper(dbHolder.context)
            if (helper == null) {
                // ヘルパーが取得できない場合はQueryができない
                return null
            } else {
                try {
                    val db = helper.readableDatabase
                    val sql = StringBuilder()
                    sql.append("SELECT * FROM ").append("notice").append(";")
                    var cursor: Cursor? = null
                    val results: Int
                    try {
                        cursor = db.rawQuery(sql.toString(), null)
                        // The count is read only after moveToFirst succeeds, so an empty table
                        // yields 0.
                        results = if (cursor.moveToFirst()) cursor.count else 0
                    } finally {
                        cursor?.close()
                    }

                    return results
                } finally {
                    // The helper is closed after every attempt, including one where rawQuery
                    // throws. The exception still reaches the caller, and the cursor has already
                    // been closed.
                    helper.close()
                }
            }
        }
    }
}

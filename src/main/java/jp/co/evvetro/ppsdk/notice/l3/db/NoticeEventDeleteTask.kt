/*
 * Deletes the notice_event rows whose notice_id appears in the given list, while holding
 * NoticeEventDbHolder.lock. The list is turned into one DELETE statement, which is compiled and
 * executed. It returns false when no helper is available and true after the statement has run.
 */
package jp.co.evvetro.ppsdk.notice.l3.db

import android.database.sqlite.SQLiteStatement
import jp.co.evvetro.ppsdk.notice.l3.db.helper.NoticeEventDbHelperHolder

/**
 * 指定された通知IDの通知イベントDBレコードを削除するタスク。
 */
internal class NoticeEventDeleteTask(
        private val dbHolder: NoticeEventDbHolder,
        private val noticeIds: ArrayList<Int>
) : NoticeDbTask() {
    override fun execute(): Any? {

        synchronized(NoticeEventDbHolder.lock) {
            val helper = NoticeEventDbHelperHolder.getHelper(dbHolder.context)
            if (helper == null) {
                // ヘルパーが取得できない場合はExecSQLができない
                return false
            } else {
                try {
                    val db = helper.writableDatabase
                    val deleteIds = StringBuilder()
                    val sql = StringBuilder()
                    sql.append("DELETE FROM ").append("notice_event")
                    sql.append(" WHERE notice_id IN(")
                    // The IDs are joined with ", " separators, so [3, 7] produces "DELETE FROM
                    // notice_event WHERE notice_id IN(3, 7);". The values are written into the SQL
                    // text directly, not bound as parameters.
                    for (noticeId in noticeIds) {
                        if (deleteIds.isNotEmpty()) {
                            deleteIds.append(", ")
                        }
                        deleteIds.append(noticeId)
                    }
                    sql.append(deleteIds).append(");")

                    var statement: SQLiteStatement? = null
                    try {
                        statement = db.compileStatement(sql.toString())
                        // The statement and then the helper are closed in nested finally blocks. A
                        // failure while compiling or executing is thrown on to the caller rather
                        // than being turned into false.
                        statement?.execute()
                    } finally {
                        statement?.close()
                    }
                } finally {
                    helper.close()
                }
            }
        }

        // true is reached only when the whole delete finishes without an exception.
        return true
    }
}

/*
 * Creates a new helper for the notice event file. Its table holds an autoincrement row id plus the
 * notice id, the action and the creation time in ms.
 */
package jp.co.evvetro.ppsdk.notice.l3.db.helper

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper

/**
 * notice_eventテーブルのDBヘルパー
 * Callers close the helper after each use, so every call hands out a new one.
 */
object NoticeEventDbHelperHolder {
    fun getHelper(context: Context): SQLiteOpenHelper? = NoticeDbHelper(
        context, "ppsdk3_notice_event.db",
        "CREATE TABLE notice_event (_id INTEGER PRIMARY KEY AUTOINCREMENT, notice_id INTEGER NOT NULL, " +
            "notice_action TEXT NOT NULL, created INTEGER NOT NULL)"
    )
}

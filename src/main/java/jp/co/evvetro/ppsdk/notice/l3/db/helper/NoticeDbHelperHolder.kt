/*
 * Creates the SQLite helper for the notice database file, and defines the one-table helper that
 * both notice databases share.
 */
package jp.co.evvetro.ppsdk.notice.l3.db.helper

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * noticeテーブルのDBヘルパー
 * Callers close the helper after each use, so every call hands out a new one.
 */
object NoticeDbHelperHolder {
    fun getHelper(context: Context): SQLiteOpenHelper? = NoticeDbHelper(
        context, "ppsdk3_notice.db",
        "CREATE TABLE notice (notice_id INTEGER PRIMARY KEY, notice_data TEXT NOT NULL, " +
            "notice_s3_file_path TEXT NOT NULL UNIQUE, last_update_time TEXT NOT NULL)"
    )
}

/**
 * 1テーブルのDBを作成するヘルパー
 */
internal class NoticeDbHelper(context: Context, name: String, private val createSql: String) :
    SQLiteOpenHelper(context.applicationContext, name, null, 1) {
    /**
     * onCreate runs only when the file is first created. The version stays 1, so a changed
     * createSql applies only to a newly created file.
     */
    override fun onCreate(db: SQLiteDatabase) = db.execSQL(createSql)
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}

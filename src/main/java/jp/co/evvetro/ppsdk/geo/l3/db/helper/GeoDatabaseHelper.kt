/*
 * Defines the seven-table geo cache schema at database version 1 and hands out one helper per
 * process. The tables have no foreign keys or indexes, and the links between areas, tags, notices
 * and S3 files are plain ID columns.
 */
package jp.co.evvetro.ppsdk.geo.l3.db.helper

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * ジオデータキャッシュDB（7テーブル）。各タスクは使用後に close() し、次の利用時に開き直す。
 */
class GeoDatabaseHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, "ppsdk3_geo.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // _id is AUTOINCREMENT, so IDs of deleted rows are not reused.
        db.execSQL("CREATE TABLE geo_s3file_path (_id INTEGER PRIMARY KEY AUTOINCREMENT, created TEXT, geo_s3_file_path TEXT, last_update_time TEXT, geo_mesh TEXT, update_flag INTEGER)")
        db.execSQL("CREATE TABLE geo_data (created TEXT, geo_id INTEGER, geo_data TEXT)")
        db.execSQL("CREATE TABLE geo_data_and_s3file (_id INTEGER PRIMARY KEY AUTOINCREMENT, created TEXT, geo_s3_file_path_id INTEGER, geo_id INTEGER)")
        db.execSQL("CREATE TABLE geo_tag_data (created TEXT, geo_tag_id INTEGER, geo_tag_name TEXT)")
        db.execSQL("CREATE TABLE geo_tag_data_and_geo_data (created TEXT, geo_tag_id INTEGER, geo_id INTEGER)")
        db.execSQL("CREATE TABLE geo_tag_data_and_notice_data (created TEXT, geo_tag_id INTEGER, notice_id INTEGER, event TEXT, inside_push_id INTEGER)")
        // The time columns are TEXT, so any comparison on them is a string comparison.
        db.execSQL("CREATE TABLE geo_state (created TEXT, geo_id INTEGER, geo_state TEXT, geo_at_time TEXT, geo_left_time TEXT, geo_inside_time TEXT, geo_regist_time TEXT, geo_remove_time TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        private var helper: GeoDatabaseHelper? = null

        @Synchronized
        fun getInstance(context: Context): SQLiteOpenHelper? {
            // Created lazily under synchronization, from the application context, so the helper
            // holds that context rather than the caller's.
            return helper ?: GeoDatabaseHelper(context.applicationContext).also { helper = it }
        }
    }
}

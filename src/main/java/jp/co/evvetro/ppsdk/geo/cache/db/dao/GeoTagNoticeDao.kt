/*
 * Reads the links between tags and notices in two ways: by tag alone, or by tag, notice and an
 * optional inside push ID. Both queries share one reader that turns cursor rows into entities and
 * closes the cursor.
 */
package jp.co.evvetro.ppsdk.geo.cache.db.dao

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoTagDataAndNoticeDataDBEntity

/**
 * geo_tag_data_and_notice_data DAO
 */
class GeoTagNoticeDao(private val db: SQLiteDatabase) : BaseDao(db, "geo_tag_data_and_notice_data") {

    /** insidePushId が null のときはタグと通知だけで照合する */
    fun find(geoTagId: Int, noticeId: Int, insidePushId: Int?): ArrayList<PP3GGeoTagDataAndNoticeDataDBEntity>? {
        val query = StringBuilder(getSelectQuery()).append(" WHERE geo_tag_id = ? AND notice_id = ?")
        val args = arrayListOf(geoTagId.toString(), noticeId.toString())
        // Example: find(3, 9, null) binds ["3", "9"] and matches rows with any inside_push_id,
        // including NULL. find(3, 9, 12) binds ["3", "9", "12"].
        insidePushId?.let { query.append(" AND inside_push_id = ?"); args.add(it.toString()) }
        return read(db.rawQuery(query.append(";").toString(), args.toTypedArray()))
    }

    fun selectByGeoTagId(geoTagId: Int): ArrayList<PP3GGeoTagDataAndNoticeDataDBEntity>? =
        read(db.rawQuery(getSelectQuery() + " WHERE geo_tag_id = ?;", arrayOf(geoTagId.toString())))

    private fun read(cursor: Cursor): ArrayList<PP3GGeoTagDataAndNoticeDataDBEntity> {
        val list = ArrayList<PP3GGeoTagDataAndNoticeDataDBEntity>()
        // The cursor is closed here through use, so callers hand it over and must not touch it
        // afterwards.
        cursor.use {
            while (it.moveToNext()) {
                list.add(PP3GGeoTagDataAndNoticeDataDBEntity().apply {
                    created = it.getString(it.getColumnIndex("created"))
                    geoTagID = it.getInt(it.getColumnIndex("geo_tag_id"))
                    noticeID = it.getInt(it.getColumnIndex("notice_id"))
                    event = it.getString(it.getColumnIndex("event"))
                    val idx = it.getColumnIndex("inside_push_id")
                    // isNull keeps a SQL NULL as Kotlin null, instead of letting getInt read it as
                    // a number.
                    insidePushID = if (it.isNull(idx)) null else it.getInt(idx)
                })
            }
        }
        return list
    }
}

/*
 * Looks up one tag's name and creation time in geo_tag_data by tag ID, and returns null when no
 * row exists.
 */
package jp.co.evvetro.ppsdk.geo.cache.db.dao

import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoTagDataDBEntity

/**
 * geo_tag_data DAO
 */
class GeoTagDataDao(private val db: SQLiteDatabase) : BaseDao(db, "geo_tag_data") {

    fun findById(geoTagId: Int): PP3GGeoTagDataDBEntity? {
        db.rawQuery(getSelectQuery() + " WHERE geo_tag_id = ?;", arrayOf(geoTagId.toString())).use {
            // Only the first matching row is read, so any other rows with the same tag ID are
            // ignored.
            if (!it.moveToFirst()) return null
            return PP3GGeoTagDataDBEntity().apply {
                created = it.getString(it.getColumnIndex("created"))
                geoTagID = it.getInt(it.getColumnIndex("geo_tag_id"))
                geoTagName = it.getString(it.getColumnIndex("geo_tag_name"))
            }
        }
    }
}

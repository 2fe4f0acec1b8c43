/*
 * Reads the rows that link tag IDs to geo area IDs, filtered by area and optionally by tag, and
 * turns them into entity objects.
 */
package jp.co.evvetro.ppsdk.geo.cache.db.dao

import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoTagDataAndGeoDataDBEntity

/**
 * geo_tag_data_and_geo_data DAO
 */
class GeoTagDataAndGeoDataDao(private val db: SQLiteDatabase) : BaseDao(db, "geo_tag_data_and_geo_data") {

    /** geo_id（と指定があれば geo_tag_id）で検索 */
    fun find(geoId: Int, geoTagId: Int?): ArrayList<PP3GGeoTagDataAndGeoDataDBEntity>? {
        val query = StringBuilder(getSelectQuery()).append(" WHERE geo_id = ?")
        val args = arrayListOf(geoId.toString())
        // Example: find(5, null) queries "WHERE geo_id = ?" with ["5"], while find(5, 7) adds "AND
        // geo_tag_id = ?" and binds ["5", "7"].
        geoTagId?.let { query.append(" AND geo_tag_id = ?"); args.add(it.toString()) }
        val list = ArrayList<PP3GGeoTagDataAndGeoDataDBEntity>()
        db.rawQuery(query.append(";").toString(), args.toTypedArray()).use {
            while (it.moveToNext()) {
                list.add(PP3GGeoTagDataAndGeoDataDBEntity().apply {
                    created = it.getString(it.getColumnIndex("created"))
                    geoTagID = it.getInt(it.getColumnIndex("geo_tag_id"))
                    geoID = it.getInt(it.getColumnIndex("geo_id"))
                })
            }
        }
        // An empty list, not null, comes back when nothing matches, and use closes the cursor even
        // if a read throws.
        return list
    }
}

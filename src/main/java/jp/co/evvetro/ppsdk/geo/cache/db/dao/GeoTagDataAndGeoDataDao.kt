package jp.co.evvetro.ppsdk.geo.cache.db.dao

import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoTagDataAndGeoDataDBEntity

/**
 * geo_tag_data_and_geo_data DAO
 */
class GeoTagDataAndGeoDataDao(db: SQLiteDatabase) : BaseDao(db, "geo_tag_data_and_geo_data") {

    /** geo_id（と指定があれば geo_tag_id）で検索 */
    fun find(geoId: Int, geoTagId: Int?): ArrayList<PP3GGeoTagDataAndGeoDataDBEntity>? {
        val query = StringBuilder(getSelectQuery()).append(" WHERE geo_id = ").append(geoId)
        geoTagId?.let { query.append(" AND geo_tag_id = ").append(it) }
        val list = ArrayList<PP3GGeoTagDataAndGeoDataDBEntity>()
        queryRaw(query.append(";").toString()).use {
            while (it.moveToNext()) {
                list.add(PP3GGeoTagDataAndGeoDataDBEntity().apply {
                    created = it.getString(it.getColumnIndex("created"))
                    geoTagID = it.getInt(it.getColumnIndex("geo_tag_id"))
                    geoID = it.getInt(it.getColumnIndex("geo_id"))
                })
            }
        }
        return list
    }

    fun selectByGeoId(geoId: Int, geoTagId: Int?): ArrayList<PP3GGeoTagDataAndGeoDataDBEntity>? = find(geoId, geoTagId)
}

/*
 * Reads geo_data rows into PP3GGeoDataDBEntity lists through four queries: oldest by created, by a
 * set of geo_id values, by mesh codes joined through geo_data_and_s3file and geo_s3file_path, and
 * by inside push id joined through the two geo_tag link tables. Each method builds raw SQL text
 * and runs it through queryRaw. It copies the created, geo_id and geo_data columns of every row
 * into a new entity and closes the cursor in a finally block. When nothing matches, moveToFirst
 * fails and the method returns an empty list.
 */
package jp.co.evvetro.ppsdk.geo.cache.db.dao

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDataDBEntity

class GeoDataDao(db: SQLiteDatabase) : BaseDao(db, "geo_data") {
    /**
     * create_time順でgeoデータ取得(古い順)
     * @param limit
     * @return ArrayList<PP3GGeoDataDBEntity>
     */
    fun getOldestGeoData(limit: Int): ArrayList<PP3GGeoDataDBEntity>? {
        // Sorts oldest first by the created text, so limit 3 ends the SQL with "ORDER BY created
        // ASC LIMIT 3;". Because updateRecord also rewrites created, this order follows each row's
        // latest write.
        val sql = StringBuilder()
            .append(getSelectQuery())
            .append(" ORDER BY created ASC ")
            .append(" LIMIT ").append(limit).append(";")

        var geoDataItems = ArrayList<PP3GGeoDataDBEntity>()
        val cursor = queryRaw(sql.toString())
        try {
            cursor?.let {
                // moveToFirst puts the cursor on row 0. The loop then reads count rows, calling
                // moveToNext after each so that the next pass reads the following row.
                if (it.moveToFirst() == true) {
                    val count = it.count
                    if (count == 0) {
                        return null
                    }
                    for (i in 0 until count) {
                        val entity = PP3GGeoDataDBEntity()
                        // getColumnIndex looks up columns by name, so this mapping holds whatever
                        // column order SELECT * or GD.* returns.
                        entity.created = it.getString(it.getColumnIndex("created"))
                        entity.geoID = it.getInt(it.getColumnIndex("geo_id"))
                        val geoData = it.getString(it.getColumnIndex("geo_data"))
                        entity.geoData = geoData
                        geoDataItems.add(entity)
                        it.moveToNext()
                    }
                }
            }
        } finally {
            //クローズ
            cursor?.let {
                cursor.close()
            }
        }
        return geoDataItems
    }

    /**
     * geoID list検索
     * @param geoIDList
     * @return ArrayList<PP3GGeoDataDBEntity>
     */
    fun findByGeoIds(geoIDList: ArrayList<Int>): ArrayList<PP3GGeoDataDBEntity>? {
        var query =  getSelectQuery()
        val selection = StringBuilder()
        query += " WHERE geo_id IN("
        // Joins the ids with ", ", so [3, 7] yields "WHERE geo_id IN(3, 7);". The ints are
        // appended as digits with no quoting.
        for (geoId in geoIDList) {
            if (selection.isNotEmpty()) {
                selection.append(", ")
            }
            selection.append(geoId)
        }
        query += selection.toString() + ");"

        var geoDataItems = ArrayList<PP3GGeoDataDBEntity>()
        val cursor = queryRaw(query.toString())
        try {
            cursor?.let {
                if (it.moveToFirst() == true) {
                    val count = it.count
                    if (count == 0) {
                        return null
                    }
                    for (i in 0 until count) {
                        val entity = PP3GGeoDataDBEntity()
                        entity.created = it.getString(it.getColumnIndex("created"))
                        entity.geoID = it.getInt(it.getColumnIndex("geo_id"))
                        val geoData = it.getString(it.getColumnIndex("geo_data"))
                        entity.geoData = geoData
                        geoDataItems.add(entity)
                        it.moveToNext()
                    }
                }
            }
        } finally {
            //クローズ
            cursor?.let {
                cursor.close()
            }
        }
        return geoDataItems
    }

    /**
     * meshList検索
     * @param meshList, geoIdAfter, limit
     * @return ArrayList<PP3GGeoDataDBEntity>
     */
    fun findByMeshList(meshList: ArrayList<String>, geoIdAfter: Int?, limit: Int?): ArrayList<PP3GGeoDataDBEntity>? {
        // Keeps a geo_data row when some geo_data_and_s3file link points at a geo_s3file_path row
        // whose geo_mesh is in meshList. EXISTS yields each geo_data row once, even when several
        // paths match it.
        val queryList = StringBuilder()
            .append("SELECT GD.* FROM geo_data AS GD WHERE EXISTS (  SELECT *  FROM geo_data_and_s3file WHERE GD.geo_id = geo_data_and_s3file.geo_id")
            .append(" AND EXISTS (  SELECT *  FROM geo_s3file_path AS GP WHERE GP._id = geo_data_and_s3file.geo_s3_file_path_id AND")
            .append(" GP.geo_mesh IN(")
        val selection = StringBuilder()
        for (mesh in meshList) {
            if (selection.isNotEmpty()) {
                selection.append(", ")
            }
            // sqlEscapeString wraps each mesh in single quotes and doubles any quote inside it, so
            // mesh values compare as SQL text literals.
            selection.append(DatabaseUtils.sqlEscapeString(mesh))
        }
        queryList.append(selection).append(")))")
        // This condition is added to the outer WHERE. With the ascending geo_id order and the
        // limit, it pages through results: geoIdAfter 10 with limit 50 returns up to 50 rows whose
        // geo_id is 11 or more.
        geoIdAfter?.let {
            queryList.append(" AND GD.geo_id > ").append(geoIdAfter)
        }
        queryList.append(" ORDER BY  GD.geo_id ASC ")
        limit?.let {
            queryList.append(" LIMIT ").append(limit)
        }
        queryList.append(";")

        var geoDataItems = ArrayList<PP3GGeoDataDBEntity>()
        val cursor = queryRaw(queryList.toString())
        try {
            cursor?.let {
                if (it.moveToFirst() == true) {
                    val count = it.count
                    if (count == 0) {
                        return null
                    }
                    for (i in 0 until count) {
                        val entity = PP3GGeoDataDBEntity()
                        entity.created = it.getString(it.getColumnIndex("created"))
                        entity.geoID = it.getInt(it.getColumnIndex("geo_id"))
                        val geoData = it.getString(it.getColumnIndex("geo_data"))
                        entity.geoData = geoData
                        geoDataItems.add(entity)
                        it.moveToNext()
                    }
                }
            }
        } finally {
            //クローズ
            cursor?.let {
                cursor.close()
            }
        }
        return geoDataItems
    }

    /**
     * insidePushIdからgeoデータ検索
     * @param insidePushId
     * @return ArrayList<PP3GGeoDataDBEntity>
     */
    fun findByInsidePushId(insidePushId: Int): ArrayList<PP3GGeoDataDBEntity>? {
        // Goes from each geo_data row through geo_tag_data_and_geo_data to its tags. It keeps the
        // row when any of those tags has a geo_tag_data_and_notice_data row with this
        // inside_push_id.
        val query = StringBuilder()
            .append("SELECT GD.* FROM geo_data AS GD WHERE EXISTS (  SELECT *  FROM geo_tag_data_and_geo_data")
            .append(" WHERE GD.geo_id = geo_tag_data_and_geo_data.geo_id AND")
            .append(" EXISTS (  SELECT *  FROM geo_tag_data_and_notice_data AS TN")
            .append(" WHERE geo_tag_data_and_geo_data.geo_tag_id = TN.geo_tag_id")
            .append(" AND TN.inside_push_id = ").append(insidePushId).append("));")

        var geoDataItems = ArrayList<PP3GGeoDataDBEntity>()
        val cursor = queryRaw(query.toString())
        try {
            cursor?.let {
                if (it.moveToFirst() == true) {
                    val count = it.count
                    if (count == 0) {
                        return null
                    }
                    for (i in 0 until count) {
                        val entity = PP3GGeoDataDBEntity()
                        entity.created = it.getString(it.getColumnIndex("created"))
                        entity.geoID = it.getInt(it.getColumnIndex("geo_id"))
                        val geoData = it.getString(it.getColumnIndex("geo_data"))
                        entity.geoData = geoData
                        geoDataItems.add(entity)
                        it.moveToNext()
                    }
                }
            }
        } finally {
            //クローズ
            cursor?.let {
                cursor.close()
            }
        }
        return geoDataItems
    }

}

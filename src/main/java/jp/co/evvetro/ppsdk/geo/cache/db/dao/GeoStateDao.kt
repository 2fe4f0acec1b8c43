/*
 * Reads and writes rows of the geo_state table, which holds per-geo state and timing strings keyed
 * by geo_id, on top of BaseDao. Queries are built as SQL text, either from BaseDao's base select
 * or by hand, and run through queryRaw. Each cursor row is copied column by column into a
 * PP3GGeoStateDBEntity, and use closes the cursor when the block ends. Insert and update both
 * stamp created with the current UTC time in one fixed format, and selectOldest orders by that
 * column, so the format must stay sortable as text. selectByTagId also reads geo_data and the tag
 * link table.
 */
package jp.co.evvetro.ppsdk.geo.cache.db.dao

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateDBEntity

/**
 * ジオのDB情報をつかさどるClass
 *
 *@param db SQLiteDatabase
 */
class GeoStateDao constructor(db: SQLiteDatabase) :
    BaseDao(db, TABLE_NAME) {

    /**
     * ジオ状態と滞留情報をDBから取得する
     *
     * @param geoIDList 取得対象のジオIDをリストで指定
     * @return ジオ状態と滞留情報のリスト
     */
    fun selectByGeoIds(geoIDList: ArrayList<Int>): ArrayList<PP3GGeoStateDBEntity>? {
        // Starts from BaseDao's select for geo_state and narrows it to the given IDs. The IDs are
        // Ints, so they are appended unquoted; for example [3, 7, 12] gives WHERE geo_id IN(3, 7,
        // 12);.
        val query = StringBuilder(super.getSelectQuery())
        val tmpSb: StringBuilder = StringBuilder()
        query.append(" WHERE geo_id")
            .append(" IN(")
        // tmpSb being non-empty means a value is already written, so a comma goes only between IDs
        // and never before the first one.
        geoIDList.forEach {
            if (tmpSb.isNotEmpty()) {
                tmpSb.append(", ")
            }
            tmpSb.append(it)
        }
        query.append(tmpSb)
            .append(");")

        val dataList = ArrayList<PP3GGeoStateDBEntity>()
        // use closes the cursor when the block exits, including on the early return. If no row
        // matches, moveToFirst fails and the caller gets an empty list, not null.
        super.queryRaw(query.toString()).use {
            if (it.moveToFirst()) {
                val resultCount = it.count
                if (resultCount == 0) {
                    // results is empty
                    return null
                }

                var tmpObj: PP3GGeoStateDBEntity
                // Walks exactly count rows and advances after each copy. Columns are looked up by
                // name on every row, so the order of columns in the select does not matter.
                for (cnt in 0 until resultCount) {
                    tmpObj = PP3GGeoStateDBEntity()

                    tmpObj.created = it.getString(it.getColumnIndex(COL_CREATED))
                    tmpObj.geoID = it.getInt(it.getColumnIndex(COL_GEO_ID))
                    tmpObj.geoState = it.getString(it.getColumnIndex(COL_GEO_STATE))
                    tmpObj.geoAtTime = it.getString(it.getColumnIndex(COL_GEO_AT_TIME))
                    tmpObj.geoLeftTime = it.getString(it.getColumnIndex(COL_GEO_LEFT_TIME))
                    tmpObj.geoInsideTime =
                        it.getString(it.getColumnIndex(COL_GEO_INSIDE_TIME))
                    tmpObj.geoRegistTime =
                        it.getString(it.getColumnIndex(COL_GEO_REGIST_TIME))
                    tmpObj.geoRemoveTime =
                        it.getString(it.getColumnIndex(COL_GEO_REMOVE_TIME))

                    dataList.add(tmpObj)
                    it.moveToNext()
                }
            }
        }
        return dataList
    }

    /**
     * ジオ状態と滞留情報をDBに登録する
     *
     * @param geoStateData 登録対象の情報
     * @return ジオID（登録失敗時はnull）
     */
    fun insertGeoState(geoStateData: PP3GGeoStateDBEntity): Int? {
        val cv = ContentValues()
        // Fixed-width, zero-padded fields in UTC make the text order of created match time order,
        // which the ORDER BY created in selectOldest depends on. A new formatter is built on each
        // call.
        val fmt = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")

        // created always holds the time of the insert call and never a value taken from
        // geoStateData.
        cv.put(COL_CREATED, fmt.format(Date()))
        cv.put(COL_GEO_ID, geoStateData.geoID)
        cv.put(COL_GEO_STATE, geoStateData.geoState)

        cv.put(COL_GEO_AT_TIME, geoStateData.geoAtTime)
        cv.put(COL_GEO_LEFT_TIME, geoStateData.geoLeftTime)
        cv.put(COL_GEO_INSIDE_TIME, geoStateData.geoInsideTime)
        cv.put(COL_GEO_REGIST_TIME, geoStateData.geoRegistTime)
        cv.put(COL_GEO_REMOVE_TIME, geoStateData.geoRemoveTime)

        // Any result of 0 or more counts as success and returns the entity's own geoID; -1 or
        // below returns null.
        val ret = super.insertRecord(cv)
        return if (-1 < ret) {
            geoStateData.geoID
        } else {
            null
        }
    }

    /**
     * ジオ状態と滞留情報をDBで更新する
     *
     * @param geoStateData ジオ状態と滞留情報
     * @return ジオID（更新失敗時はnull）
     */
    fun updateGeoState(geoStateData: PP3GGeoStateDBEntity): Int? {
        val cv = ContentValues()
        val fmt = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        // The update also rewrites created with the current time, so an updated row sorts as the
        // newest in selectOldest.
        cv.put(COL_CREATED, fmt.format(Date()))
        cv.put(COL_GEO_ID, geoStateData.geoID)
        cv.put(COL_GEO_STATE, geoStateData.geoState)

        cv.put(COL_GEO_AT_TIME, geoStateData.geoAtTime)
        cv.put(COL_GEO_LEFT_TIME, geoStateData.geoLeftTime)
        cv.put(COL_GEO_INSIDE_TIME, geoStateData.geoInsideTime)
        cv.put(COL_GEO_REGIST_TIME, geoStateData.geoRegistTime)
        cv.put(COL_GEO_REMOVE_TIME, geoStateData.geoRemoveTime)

        // Rows are matched by geo_id through a bound argument. geo_id is also written into cv with
        // the same value, so the key does not change. As with insert, a result of 0 or more
        // returns geoID.
        val ret = super.updateRecord(
            cv,
            "$COL_GEO_ID = ?",
            arrayOf(geoStateData.geoID.toString())
        )
        return if (-1 < ret) {
            geoStateData.geoID
        } else {
            null
        }
    }

    /**
     * 指定したジオタグに紐づくジオのジオ状態と滞留情報をDBから取得する
     *
     * @param geoTagId ジオタグID
     * @return ジオ状態と滞留情報のリスト
     */
    fun selectByTagId(geoTagId: Int): ArrayList<PP3GGeoStateDBEntity>? {
        // The query starts from geo_data rather than geo_state. Because of the LEFT JOIN, geos
        // with no state row still appear, with null state and time columns. created and geo_id are
        // taken from geo_data, not from geo_state. The tag ID is an Int, so it is appended
        // directly.
        val query = StringBuilder()
        /*
            ジオと状態テーブルを結合
            ジオと状態テーブルにあって、タグテーブルにも存在するもの
         */
        query.append("SELECT GD.$COL_CREATED, GD.$COL_GEO_ID, GS.$COL_GEO_STATE, GS.$COL_GEO_AT_TIME, GS.$COL_GEO_LEFT_TIME, GS.$COL_GEO_INSIDE_TIME, GS.$COL_GEO_REGIST_TIME, GS.$COL_GEO_REMOVE_TIME")
            .append(" FROM $TABLE_GEO_DATA AS GD")
            .append(" LEFT JOIN $TABLE_NAME AS GS")
            .append(" ON GD.$COL_GEO_ID = GS.$COL_GEO_ID")
            .append(" WHERE EXISTS (")
            .append("  SELECT * ")
            .append(" FROM $TABLE_GDT_AND_GD_NAME AS TG")
            .append(" WHERE GD.$COL_GEO_ID = TG.$COL_TDG_GEO_ID")
            .append(" AND TG.$COL_TDG_GEO_TAG_ID = ")
            .append(geoTagId)
            .append(");")

        val dataList = ArrayList<PP3GGeoStateDBEntity>()
        // The rows are copied the same way as in selectByGeoIds. An empty join result gives an
        // empty list.
        super.queryRaw(query.toString()).use {
            if (it.moveToFirst()) {
                val resultCount = it.count
                if (resultCount == 0) {
                    // results is empty
                    return null
                }

                var tmpObj: PP3GGeoStateDBEntity
                for (cnt in 0 until resultCount) {
                    tmpObj = PP3GGeoStateDBEntity()

                    tmpObj.created = it.getString(
                        it.getColumnIndex(
                            COL_CREATED
                        )
                    )
                    tmpObj.geoID = it.getInt(it.getColumnIndex(COL_GEO_ID))
                    tmpObj.geoState = it.getString(
                        it.getColumnIndex(
                            COL_GEO_STATE
                        )
                    )
                    tmpObj.geoAtTime = it.getString(
                        it.getColumnIndex(
                            COL_GEO_AT_TIME
                        )
                    )
                    tmpObj.geoLeftTime = it.getString(
                        it.getColumnIndex(
                            COL_GEO_LEFT_TIME
                        )
                    )
                    tmpObj.geoInsideTime = it.getString(
                        it.getColumnIndex(
                            COL_GEO_INSIDE_TIME
                        )
                    )
                    tmpObj.geoRegistTime = it.getString(
                        it.getColumnIndex(
                            COL_GEO_REGIST_TIME
                        )
                    )
                    tmpObj.geoRemoveTime = it.getString(
                        it.getColumnIndex(
                            COL_GEO_REMOVE_TIME
                        )
                    )

                    dataList.add(tmpObj)
                    it.moveToNext()
                }
            }
        }
        return dataList
    }

    /**
     * ジオ状態と滞留情報を作成日時の古い順に指定数取得する
     *
     * @param limit 取得する件数の上限
     * @return ジオ状態と滞留情報のリスト
     */
    fun selectOldest(limit: Int): ArrayList<PP3GGeoStateDBEntity>? {
        // Returns the earliest created rows first. limit is appended as a number, and in SQLite a
        // negative LIMIT means no upper bound, so selectOldest(-1) returns every row.
        val query = StringBuilder(super.getSelectQuery())
            .append(" ORDER BY created ASC LIMIT ")
            .append(limit)
            .append(";")

        val retList = ArrayList<PP3GGeoStateDBEntity>()
        super.queryRaw(query.toString()).use {
            if (it.moveToFirst()) {
                val results = it.count
                if (results == 0) {
                    // results is empty
                    return null
                }

                var tmpObj: PP3GGeoStateDBEntity
                for (cnt in 0 until results) {
                    tmpObj = PP3GGeoStateDBEntity()

                    tmpObj.created = it.getString(it.getColumnIndex(COL_CREATED))
                    tmpObj.geoID = it.getInt(it.getColumnIndex(COL_GEO_ID))
                    tmpObj.geoState = it.getString(
                        it.getColumnIndex(
                            COL_GEO_STATE
                        )
                    )
                    tmpObj.geoAtTime = it.getString(
                        it.getColumnIndex(
                            COL_GEO_AT_TIME
                        )
                    )
                    tmpObj.geoLeftTime = it.getString(
                        it.getColumnIndex(
                            COL_GEO_LEFT_TIME
                        )
                    )
                    tmpObj.geoInsideTime = it.getString(
                        it.getColumnIndex(
                            COL_GEO_INSIDE_TIME
                        )
                    )
                    tmpObj.geoRegistTime = it.getString(
                        it.getColumnIndex(
                            COL_GEO_REGIST_TIME
                        )
                    )
                    tmpObj.geoRemoveTime = it.getString(
                        it.getColumnIndex(
                            COL_GEO_REMOVE_TIME
                        )
                    )

                    retList.add(tmpObj)
                    it.moveToNext()
                }
            }
        }
        return retList
    }

    private companion object {
        /**
         * These are the table and column names shared by the queries above. The geo_data and
         * link-table names are used only by selectByTagId.
         */
        const val TABLE_NAME = "geo_state"
        const val TABLE_GEO_DATA = "geo_data"
        const val TABLE_GDT_AND_GD_NAME = "geo_tag_data_and_geo_data"
        const val COL_CREATED = "created"
        const val COL_GEO_ID = "geo_id"
        const val COL_GEO_STATE = "geo_state"
        const val COL_GEO_AT_TIME = "geo_at_time"
        const val COL_GEO_LEFT_TIME = "geo_left_time"
        const val COL_GEO_INSIDE_TIME = "geo_inside_time"
        const val COL_GEO_REGIST_TIME = "geo_regist_time"
        const val COL_GEO_REMOVE_TIME = "geo_remove_time"
        /**
         * COL_TDG_GEO_ID has the same text as COL_GEO_ID, but it names the column in
         * geo_tag_data_and_geo_data that the EXISTS subquery matches on.
         */
        const val COL_TDG_GEO_ID = "geo_id"
        const val COL_TDG_GEO_TAG_ID = "geo_tag_id"
    }

}

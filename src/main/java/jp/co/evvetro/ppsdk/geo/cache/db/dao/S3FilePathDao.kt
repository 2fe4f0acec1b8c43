/*
 * Reads the geo_s3file_path table on top of BaseDao. Each row holds a CSV download path, its mesh
 * code, created and last-update strings and an update flag. Each query is BaseDao's base select
 * plus a WHERE, ORDER BY or LIMIT clause built as SQL text. String inputs pass through
 * DatabaseUtils.sqlEscapeString so they become quoted SQL literals, while numbers are appended
 * directly. Every method copies cursor rows into PP3GGeoS3FilePathDBEntity by column name and
 * closes the cursor through use; no method here writes to the table.
 */
package jp.co.evvetro.ppsdk.geo.cache.db.dao

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoS3FilePathDBEntity

/**
 * フィルタリング後のジオデータ（CSVファイル）のダウンロードリストDAO をつかさどるClass
 *
 *@param db SQLiteDatabase
 */
class S3FilePathDao constructor(db: SQLiteDatabase) :
    BaseDao(db, TABLE_NAME) {

    /**
     * ジオデータ（CSVファイル）のダウンロードリストから、作成日時の古い順に指定数のレコードを取得する
     *
     * @param limit 取得するレコードの数
     * @return ジオデータ（CSVファイル）のダウンロードリストの配列
     */
    fun selectOldest(limit: Int): ArrayList<PP3GGeoS3FilePathDBEntity>? {
        // Returns the oldest created rows first, and in SQLite a negative limit means no upper
        // bound. If the table has no rows the result is an empty list, not null.
        val query = StringBuilder(super.getSelectQuery())
            .append(" ORDER BY created ASC  LIMIT ")
            .append(limit)
            .append(";")

        val retList = ArrayList<PP3GGeoS3FilePathDBEntity>()
        super.queryRaw(query.toString()).use {
            if (it.moveToFirst()) {
                val resultCount = it.count
                if (resultCount == 0) {
                    // results is empty
                    return null
                }

                var tmpObj: PP3GGeoS3FilePathDBEntity
                for (cnt in 0 until resultCount) {
                    tmpObj = PP3GGeoS3FilePathDBEntity()

                    tmpObj.id = it.getLong(it.getColumnIndex(COL_ID))
                    tmpObj.created = it.getString(it.getColumnIndex(COL_CREATED))
                    tmpObj.geoS3FilePath = it.getString(it.getColumnIndex(COL_GEO_S3_FILE_PATH))
                    tmpObj.lastUpdateTime = it.getString(it.getColumnIndex(COL_LAST_UPDATE_TIME))
                    tmpObj.geoMesh = it.getString(it.getColumnIndex(COL_GEO_MESH))
                    // update_flag is read as an integer and only 1 maps to true, so 0 or any other
                    // value such as 2 reads as false.
                    tmpObj.updateFlag = it.getInt(it.getColumnIndex(COL_UPDATE_FLAG)) == 1

                    retList.add(tmpObj)
                    it.moveToNext()
                }
            }
        }
        return retList
    }

    /**
     * ジオデータ（CSVファイル）のダウンロードリストから、指定したCSVファイルのダウンロードURLより後に来るレコードを指定数取得する
     *
     * @param s3FilePath 指定するジオデータ（CSVファイル）のダウンロードURL
     * @param limit 取得するレコードの数
     * @return ジオデータ（CSVファイル）のダウンロードリストの配列
     */
    fun selectAfterGeoS3FilePath(s3FilePath: String?, limit: Int): ArrayList<PP3GGeoS3FilePathDBEntity>? {
        // Pages by path: it returns rows strictly greater than s3FilePath in ascending path order,
        // so passing the last path of one page returns the next page. Rows whose path equals the
        // given one are skipped, duplicates included. sqlEscapeString quotes the value and doubles
        // any inner quote, so a'b becomes 'a''b'. A null s3FilePath is replaced by an empty string
        // before escaping.
        val query = StringBuilder(super.getSelectQuery())
            .append(" WHERE geo_s3_file_path > ")
            .append(DatabaseUtils.sqlEscapeString(s3FilePath ?: ""))
            .append(" ORDER BY geo_s3_file_path ASC  LIMIT ")
            .append(limit)
            .append(";")

        val retList = ArrayList<PP3GGeoS3FilePathDBEntity>()
        super.queryRaw(query.toString()).use {
            if (it.moveToFirst()) {
                val resultCount = it.count
                if (resultCount == 0) {
                    // results is empty
                    return null
                }

                lateinit var tmpObj: PP3GGeoS3FilePathDBEntity
                for (cnt in 0 until resultCount) {
                    tmpObj = PP3GGeoS3FilePathDBEntity()

                    tmpObj.id = it.getLong(it.getColumnIndex(COL_ID))
                    tmpObj.created = it.getString(it.getColumnIndex(COL_CREATED))
                    tmpObj.geoS3FilePath = it.getString(it.getColumnIndex(COL_GEO_S3_FILE_PATH))
                    tmpObj.lastUpdateTime = it.getString(it.getColumnIndex(COL_LAST_UPDATE_TIME))
                    tmpObj.geoMesh = it.getString(it.getColumnIndex(COL_GEO_MESH))
                    tmpObj.updateFlag = it.getInt(it.getColumnIndex(COL_UPDATE_FLAG)) == 1

                    retList.add(tmpObj)
                    it.moveToNext()
                }
            }
        }
        return retList
    }

    /**
     * ジオデータ（CSVファイル）のダウンロードリストから、指定したメッシュに該当するレコードを取得する
     *
     * @param meshList 指定するメッシュ
     * @param updateFlag 取得対象の更新フラグ
     * @return ジオデータ（CSVファイル）のダウンロードリストの配列
     */
    fun selectByMeshes(
        meshList: ArrayList<String>,
        updateFlag: Int
    ): ArrayList<PP3GGeoS3FilePathDBEntity> {
        // Matches only rows with exactly this update_flag and one of the listed meshes, and each
        // mesh is escaped. For example, ["a", "b"] with flag 1 gives update_flag = 1 AND geo_mesh
        // IN('a', 'b');.
        val query = StringBuilder(super.getSelectQuery())
        val tmpSb: StringBuilder = StringBuilder()
        query.append(" WHERE update_flag = ")
            .append(updateFlag)
            .append(" AND geo_mesh IN(")
        meshList.forEach {
            if (tmpSb.isNotEmpty()) {
                tmpSb.append(", ")
            }
            tmpSb.append(DatabaseUtils.sqlEscapeString(it))
        }
        query.append(tmpSb)
            .append(");")

        // This select never returns null: no match gives an empty list, and the return inside use
        // still closes the cursor. Rows are read with do/while, so the first row is copied before
        // the cursor moves on.
        super.queryRaw(query.toString()).use {
            val ll = ArrayList<PP3GGeoS3FilePathDBEntity>()
            if (it.moveToFirst()) {
                do {
                    PP3GGeoS3FilePathDBEntity().let { pp ->
                        pp.id = it.getLong(it.getColumnIndex(COL_ID))
                        pp.created = it.getString(it.getColumnIndex(COL_CREATED))
                        pp.geoS3FilePath = it.getString(it.getColumnIndex(COL_GEO_S3_FILE_PATH))
                        pp.lastUpdateTime = it.getString(it.getColumnIndex(COL_LAST_UPDATE_TIME))
                        pp.geoMesh = it.getString(it.getColumnIndex(COL_GEO_MESH))
                        pp.updateFlag = it.getInt(it.getColumnIndex(COL_UPDATE_FLAG)) == 1
                        ll.add(pp)
                    }
                } while (it.moveToNext())
            }
            return ll
        }
    }


    /**
     * ジオデータ（CSVファイル）のダウンロードリストから、指定したCSVファイルのダウンロードURLに該当するレコードを取得する
     *
     * @param geoS3FilePath 対象のジオデータ（CSVファイル）のダウンロードURL
     * @return 該当するジオデータ（CSVファイル）のダウンロードリストのレコード
     */
    fun findByGeoS3FilePath(geoS3FilePath: String): PP3GGeoS3FilePathDBEntity? {
        // Matches the path exactly, using the escaped literal.
        val query = StringBuilder(super.getSelectQuery())
            .append(" WHERE geo_s3_file_path = ")
            .append(DatabaseUtils.sqlEscapeString(geoS3FilePath))
            .append(";")

        // ret is created before the query, so with no matching row the caller receives this blank
        // entity, not null. When several rows share the path, each pass overwrites ret and the
        // last row read wins.
        val ret = PP3GGeoS3FilePathDBEntity()
        super.queryRaw(query.toString()).use {
            if (it.moveToFirst()) {
                val resultCount = it.count
                if (resultCount == 0) {
                    // results is empty
                    return null
                }

                for (cnt in 0 until resultCount) {
                    ret.id = it.getLong(it.getColumnIndex(COL_ID))
                    ret.created = it.getString(it.getColumnIndex(COL_CREATED))
                    ret.geoS3FilePath = it.getString(it.getColumnIndex(COL_GEO_S3_FILE_PATH))
                    ret.lastUpdateTime = it.getString(it.getColumnIndex(COL_LAST_UPDATE_TIME))
                    ret.geoMesh = it.getString(it.getColumnIndex(COL_GEO_MESH))
                    ret.updateFlag = it.getInt(it.getColumnIndex(COL_UPDATE_FLAG)) == 1

                    it.moveToNext()
                }
            }
            return ret
        }
    }

    private companion object {
        /**
         * These column names are read by every method. COL_ID is _id, and it is read as a Long.
         */
        const val TABLE_NAME = "geo_s3file_path"
        const val COL_ID = "_id"
        const val COL_CREATED = "created"
        const val COL_GEO_S3_FILE_PATH = "geo_s3_file_path"
        const val COL_LAST_UPDATE_TIME = "last_update_time"
        const val COL_GEO_MESH = "geo_mesh"
        const val COL_UPDATE_FLAG = "update_flag"
    }

}

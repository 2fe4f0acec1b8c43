/*
 * Implements the geo database accessor interface by building one task object per call, running it,
 * and casting the task's untyped result to the declared return type. The Boolean and Int methods
 * fall back to false or -1 when the result has another type. Only deletion by S3 file path and
 * registration of geo data take the shared DB_LOCK monitor, so those two run one at a time, while
 * the other operations run without it. The companion's deleteGeoS3FilePathRecords performs a
 * cascading delete in a fixed order. It removes the file path row first, then the link rows that
 * point to it, then the geo rows that no other link still references, and finally the tag rows
 * that lose their last geo.
 */
package jp.co.evvetro.ppsdk.geo.store.db

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDataAndS3FileDBEntity
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDataDBEntity
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoS3FilePathDBEntity
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateDBEntity
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoTagDataDBEntity
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoTagDataAndNoticeDataDBEntity
import jp.co.evvetro.ppsdk.geo.cache.db.dao.GeoTagDataAndGeoDataDao
import jp.co.evvetro.ppsdk.geo.cache.db.dao.S3FilePathDao

class GeoDatabaseAccessor(val context: Context) : PP3GGeoDBAccessorIF {

    override fun countGeoDBData(tableName: String): Int? {
        // The result is cast with as, not as?, so any non-null result that is not an Int throws
        // ClassCastException instead of becoming null.
        return CountGeoDataTask(this, tableName).run() as Int?
    }

    override fun deleteGeoDBDataByGeoS3FilePath(geoS3FilePath: String): Boolean {
        // The delete and its fallback both run while holding DB_LOCK, so they cannot interleave
        // with registerGeoDBData.
        return synchronized(DB_LOCK) {
            DeleteGeoDataByGeoS3FilePathTask(this, geoS3FilePath).run() as? Boolean ?: false
        }
    }

    override fun deleteGeoStateDataBeforeTime(time: String): Boolean {
        return DeleteGeoStateDataBeforeTimeTask(this, time).run() as? Boolean ?: false
    }

    override fun deleteGeoStateDataByGeoIDList(geoIDList: ArrayList<Int>): Boolean {
        return GeoStateDeleteTask(this, geoIDList).run() as? Boolean ?: false
    }

    override fun deleteGeoStateDataUnnecessaryOutState(time: String): Boolean {
        return DeleteGeoStateDataUnnecessaryOutStateTask(this, time).run() as? Boolean ?: false
    }

    override fun getGeoDataList(limit: Int, tableName: String): Any? {
        return GetGeoDataListTask(this, tableName, limit).run()
    }

    override fun getGeoDataListByGeoIDList(geoIDList: ArrayList<Int>): ArrayList<PP3GGeoDataDBEntity>? {
        return GetGeoDataListByGeoIdListTask(this, geoIDList).run() as ArrayList<PP3GGeoDataDBEntity>?
    }

    override fun getGeoDataListByInsidePushId(insidePushId: Int): ArrayList<PP3GGeoDataDBEntity>? {
        return GetGeoDataListByInsidePushIdTask(this, insidePushId).run() as ArrayList<PP3GGeoDataDBEntity>?
    }

    override fun getGeoDataListByMeshList(meshList: ArrayList<String>, geoIdAfter: Int?, limit: Int?): ArrayList<PP3GGeoDataDBEntity>? {
        return GetGeoDataListByMeshListTask(this, meshList, geoIdAfter, limit).run() as ArrayList<PP3GGeoDataDBEntity>?
    }

    override fun getGeoS3FilePathDataList(s3FilePath: String?, limit: Int): ArrayList<PP3GGeoS3FilePathDBEntity>? {
        return GetGeoS3FilePathDataListTask(this, s3FilePath, limit).run() as ArrayList<PP3GGeoS3FilePathDBEntity>?
    }

    override fun getGeoStateDataListByGeoIDList(geoIDList: ArrayList<Int>): ArrayList<PP3GGeoStateDBEntity>? {
        return GetGeoStateDataListByGeoIdListTask(this, geoIDList).run() as ArrayList<PP3GGeoStateDBEntity>?
    }

    override fun getGeoStateListByGeoTagId(geoTagId: Int): ArrayList<PP3GGeoStateDBEntity>? {
        return GetGeoStateListByGeoTagIdTask(this, geoTagId).run() as ArrayList<PP3GGeoStateDBEntity>?
    }

    override fun getGeoTagDataAndNoticeDataListByGeoTagId(geoTagId: Int): ArrayList<PP3GGeoTagDataAndNoticeDataDBEntity>? {
        return GetGeoTagDataAndNoticeDataListTask(this, geoTagId).run() as ArrayList<PP3GGeoTagDataAndNoticeDataDBEntity>?
    }

    override fun getGeoTagDataListByGeoTagId(geoTagId: Int): PP3GGeoTagDataDBEntity? {
        return GetGeoTagDataListTask(this, geoTagId).run() as PP3GGeoTagDataDBEntity?
    }

    override fun getS3FilePathListByMeshList(meshList: ArrayList<String>, updateFlag: Boolean): ArrayList<PP3GGeoS3FilePathDBEntity>? {
        return GetS3FilePathListByMeshListTask(
            this,
            meshList,
            updateFlag
        ).run() as ArrayList<PP3GGeoS3FilePathDBEntity>?
    }

    override fun registerGeoDBData(geoListData: String, s3GeoFilePath: String, lastUpdateTime: String): Boolean {
        return synchronized(DB_LOCK) {
            // Arguments are passed in the order the task constructor takes them (path, list data,
            // time), which differs from this method's parameter order.
            GeoDataSaveTask(this, s3GeoFilePath, geoListData, lastUpdateTime).run() as? Boolean ?: false
        }
    }

    override fun registerGeoStateData(geoStateData: PP3GGeoStateDBEntity): Int {
        // A result of -1 means the task returned something other than an Int, including null.
        return RegisterGeoStateDataTask(this, geoStateData).run() as? Int ?: -1
    }

    override fun registerOrUpdateGeoS3FilePath(entity: PP3GGeoS3FilePathDBEntity): Boolean {
        // The mesh is the fifth segment of the S3 file path
        if (entity.geoMesh.isEmpty()) {
            // For example, "a/b/c/d/m/f" splits into six segments and index 4 gives "m". A path
            // with fewer than five segments leaves the mesh empty.
            val paths = entity.geoS3FilePath.split("/")
            entity.geoMesh = if (paths.size > 4) paths[4] else ""
        }
        // The mesh is only derived when the caller left it empty, so a mesh that was set
        // explicitly is kept.
        return GeoS3FilePathSaveTask(this, entity).run() as? Boolean ?: false
    }

    /**
     * Companion members belong to the class, not to an instance, so DB_LOCK is one monitor shared
     * by every GeoDatabaseAccessor.
     */
    companion object {
        // Deletes the S3 file path record and every geo / geo tag record that no other file still references
        fun deleteGeoS3FilePathRecords(
            databaseAccessor: GeoDatabaseAccessor,
            dbAccessor: SQLiteDatabase,
            geoS3FilePath: String
        ): Boolean {
            val geoS3SerialID: Long?
            val geoS3FilePathDataByPath = S3FilePathDao(dbAccessor).findByGeoS3FilePath(geoS3FilePath)
            // If no row matches the path, nothing is deleted and the method returns false.
            geoS3SerialID = geoS3FilePathDataByPath?.id ?: return false

            // sqlEscapeString wraps the path in single quotes and doubles any embedded quotes, so
            // the path is inserted into the SQL as a literal.
            dbAccessor.compileStatement("DELETE FROM geo_s3file_path WHERE geo_s3_file_path = ${DatabaseUtils.sqlEscapeString(geoS3FilePath)};")
                .use { it.execute() }

            val geoDataList = ArrayList<PP3GGeoDataAndS3FileDBEntity>()
            // Collects every geo linked to this file before the links are removed, because
            // afterwards these ids could no longer be found. When no link rows exist, the list
            // stays empty and the method continues.
            dbAccessor.rawQuery("SELECT * FROM geo_data_and_s3file WHERE geo_s3_file_path_id = $geoS3SerialID;", null).use { c1 ->
                if(c1.moveToFirst()){
                    if(c1.count == 0){
                        return false
                    }
                    for(n in 0 until c1.count){
                        val geoDataAndS3FileData = PP3GGeoDataAndS3FileDBEntity()
                        geoDataAndS3FileData.id = c1.getLong(c1.getColumnIndex("_id"))
                        geoDataAndS3FileData.created = c1.getString(c1.getColumnIndex("created"))
                        geoDataAndS3FileData.geoS3FilePathID = c1.getLong(c1.getColumnIndex("geo_s3_file_path_id"))
                        geoDataAndS3FileData.geoID = c1.getInt(c1.getColumnIndex("geo_id"))
                        geoDataList.add(geoDataAndS3FileData)
                        c1.moveToNext()
                    }
                }
            }
            val deleteGeoIDList = geoDataList.map { geoDataAndS3FileData -> geoDataAndS3FileData.geoID }

            val geoS3SerialIDList = arrayListOf(geoS3SerialID)
            // The IN list always holds exactly one id, the serial id looked up above.
            dbAccessor.compileStatement("DELETE FROM geo_data_and_s3file WHERE geo_s3_file_path_id IN(${geoS3SerialIDList.joinToString(", ")});")
                .use { it.execute() }

            val otherGeoIDMap = HashMap<Int, Int>()
            // Counts the links that still exist for each candidate geo. Because this file's links
            // were just deleted, any hit means another file still uses that geo. Only the presence
            // of a key is checked later, not the count.
            dbAccessor.rawQuery("SELECT geo_id FROM geo_data_and_s3file WHERE geo_id IN(${deleteGeoIDList.joinToString(", ")});", null).use { c ->
                if(c.moveToFirst()){
                    for(i in 0 until c.count) {
                        val index = c.getInt(c.getColumnIndex("geo_id"))
                        otherGeoIDMap[index] = (otherGeoIDMap[index] ?: 0) + 1
                        c.moveToNext()
                    }
                }
            }
            // For example, if the candidates are [1, 2, 3] and another file still links geo 2, the
            // map is {2: 1} and only [1, 3] are deleted.
            val executeGeoDataDeleteIDList = ArrayList(deleteGeoIDList.filter { !otherGeoIDMap.containsKey(it) })

            if(executeGeoDataDeleteIDList.size > 0){
                dbAccessor.compileStatement("DELETE FROM geo_data WHERE geo_id IN(${executeGeoDataDeleteIDList.joinToString(", ")});")
                    .use { it.execute() }

                val geoTagIDList = ArrayList<Int>()
                for (geoID in executeGeoDataDeleteIDList){
                    // Tag ids are gathered before the link rows below are removed. A geo with no
                    // tag result is skipped via continue. A tag shared by two deleted geos appears
                    // twice, which the IN clauses tolerate.
                    geoTagIDList.addAll(GeoTagDataAndGeoDataDao(dbAccessor).find(geoID, null)?.map { geoTagDataAndGeoData -> geoTagDataAndGeoData.geoTagID } ?: continue)
                }
                // This must run after the tags are collected and before the count query below.
                // Otherwise the deleted geos' own links would count as references, and their tags
                // would never be removed.
                dbAccessor.compileStatement("DELETE FROM geo_tag_data_and_geo_data WHERE geo_id IN(${executeGeoDataDeleteIDList.joinToString(", ")});")
                    .use { it.execute() }

                val otherGeoTagIDMap = HashMap<Int, Int>()
                // Any remaining row means another surviving geo still links the tag, so the tag is
                // kept.
                dbAccessor.rawQuery("SELECT geo_tag_id FROM geo_tag_data_and_geo_data WHERE geo_tag_id IN(${geoTagIDList.joinToString(", ")});", null).use { cursor ->
                    if (cursor.moveToFirst()) {
                        for (i in 0 until cursor.count) {
                            val index = cursor.getInt(cursor.getColumnIndex("geo_tag_id"))
                            otherGeoTagIDMap[index] = otherGeoTagIDMap[index]?.plus(1) ?: 1
                            cursor.moveToNext()
                        }
                    }
                }

                // Applies the same keep-if-referenced rule as for geo ids, this time to tag ids.
                val executeGeoTagDataDeleteIDList = ArrayList(geoTagIDList.filter { !otherGeoTagIDMap.containsKey(it) })
                if(executeGeoTagDataDeleteIDList.size > 0){
                    dbAccessor.compileStatement("DELETE FROM geo_tag_data WHERE geo_tag_id IN(${executeGeoTagDataDeleteIDList.joinToString(", ")});")
                        .use { it.execute() }
                    // Notice links are removed together with their tag, so no tag id that has been
                    // deleted remains in the notice link table.
                    dbAccessor.compileStatement("DELETE FROM geo_tag_data_and_notice_data WHERE geo_tag_id IN(${executeGeoTagDataDeleteIDList.joinToString(", ")});")
                        .use { it.execute() }
                }
            }

            // Returns true once the path row exists, even if no geo or tag rows ended up being
            // deleted.
            return true
        }
        fun getGeoMeshFromPath(databaseAccessor: GeoDatabaseAccessor, geoS3FilePath: String): String {
            // Uses the same rule as registerOrUpdateGeoS3FilePath: it takes the fifth "/" segment,
            // or returns an empty string when the path is shorter.
            return geoS3FilePath.split("/"). let { if (it.size > 4) it[4] else "" }
        }

        /**
         * This is a plain object used only as the monitor for the synchronized blocks above.
         */
        val DB_LOCK = Any()
    }
}

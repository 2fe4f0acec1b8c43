/*
 * One DbTask per database accessor operation. Each runs its SQL or DAO call inside withDb, so it
 * holds DB_LOCK and closes the database when done. It returns Any? for the accessor to cast, and
 * failures reach the caller as null through run.
 */
package jp.co.evvetro.ppsdk.geo.store.db

import jp.co.evvetro.ppsdk.geo.cache.db.dao.GeoDataDao
import jp.co.evvetro.ppsdk.geo.cache.db.dao.GeoStateDao
import jp.co.evvetro.ppsdk.geo.cache.db.dao.GeoTagDataDao
import jp.co.evvetro.ppsdk.geo.cache.db.dao.GeoTagNoticeDao
import jp.co.evvetro.ppsdk.geo.cache.db.dao.S3FilePathDao
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateDBEntity

internal class CountGeoDataTask(private val accessor: GeoDatabaseAccessor, private val tableName: String) : DbTask() {
    override fun execute(): Any? = withDb(accessor) { db ->
        db.rawQuery("SELECT COUNT(*) FROM $tableName;", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }
}

internal class DeleteGeoDataByGeoS3FilePathTask(private val accessor: GeoDatabaseAccessor, private val path: String) : DbTask() {
    override fun execute(): Any? = withDb(accessor) { db ->
        db.beginTransaction()
        try {
            // The open db is passed in, so the deletes belong to this transaction.
            GeoDatabaseAccessor.deleteGeoS3FilePathRecords(accessor, db, path).also { if (it) db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }
}

internal class DeleteGeoStateDataBeforeTimeTask(private val accessor: GeoDatabaseAccessor, private val time: String) : DbTask() {
    override fun execute(): Any? = withDb(accessor) { db ->
        db.delete("geo_state", "created < ?", arrayOf(time)) >= 0
    }
}

internal class DeleteGeoStateDataUnnecessaryOutStateTask(private val accessor: GeoDatabaseAccessor, private val time: String) : DbTask() {
    /**
     * Only rows still in state "out" and created before time are deleted, and rows in other states
     * are kept. This string comparison on created follows time order because of DaoCommon's
     * fixed-width UTC format.
     */
    override fun execute(): Any? = withDb(accessor) { db ->
        db.delete("geo_state", "geo_state = ? AND created < ?", arrayOf("out", time)) >= 0
    }
}

/** 指定テーブルから作成日時の古い順に limit 件取得する */
internal class GetGeoDataListTask(private val accessor: GeoDatabaseAccessor, private val tableName: String, private val limit: Int) : DbTask() {
    /**
     * Any other table name yields null, which looks the same as a failure.
     */
    override fun execute(): Any? = withDb(accessor) { db ->
        when (tableName) {
            "geo_data" -> GeoDataDao(db).getOldestGeoData(limit)
            "geo_state" -> GeoStateDao(db).selectOldest(limit)
            "geo_s3file_path" -> S3FilePathDao(db).selectOldest(limit)
            else -> null
        }
    }
}

internal class GetGeoDataListByGeoIdListTask(private val accessor: GeoDatabaseAccessor, private val geoIds: ArrayList<Int>) : DbTask() {
    override fun execute(): Any? = withDb(accessor) { GeoDataDao(it).findByGeoIds(geoIds) }
}

internal class GetGeoDataListByInsidePushIdTask(private val accessor: GeoDatabaseAccessor, private val insidePushId: Int) : DbTask() {
    override fun execute(): Any? = withDb(accessor) { GeoDataDao(it).findByInsidePushId(insidePushId) }
}

internal class GetGeoDataListByMeshListTask(
    private val accessor: GeoDatabaseAccessor,
    private val meshList: ArrayList<String>,
    private val geoIdAfter: Int?,
    private val limit: Int?
) : DbTask() {
    override fun execute(): Any? = withDb(accessor) { GeoDataDao(it).findByMeshList(meshList, geoIdAfter, limit) }
}

internal class GetGeoS3FilePathDataListTask(private val accessor: GeoDatabaseAccessor, private val path: String?, private val limit: Int) : DbTask() {
    /**
     * A null path asks for the first page. GeoResourceManager then passes the last path it
     * received.
     */
    override fun execute(): Any? = withDb(accessor) { S3FilePathDao(it).selectAfterGeoS3FilePath(path, limit) }
}

internal class GetGeoStateDataListByGeoIdListTask(private val accessor: GeoDatabaseAccessor, private val geoIds: ArrayList<Int>) : DbTask() {
    override fun execute(): Any? = withDb(accessor) { GeoStateDao(it).selectByGeoIds(geoIds) }
}

internal class GetGeoStateListByGeoTagIdTask(private val accessor: GeoDatabaseAccessor, private val geoTagId: Int) : DbTask() {
    override fun execute(): Any? = withDb(accessor) { GeoStateDao(it).selectByTagId(geoTagId) }
}

internal class GetGeoTagDataAndNoticeDataListTask(private val accessor: GeoDatabaseAccessor, private val geoTagId: Int) : DbTask() {
    override fun execute(): Any? = withDb(accessor) { GeoTagNoticeDao(it).selectByGeoTagId(geoTagId) }
}

internal class GetGeoTagDataListTask(private val accessor: GeoDatabaseAccessor, private val geoTagId: Int) : DbTask() {
    override fun execute(): Any? = withDb(accessor) { GeoTagDataDao(it).findById(geoTagId) }
}

internal class GetS3FilePathListByMeshListTask(
    private val accessor: GeoDatabaseAccessor,
    private val meshList: ArrayList<String>,
    private val updateFlag: Boolean
) : DbTask() {
    /**
     * The Boolean is turned into 1 or 0 to match the INTEGER update_flag column.
     */
    override fun execute(): Any? = withDb(accessor) { S3FilePathDao(it).selectByMeshes(meshList, if (updateFlag) 1 else 0) }
}

/** 既存行があれば更新、なければ追加（updateGeoState は0件更新でもジオIDを返すため先に検索する） */
internal class RegisterGeoStateDataTask(private val accessor: GeoDatabaseAccessor, private val entity: PP3GGeoStateDBEntity) : DbTask() {
    override fun execute(): Any? = withDb(accessor) { db ->
        val dao = GeoStateDao(db)
        // Example: for geoID 8 with no geo_state row, insertGeoState runs. On a later call the row
        // exists, so updateGeoState runs. A null lookup result also leads to an insert.
        if (dao.selectByGeoIds(arrayListOf(entity.geoID)).isNullOrEmpty()) dao.insertGeoState(entity) else dao.updateGeoState(entity)
    }
}

/*
 * Saves one geo_s3file_path row while holding GeoDatabaseAccessor.DB_LOCK. It first looks up the
 * stored row by its path, then either updates that row or inserts a new one, depending on whether
 * the stored row has a created value. It returns false when there is no helper or no stored row;
 * otherwise it returns whether the write call reported success. The helper is closed in every
 * case.
 */
package jp.co.evvetro.ppsdk.geo.store.db

import android.content.ContentValues
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoS3FilePathDBEntity
import jp.co.evvetro.ppsdk.geo.cache.db.dao.DaoCommon
import jp.co.evvetro.ppsdk.geo.cache.db.dao.S3FilePathDao
import jp.co.evvetro.ppsdk.geo.l3.db.helper.GeoDatabaseHelper

/**
 *　 登録データが無い場合は失敗
 *  作成日時ありの場合は更新(Update)、無しの場合は追加
 * 【引数】S3ファイルパス(PP3GGeoS3FilePathDBEntity)
 */
internal class GeoS3FilePathSaveTask(
    private val accessor: GeoDatabaseAccessor,
    private val entity: PP3GGeoS3FilePathDBEntity
) : DbTask() {

    public override fun execute(): Any? {
        synchronized(GeoDatabaseAccessor.DB_LOCK) {
            val helper = GeoDatabaseHelper.getInstance(accessor.context) ?: return false
            try {
                val db = helper.writableDatabase

                // Past this line existing is non-null, so the insert branch runs only when that
                // row's created is null.
                val existing = S3FilePathDao(db).findByGeoS3FilePath(entity.geoS3FilePath) ?: return false

                val values = ContentValues()
                // s3_file_path
                values.put("geo_s3_file_path", entity.geoS3FilePath)
                // last_update_time
                values.put("last_update_time", entity.lastUpdateTime)
                // geo_mesh
                values.put("geo_mesh", entity.geoMesh)
                // update_flag
                values.put("update_flag", if (entity.updateFlag) 1 else 0)

                // Both branches stamp created with DaoCommon.now(). The update touches every row
                // whose geo_s3_file_path equals the entity's path.
                if (existing.created != null) {
                    values.put("created", DaoCommon.now())
                    val updated = db.update(
                        "geo_s3file_path",
                        values,
                        "geo_s3_file_path = ? ",
                        arrayOf(entity.geoS3FilePath)
                    )
                    return updated != -1
                } else {
                    values.put("created", DaoCommon.now())
                    val returns = db.insert("geo_s3file_path", null, values)
                    return returns != -1L
                }

            } finally {
                helper.close()
            }
        }
    }
}

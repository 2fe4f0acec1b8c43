/*
 * Operations on the geo cache database: counts, paged reads, lookups by area, tag, mesh or inside
 * push ID, and registration and deletion keyed by S3 file path or by time.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

interface PP3GGeoDBAccessorIF {
    fun countGeoDBData(tableName: String): Int?
    fun deleteGeoDBDataByGeoS3FilePath(geoS3FilePath: String): Boolean
    /**
     * time is compared with created as text, in DaoCommon's format.
     */
    fun deleteGeoStateDataBeforeTime(time: String): Boolean
    fun deleteGeoStateDataByGeoIDList(geoIDList: ArrayList<Int>): Boolean
    fun deleteGeoStateDataUnnecessaryOutState(time: String): Boolean
    /**
     * The return type depends on tableName, so callers must cast the result.
     */
    fun getGeoDataList(limit: Int, tableName: String): Any?
    fun getGeoDataListByGeoIDList(geoIDList: ArrayList<Int>): ArrayList<PP3GGeoDataDBEntity>?
    fun getGeoDataListByInsidePushId(insidePushId: Int): ArrayList<PP3GGeoDataDBEntity>?
    fun getGeoDataListByMeshList(meshList: ArrayList<String>, geoIdAfter: Int?, limit: Int?): ArrayList<PP3GGeoDataDBEntity>?
    fun getGeoS3FilePathDataList(s3FilePath: String?, limit: Int): ArrayList<PP3GGeoS3FilePathDBEntity>?
    fun getGeoStateDataListByGeoIDList(geoIDList: ArrayList<Int>): ArrayList<PP3GGeoStateDBEntity>?
    fun getGeoStateListByGeoTagId(geoTagId: Int): ArrayList<PP3GGeoStateDBEntity>?
    fun getGeoTagDataAndNoticeDataListByGeoTagId(geoTagId: Int): ArrayList<PP3GGeoTagDataAndNoticeDataDBEntity>?
    fun getGeoTagDataListByGeoTagId(geoTagId: Int): PP3GGeoTagDataDBEntity?
    fun getS3FilePathListByMeshList(meshList: ArrayList<String>, updateFlag: Boolean): ArrayList<PP3GGeoS3FilePathDBEntity>?
    fun registerGeoDBData(geoListData: String, s3GeoFilePath: String, lastUpdateTime: String): Boolean
    fun registerGeoStateData(geoStateData: PP3GGeoStateDBEntity): Int
    fun registerOrUpdateGeoS3FilePath(entity: PP3GGeoS3FilePathDBEntity): Boolean
}

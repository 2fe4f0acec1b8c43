/*
 * Replaces the stored geo-area data for one file path with the areas, tags and notices parsed from
 * a JSON document, all inside one SQLite transaction. execute() first deletes the records already
 * linked to geoS3FilePath. It then reads the JSON into in-memory lists and maps, and afterwards
 * writes the tables in a fixed order: geo_data, geo_s3file_path, geo_data_and_s3file,
 * geo_tag_data, geo_tag_data_and_geo_data and geo_tag_data_and_notice_data. The order matters
 * because the row id returned by the geo_s3file_path insert is needed for the geo_data_and_s3file
 * links. The transaction is committed only if every step succeeds; an early return or a JSON error
 * rolls everything back, including the deletion.
 */
package jp.co.evvetro.ppsdk.geo.store.db

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteOpenHelper
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoS3FilePathDBEntity
import jp.co.evvetro.ppsdk.geo.cache.db.dao.DaoCommon
import jp.co.evvetro.ppsdk.geo.cache.db.dao.GeoDataDao
import jp.co.evvetro.ppsdk.geo.cache.db.dao.GeoTagDataAndGeoDataDao
import jp.co.evvetro.ppsdk.geo.cache.db.dao.GeoTagDataDao
import jp.co.evvetro.ppsdk.geo.cache.db.dao.GeoTagNoticeDao
import jp.co.evvetro.ppsdk.geo.l3.db.helper.GeoDatabaseHelper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Database task that is built with everything one save needs. geoStorage supplies the Android
 * context and is passed to the GeoDatabaseAccessor helpers. geoS3FilePath is the key whose old
 * records are deleted and whose new row is inserted. geoAreasJson is parsed once, and
 * lastUpdateTime is stored unchanged in the path row.
 */
internal class GeoDataSaveTask(
    @JvmField val geoStorage: GeoDatabaseAccessor,
    @JvmField val geoS3FilePath: String,
    @JvmField val geoAreasJson: String,
    @JvmField val lastUpdateTime: String
) : DbTask() {
    /**
     * Returns a Boolean. It is true after a commit, and also when the JSON cannot be parsed. It is
     * false when no helper is available, the old records cannot be deleted, the "geoareas" array
     * is missing, or any insert fails.
     */
    public override fun execute(): Any? {
        val helper: SQLiteOpenHelper? = GeoDatabaseHelper.getInstance(geoStorage.context)
        // This check runs before any transaction is opened, so nothing needs to be rolled back
        // here.
        if (helper == null) {
            return false
        }
        try {
            val db = helper.writableDatabase
            // Every write below belongs to this one transaction, so a reader never sees the old
            // path records deleted and the new ones only partly written.
            db.beginTransaction()

            try {
                // PathからGEOファイルの情報を削除してからレコードを作成する
                val deleteRet: Boolean = GeoDatabaseAccessor.deleteGeoS3FilePathRecords(
                    geoStorage,
                    db,
                    geoS3FilePath
                )
                // Returning here skips setTransactionSuccessful, so the finally block's
                // endTransaction rolls back whatever the delete call did.
                if (deleteRet == false) {
                    return false
                }

                // geo_idのリスト (Table: GeoData)
                val geoIds: ArrayList<Int?> = ArrayList()
                // geo_tag_data_and_geo_dataを作成するのに必要なリスト
                val geoTagGeoData: HashMap<Int?, ArrayList<Int?>> = HashMap()
                // geo_idとgeo_dataのマップ (Table: GeoData)
                val geoIdsMap = HashMap<Int?, String?>()

                // geo_tag_idのリスト (Table: GeoTagData)
                val geoTagIds: ArrayList<Int?> = ArrayList()
                // geo_tagのname情報のリスト
                val geoTagMap = HashMap<Int?, String?>()
                // geo_tag_notice
                val geoTagNotice = HashMap<Int?, JSONArray?>()

                // DB登録
                val areasJson = JSONObject(geoAreasJson)
                // geoareas
                val geoareasArr = areasJson.optJSONArray("geoareas") ?: return false
                // First pass, with no writes yet: collect area ids and their tag ids. For example,
                // [{"id":5,"geoarea_tags":[1,"x",2]},{"id":"7"}] gives geoIds [5] and
                // geoTagGeoData {5:[1,2]}. The second area is dropped because its id is a string,
                // not an Int.
                var i = 0
                while (i < geoareasArr.length()) {
                    val geoareaJson = geoareasArr.optJSONObject(i)
                    val geoId = geoareaJson.opt("id")
                    // An area whose id is not an Int is skipped completely, including its JSON and
                    // its tag list.
                    if (geoId is Int) {
                        geoIds.add(geoId)

                        // geo_data
                        // With a duplicate area id the later JSON wins here, but geoIds keeps both
                        // entries. The path link step then inserts one row per entry.
                        geoIdsMap.put(geoId, geoareaJson.toString())

                        // geo_tag_data_and_geo_data
                        val geoareaTags = geoareaJson.optJSONArray("geoarea_tags")
                        // An area with no "geoarea_tags" array gets no entry in geoTagGeoData, so
                        // it gets no tag links later.
                        if (geoareaTags != null) {
                            val geoTags = ArrayList<Int?>()
                            var j = 0
                            while (j < geoareaTags.length()) {
                                val geoareaTagsId = geoareaTags.opt(j)
                                // Only Int tag ids are kept. Strings, decimals and nulls in the
                                // array are dropped silently.
                                if (geoareaTagsId is Int) {
                                    geoTags.add(geoareaTagsId)
                                }
                                j++
                            }
                            geoTagGeoData.put(geoId, geoTags)
                        }
                    }
                    i++
                }

                // geo_tags
                var geoTagsArr = areasJson.optJSONArray("geoarea_tags")
                // A missing top-level tag array counts as empty. The areas are still saved, but no
                // tag or notice rows are written.
                if (geoTagsArr == null) {
                    geoTagsArr = JSONArray()
                }
                var x = 0
                while (x < geoTagsArr.length()) {
                    val geoTag = geoTagsArr.optJSONObject(x)
                    val geoTagId = geoTag.opt("id")
                    // A tag with an Int id always goes into geoTagIds, even when its name is
                    // missing or not a String.
                    if (geoTagId is Int) {
                        geoTagIds.add(geoTagId)

                        // geo_tag_data
                        val geoTagName = geoTag.opt("name")
                        // Name and notices are kept only for tags whose name is a String. A
                        // nameless tag therefore gets neither a geo_tag_data row nor notice rows.
                        if (geoTagName is String) {
                            geoTagMap.put(geoTagId, geoTagName)

                            // geo_tag_data_and_notice_data
                            val notices = geoTag.optJSONArray("notices")
                            if (notices != null) {
                                geoTagNotice.put(geoTagId, notices)
                            }
                        }
                    }
                    x++
                }

                // START geo_data
                val geoIdsMapIt: MutableIterator<Map.Entry<Int?, String?>> =
                    geoIdsMap.entries.iterator()
                // There is one geo_data write per distinct area id. The map is a HashMap, so the
                // write order is not the JSON order.
                while (geoIdsMapIt.hasNext()) {
                    val pair = geoIdsMapIt.next()
                    val geoDataDao = GeoDataDao(db)
                    // The lookup decides between updating an existing row for this geo_id and
                    // inserting a new one.
                    val geoData = geoDataDao.findByGeoIds(arrayListOf(pair.key!!))
                    val values = ContentValues()
                    values.put("created", formatNow())
                    values.put("geo_id", pair.key)
                    values.put("geo_data", pair.value)
                    values.put("created", DaoCommon.now())
                    // An existing row is overwritten in place with the latest JSON for the area
                    // and a new created value.
                    if (!geoData.isNullOrEmpty()) {
                        val updateRet = (db.update(
                            "geo_data",
                            values, "geo_id = ?",
                            arrayOf(pair.key.toString())
                        ) >= 0)
                        if (updateRet == false) {
                            return false
                        }
                    } else {
                        // SQLiteDatabase.insert returns -1 on failure. That aborts the task and
                        // rolls back the transaction.
                        if (db.insert("geo_data", null, values) < 0) {
                            return false
                        }
                    }
                }
                // END geo_data

                // START geo_s3file_path
                val geoS3FileInfo = PP3GGeoS3FilePathDBEntity()
                geoS3FileInfo.geoS3FilePath = geoS3FilePath
                geoS3FileInfo.lastUpdateTime = lastUpdateTime
                // The mesh value is derived from the path by the accessor and stored with the path
                // row.
                geoS3FileInfo.geoMesh = GeoDatabaseAccessor.getGeoMeshFromPath(
                    geoStorage,
                    geoS3FilePath
                )
                // A fresh save is stored with update_flag 0, as written below.
                geoS3FileInfo.updateFlag = false

                val values2 = ContentValues()
                values2.put(
                    "geo_s3_file_path",
                    geoS3FileInfo.geoS3FilePath
                )
                values2.put("last_update_time", geoS3FileInfo.lastUpdateTime)
                values2.put("geo_mesh", geoS3FileInfo.geoMesh)
                values2.put(
                    "update_flag",
                    if (geoS3FileInfo.updateFlag) 1 else 0
                )
                values2.put("created", DaoCommon.now())
                // The returned row id becomes geo_s3_file_path_id in every geo_data_and_s3file
                // row, so this insert must come before those links.
                val geoS3FileId = db.insert(
                    "geo_s3file_path", null,
                    values2
                )
                if (geoS3FileId < 0) {
                    return false
                }
                // END geo_s3file_path

                // START geo_data_and_s3file
                var l = 0
                // Each area id is linked to the path row that was just inserted. The id list is
                // used here instead of the map, so the links follow JSON order.
                while (l < geoIds.size) {
                    val geoDataAndS3FileInfo = ContentValues()
                    geoDataAndS3FileInfo.put("created", formatNow())
                    geoDataAndS3FileInfo.put("geo_s3_file_path_id", geoS3FileId)
                    geoDataAndS3FileInfo.put(
                        "geo_id",
                        geoIds.get(l)
                    )
                    geoDataAndS3FileInfo.put("created", DaoCommon.now())

                    val geoDataAndS3FileId = db.insert(
                        "geo_data_and_s3file",
                        null,
                        geoDataAndS3FileInfo
                    )
                    if (geoDataAndS3FileId < 0) {
                        return false
                    }

                    l++
                }
                // END geo_data_and_s3file

                // START geo_tag_data
                val geoTagIdsIt = geoTagIds.iterator()
                // Tags are processed in JSON order. Each one is updated or inserted according to
                // whether a row with that id already exists.
                while (geoTagIdsIt.hasNext()) {
                    val geoTagId = geoTagIdsIt.next()
                    // Tags that have no String name are skipped here, as described for the parse
                    // step.
                    val geoTagName = geoTagMap.get(geoTagId) ?: continue
                    val tagDataDao = GeoTagDataDao(db)
                    val tagData = tagDataDao.findById(geoTagId!!)
                    val values = ContentValues()
                    values.put("created", formatNow())
                    values.put("geo_tag_id", geoTagId)
                    values.put("geo_tag_name", geoTagName)
                    values.put("created", DaoCommon.now())
                    // The row counts as existing only when it was found and has a created value. A
                    // found row whose created is null goes to the insert branch instead.
                    if (tagData != null && tagData.created != null) { // 更新
                        val updateRet = (db.update(
                            "geo_tag_data",
                            values, "geo_tag_id = ?",
                            arrayOf(geoTagId.toString())
                        ) >= 0)
                        if (updateRet == false) {
                            return false
                        }
                    } else { // 新規作成
                        if (db.insert("geo_tag_data", null, values) < 0) {
                            return false
                        }
                    }
                }
                // END geo_tag_data

                // START geo_tag_data_and_geo_data
                val geoIdsIt = geoIds.iterator()
                // Area-to-tag links are written in area order. Each pair is looked up first, so an
                // existing link is only refreshed, never duplicated.
                while (geoIdsIt.hasNext()) {
                    val geoId = geoIdsIt.next()
                    // Areas that had no tag array in the JSON have no list here and are skipped.
                    val geoIdTolist = geoTagGeoData.get(geoId)
                    if (geoIdTolist != null) {
                        var m = 0
                        while (m < geoIdTolist.size) {
                            val geoTagId = geoIdTolist.get(m)
                            val tagDataAndGeoDataDao = GeoTagDataAndGeoDataDao(db)
                            // The tag ids come from the area's own list and are not checked
                            // against geoTagIds. A link can therefore name a tag that has no
                            // geo_tag_data row.
                            val tagDataAndGeoData = tagDataAndGeoDataDao.find(geoId!!, geoTagId)
                            if (tagDataAndGeoData.isNullOrEmpty() == false) { // 更新
                                // Both ids are Ints, so they are concatenated directly. Only the
                                // timestamp string needs escaping as a SQL literal.
                                val tagNameSql =
                                    ("UPDATE geo_tag_data_and_geo_data SET created = " +
                                            DatabaseUtils.sqlEscapeString(formatNow()) +
                                            " WHERE geo_tag_id = " + geoTagId +
                                            " AND geo_id = " + geoId + ";")

                                val sqLiteStatement = db.compileStatement(tagNameSql)
                                try {
                                    sqLiteStatement.execute()
                                } finally {
                                    sqLiteStatement.close()
                                }
                            } else { // 新規作成
                                val values = ContentValues()
                                values.put(
                                    "created",
                                    formatNow()
                                )
                                values.put("geo_tag_id", geoTagId)
                                values.put("geo_id", geoId)
                                values.put("created", DaoCommon.now())
                                if (db.insert(
                                        "geo_tag_data_and_geo_data",
                                        null,
                                        values
                                    ) < 0
                                ) {
                                    return false
                                }
                            }
                            m++
                        }
                    }
                }
                // END geo_tag_data_and_geo_data

                // START geo_tag_data_and_notice_data
                val geoTagNoticeIt = geoTagIds.iterator()
                // Notices are walked per tag in JSON order. Only tags that kept a notices array
                // during parsing have an entry in the map.
                while (geoTagNoticeIt.hasNext()) {
                    val geoTagId = geoTagNoticeIt.next()
                    val geoTagJson = geoTagNotice.get(geoTagId)
                    if (geoTagJson != null) {
                        var n = 0
                        while (n < geoTagJson.length()) {
                            val noticeJson = geoTagJson.optJSONObject(n)
                            val noticeId = noticeJson.opt("id")
                            // A notice must have an Int id and a String event. Any other notice is
                            // skipped without a row.
                            if (noticeId is Int) {
                                val event = noticeJson.opt("event")
                                if (event is String) {
                                    // For example, tag 1 with notices
                                    // [{"id":9,"event":"inside","inside_push_ids":[3,4]},{"id":10,"event":"exit"}]
                                    // gives rows (1,9,inside,3), (1,9,inside,4) and
                                    // (1,10,exit,null). An "inside" notice with no push id array
                                    // produces no rows at all.
                                    if (event == "inside") {
                                        var insidePushIds = noticeJson.optJSONArray("inside_push_ids")
                                        if (insidePushIds == null) {
                                            insidePushIds = JSONArray()
                                        }
                                        var o = 0
                                        while (o < insidePushIds.length()) {
                                            val pushId = insidePushIds.opt(o)
                                            // Push ids that are not Ints are skipped. Each Int
                                            // push id gets its own row, keyed by tag, notice and
                                            // push id.
                                            if (pushId is Int) {
                                                val tagNoticeDao = GeoTagNoticeDao(db)
                                                val tagNoticeData = tagNoticeDao.find(
                                                    geoTagId!!,
                                                    noticeId,
                                                    pushId
                                                )
                                                // An existing row only gets a new created time. Its
                                                // event column is left as it was stored before.
                                                if (tagNoticeData.isNullOrEmpty() == false) { // 更新
                                                    val tagNameSql =
                                                        ("UPDATE geo_tag_data_and_notice_data SET created = " +
                                                                DatabaseUtils.sqlEscapeString(formatNow()) +
                                                                " WHERE geo_tag_id = " + geoTagId +
                                                                " AND notice_id = " + noticeId +
                                                                " AND inside_push_id = " + pushId + ";")
                                                    val sqLiteStatement = db.compileStatement(tagNameSql)
                                                    try {
                                                        sqLiteStatement.execute()
                                                    } finally {
                                                        sqLiteStatement.close()
                                                    }
                                                } else { // 新規作成
                                                    val values = ContentValues()
                                                    values.put(
                                                        "created",
                                                        formatNow()
                                                    )
                                                    values.put(
                                                        "geo_tag_id",
                                                        geoTagId
                                                    )
                                                    values.put(
                                                        "notice_id",
                                                        noticeId
                                                    )
                                                    values.put("event", event)
                                                    values.put(
                                                        "inside_push_id",
                                                        pushId
                                                    )
                                                    values.put(
                                                        "created",
                                                        DaoCommon.now()
                                                    )

                                                    if (db.insert(
                                                            "geo_tag_data_and_notice_data",
                                                            null,
                                                            values
                                                        ) < 0
                                                    ) {
                                                        return false
                                                    }
                                                }
                                            }
                                            o++
                                        }
                                    } else {
                                        // Notices with any other event are keyed by tag and notice
                                        // id alone, so the lookup is done with a null push id.
                                        val tagNoticeDao = GeoTagNoticeDao(db)
                                        val tagNoticeData = tagNoticeDao.find(
                                            geoTagId!!, noticeId,
                                            null
                                        )
                                        // As in the inside case, an existing row only has its
                                        // created time refreshed.
                                        if (tagNoticeData.isNullOrEmpty() == false) { // 更新
                                            val tagNameSql =
                                                ("UPDATE geo_tag_data_and_notice_data SET created = " +
                                                        DatabaseUtils.sqlEscapeString(formatNow()) +
                                                        " WHERE geo_tag_id = " + geoTagId +
                                                        " AND notice_id = " + noticeId + ";")
                                            val sqLiteStatement = db.compileStatement(tagNameSql)
                                            try {
                                                sqLiteStatement.execute()
                                            } finally {
                                                sqLiteStatement.close()
                                            }
                                        } else { // 新規作成
                                            val values = ContentValues()
                                            values.put(
                                                "created",
                                                formatNow()
                                            )
                                            values.put(
                                                "geo_tag_id",
                                                geoTagId
                                            )
                                            values.put(
                                                "notice_id",
                                                noticeId
                                            )
                                            values.put("event", event)
                                            // The push id is written as an explicit SQL NULL,
                                            // because this kind of notice has no push ids.
                                            values.put("inside_push_id", null as Int?)
                                            values.put(
                                                "created",
                                                DaoCommon.now()
                                            )

                                            if (db.insert(
                                                    "geo_tag_data_and_notice_data",
                                                    null,
                                                    values
                                                ) < 0
                                            ) {
                                                return false
                                            }
                                        }
                                    }
                                }
                            }
                            n++
                        }
                    }
                }
                // END geo_tag_data_and_notice_data

                // 成功
                db.setTransactionSuccessful()
            } catch (e: JSONException) {
                // JSONの解析に失敗した場合はコミットせずにtrueを返す
                return true
            } finally {
                // The changes are committed only if setTransactionSuccessful was reached.
                // Otherwise everything is rolled back, including the delete. After a JSON error
                // the caller still gets true, even though the database is unchanged.
                db.endTransaction()
            }
        } finally {
            // The helper is closed on every path out of the try, including the early returns.
            helper.close()
        }

        // Reached after a commit, or after a JSON error that was caught and rolled back.
        return true
    }

    // 現在時刻をUTCの"yyyy/MM/dd HH:mm:ss.SSS"形式で返す
    private fun formatNow(): String {
        // A new formatter is built on each call. Locale.US keeps the digits and separators fixed,
        // whatever the device locale is.
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        // The zone is set explicitly so that the stored times are in UTC, not the device's zone.
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }
}

/*
 * Keeps the local geo area cache in step with the S3 index. performUpdate runs under a shared lock
 * and skips all work when the server update time equals the time saved after the last success.
 * Otherwise it pages through the index and the stored paths, deletes stored files that are no
 * longer listed, downloads new or changed ones, and saves the time only if every step succeeded.
 * It is triggered by the periodic task, by the S3 callback and when geo turns on.
 */
package jp.co.evvetro.ppsdk.geo.georesource

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3Obj
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ResourceManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoContextIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoResourceManagerIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoS3FilePathDBEntity

/**
 * ジオエリアファイルをS3から取得し、SQLiteキャッシュと同期する。
 * 索引 ppsdk3-s3/<sha256("android/"+パッケージ)>/geo/list/index{N}.json.gz の各ファイル
 * （<メッシュ>/<ファイル>.json.gz）を、新規・更新分は保存し、索引から消えた分は削除する。
 */
internal class GeoResourceManager(
    val sdkContext: PP3CSDKContextIF,
    val geoContext: PP3GGeoContextIF
) : PP3GGeoResourceManagerIF {

    companion object {
        /**
         * The lock lives in the companion object, so all instances share it and only one sync runs
         * at a time.
         */
        val lock = Any()
        var updateEnabled: Boolean = false
    }

    private val completeCallbacks = LinkedHashMap<String, () -> Unit>()

    override fun addGeoResourceCompleteCallback(callBackId: String, geoResourceCompleteCallback: () -> Unit) {
        completeCallbacks[callBackId] = geoResourceCompleteCallback
    }

    override fun setup() {
        sdkContext.taskManager.addTask(UpdateGeoResourceTask(this), true)
        sdkContext.s3ResourceManager.addGeoCallback(PP3CS3ResourceManagerIF.GEO_RESOURCE_CALLBACK_ID) { performUpdate() }
    }

    override fun updateState(sdkThread: HandlerThread) {
        val before = updateEnabled
        updateEnabled = geoContext.geoStateAccessor.geoState
        // Only a change from false to true posts a sync, so repeated calls while geo stays on do
        // not queue extra syncs.
        if (!before && updateEnabled) {
            Handler(sdkThread.looper).post { performUpdate() }
        }
    }

    /**
     * サーバーの更新日時が前回成功時と異なれば同期し、成功したら完了コールバックを呼ぶ
     */
    fun performUpdate(): Boolean {
        try {
            synchronized(lock) {
                if (!updateEnabled) return false
                val updateTime = sdkContext.appSettingAccessor.geoResourceUpdateTime
                val lastTime = sdkContext.sharePreferenceAccessor.getLong(PP3CSharePreferenceAccessorIF.GEO_UPDATE_LAST_TIME_KEY, 0)
                // Equal times mean nothing has changed since the last successful sync. The first
                // run compares against the default of 0.
                if (updateTime == lastTime) return true
                sdkContext.debugLogGenerator.generateDebugLog("debug", "ジオリソース更新開始", null)
                if (!updateGeoFiles()) return false
                // The time is saved only after updateGeoFiles succeeds. A partial failure leaves
                // the old time in place, so the next call syncs again.
                sdkContext.sharePreferenceAccessor.putLong(PP3CSharePreferenceAccessorIF.GEO_UPDATE_LAST_TIME_KEY, updateTime)
            }
            // Callbacks run after the lock is released, in registration order, because the map is
            // a LinkedHashMap.
            completeCallbacks.values.forEach { it() }
            return true
        } catch (e: Exception) {
            return false
        }
    }

    private fun updateGeoFiles(): Boolean {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(("android/" + sdkContext.applicationContext.packageName).toByteArray())
            .joinToString("") { "%02x".format(it) }
        val folder = "ppsdk3-s3/$digest/geo/list/"
        val query = "?t=${sdkContext.appSettingAccessor.geoResourceUpdateTime}&uuid=${sdkContext.userDataAccessor.uuid}"

        // S3の一覧（パス → 更新日時）
        val indexFiles = LinkedHashMap<String, String>()
        var page = 0
        do {
            page += 1
            // Pages are fetched as index1, index2 and so on, until a page reports that it is not
            // truncated. If any page fails, the whole sync fails.
            val index = sdkContext.s3ResourceAccessor.listObjects("${folder}index$page.json.gz$query") ?: return false
            index.files.filter { !it.s3Key.endsWith("/") }.forEach { indexFiles[index.prefix + it.s3Key] = it.fileLastModified }
        } while (index.isTruncated)

        // DBに保存済みのパス
        val storedFiles = HashMap<String, String>()
        var lastPath: String? = null
        while (true) {
            val rows = geoContext.geoDBAccessor.getGeoS3FilePathDataList(lastPath, 1000) ?: return false
            rows.forEach { storedFiles[it.geoS3FilePath] = it.lastUpdateTime }
            // Uses keyset paging: each call starts after the last path seen. Example: 2500 rows
            // arrive as 1000, 1000 and 500, and the short page ends the loop.
            if (rows.size < 1000) break
            lastPath = rows.last().geoS3FilePath
        }

        val success = AtomicBoolean(true)
        for (path in storedFiles.keys) {
            if (!indexFiles.containsKey(path) && !geoContext.geoDBAccessor.deleteGeoDBDataByGeoS3FilePath(path)) {
                success.set(false)
            }
        }
        val downloads = ArrayList<PP3CS3Obj>()
        indexFiles.forEach { (path, modified) ->
            if (storedFiles[path] != modified) downloads.add(PP3CS3Obj(path + query, modified))
        }
        sdkContext.s3ResourceAccessor.getMultiObj(downloads) { obj, data ->
            if (!saveGeoFile(obj, data)) success.set(false)
        }
        return success.get()
    }

    private fun saveGeoFile(obj: PP3CS3Obj, data: String?): Boolean {
        if (data == null) return false
        // クエリ部分を除いたパスを保存する
        val path = obj.url.substringBefore("?")
        val entity = PP3GGeoS3FilePathDBEntity().apply {
            geoS3FilePath = path
            lastUpdateTime = obj.s3FileLastModified
            updateFlag = true
        }
        return geoContext.geoDBAccessor.registerOrUpdateGeoS3FilePath(entity) &&
                geoContext.geoDBAccessor.registerGeoDBData(data, path, obj.s3FileLastModified)
    }
}

/**
 * 定期ジオリソース更新タスク
 */
internal class UpdateGeoResourceTask(private val manager: GeoResourceManager) :
    PP3CBaseTask(PP3CTaskManagerIF.JOB_UPDATE_GEO_RESOURCE) {
    override fun doTask(context: Context): Int = if (manager.performUpdate()) 0 else 1
}

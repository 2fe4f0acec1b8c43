package jp.co.evvetro.ppsdk.core.s3access

import android.util.Pair
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3IndexDataEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3Obj
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ObjIndex
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ResourceAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import org.json.JSONObject

/**
 * Accessor for S3 resources such as objects and lists.
 *
 * @property sdkContext The SDK context, which provides access to the application context.
 */
class S3ResourceAccessor(private val sdkContext: PP3CSDKContextIF) : PP3CS3ResourceAccessorIF {

    companion object {
        private const val API_POINT_URL = "https://sdk-data.example/"
    }

    /**
     * Get multiple objects based on a list of keys from S3.
     *
     * @param s3Objs List of PP3CS3Obj objects, each representing an S3 object.
     * @param callback Callback that receives each retrieved S3 object and its data.
     */
    override fun getMultiObj(s3Objs: ArrayList<PP3CS3Obj>, callback: (p1: PP3CS3Obj, p2: String?) -> Unit) {
        // At most three fetches run at once. Callbacks run on pool threads, not on the caller's
        // thread.
        val executor = Executors.newFixedThreadPool(3)
        for (s3Obj in s3Objs) {
            // A failed fetch still reaches the callback, with null data.
            executor.execute { deliverObject(this, s3Obj, callback) }
        }
        executor.shutdown()
        // This blocks the caller for up to 3 minutes. Tasks still running after that are not
        // cancelled and may invoke the callback after this returns.
        executor.awaitTermination(3L, TimeUnit.MINUTES)
    }

    /**
     * Fetches a single object from S3 using the provided path.
     *
     * @param url The path of the object to fetch.
     * @return String representation of the fetched object, or null on failure.
     */
    override fun getObject(url: String): String? {
        // The path is appended as is. It must carry the ".json?" or ".json.gz?" form that
        // requestWithHistory needs in order to return a body.
        val sendUrl = API_POINT_URL + url
        val headers = ArrayList<Pair<String?, String>>()
        return S3RequestHelper.requestWithHistory(sdkContext.applicationContext, sdkContext.sharePreferenceAccessor, sendUrl, headers)
    }

    /**
     * Lists objects in S3 based on the provided index file path.
     *
     * @param listFilePath The path of the index file to fetch.
     * @return The PP3CS3ObjIndex containing the list of objects or null in case of failure.
     */
    override fun listObjects(listFilePath: String): PP3CS3ObjIndex? {
        val headers = ArrayList<Pair<String?, String>>()
        val listUrl = API_POINT_URL + listFilePath
        val resStr = S3RequestHelper.requestWithHistory(sdkContext.applicationContext, sdkContext.sharePreferenceAccessor, listUrl, headers)
            ?: return null

        val s3IndexObject = PP3CS3ObjIndex()
        try {
            val res = JSONObject(resStr)
            // Success is signalled by status_code 2000 in the body, separate from HTTP 200. A
            // missing status_code or prefix throws and also yields null.
            if (2000 != res.getInt("status_code")) {
                return null
            }
            // is_truncated defaults to false when absent.
            s3IndexObject.isTruncated = res.optBoolean("is_truncated", false)
            s3IndexObject.prefix = res.getString("prefix")
            val files = res.optJSONArray("files")
            if (files != null) {
                for (i in 0 until files.length()) {
                    val file = files.getJSONObject(i)
                    val s3IndexDataEntity = PP3CS3IndexDataEntity()
                    // An entry lacking rpath or last_modified is skipped while the others are
                    // kept. A non-object entry throws to the outer catch and yields null for the
                    // whole index.
                    try {
                        s3IndexDataEntity.s3Key = file.getString("rpath")
                        s3IndexDataEntity.fileLastModified = file.getString("last_modified")
                        s3IndexObject.files.add(s3IndexDataEntity)
                    } catch (e: Exception) {
                    }
                }
            }
        } catch (e: Exception) {
            return null
        }
        return s3IndexObject
    }

    /**
     * Delivers a single object to the callback.
     *
     * @param s3ResourceAccessor The S3ResourceAccessor used for fetching the object.
     * @param s3Obj The S3 object to deliver.
     * @param callback Callback that receives the fetched S3 object and its data.
     */
    private fun deliverObject(s3ResourceAccessor: S3ResourceAccessor, s3Obj: PP3CS3Obj, callback: (p1: PP3CS3Obj, p2: String?) -> Unit) {
        try {
            val getRes = s3ResourceAccessor.getObject(s3Obj.url)
            // An exception thrown by the callback is caught here, so it does not stop the other
            // deliveries.
            callback.invoke(s3Obj, getRes)
        } catch (e: Exception) {
        }
    }
}

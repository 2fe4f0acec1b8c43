// Stand-in for the PPSDK servers (not to be had here), reached at the SDK's own URLs through
// stubserver.StubHttps: the API host sdk-api.example (app authentication, user info, log sink) and
// the data host sdk-data.example (S3-style listing and objects, gzip bodies). It answers from the
// request and from what a test hands it: the apps' keys and settings, the users' info, the files.
package ppsdkserver

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject
import stubserver.StubHttps

object PPSDKServer {
    /** Each app's auth key, by package name. */
    val appKeys = ConcurrentHashMap<String, String>()
    /** What the app authentication answers an app (JSON), by package name. */
    val appSettings = ConcurrentHashMap<String, String>()
    /** What user info answers (JSON), by uuid. */
    val userInfo = ConcurrentHashMap<String, String>()
    /** The data host's files, by path (no leading slash), with their last-modified time. */
    val files = ConcurrentHashMap<String, Pair<String, Long>>()
    /** The log sink's requests, in order. */
    val logs = CopyOnWriteArrayList<JSONObject>()
    /** Files per listing page. */
    var pageSize = 100

    fun start() {
        appKeys.clear(); appSettings.clear(); userInfo.clear(); files.clear(); logs.clear(); pageSize = 100
        StubHttps.serve("sdk-api.example", 443) { api(it) }
        StubHttps.serve("sdk-data.example", 443) { data(it) }
    }

    private fun api(ex: HttpExchange) {
        val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifEmpty { "{}" })
        when (ex.requestURI.path) {
            "/api/appauth" -> authenticated(ex, body, "PP3API-APPAUTH") { appSettings[it] }
            "/api/userinfo" -> authenticated(ex, body, "PP3API-USERINFO") { userInfo[body.getString("uuid")] ?: "{}" }
            "/api/log" -> {
                logs.add(body)
                reply(ex, 200, "{\"status_code\":2000}".toByteArray())
            }
            else -> reply(ex, 404, null)
        }
    }

    /** 400 without the fields, 401 unless app_auth is the HMAC-SHA256 of today's target under the app's key. */
    private fun authenticated(ex: HttpExchange, body: JSONObject, prefix: String, answer: (String) -> String?) {
        if (!body.has("app") || !body.has("uuid") || !body.has("app_auth") || body.optString("os") != "android") {
            return reply(ex, 400, null)
        }
        val app = body.getString("app")
        val key = appKeys[app] ?: return reply(ex, 401, null)
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA256")) }
        val expected = mac.doFinal("${prefix}_android_${app}_$day".toByteArray()).joinToString("") { "%02x".format(it) }
        if (expected != body.getString("app_auth")) return reply(ex, 401, null)
        val text = answer(app) ?: return reply(ex, 404, null)
        reply(ex, 200, text.toByteArray())
    }

    /** A listing (<folder>/list/index<page>.json[.gz]) of the folder's files, else the file; .gz paths are sent gzipped. */
    private fun data(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/")
        val list = Regex("(.*/)list/index(\\d+)\\.json(\\.gz)?").matchEntire(path)
        val text = if (list != null) {
            val prefix = list.groupValues[1]
            val names = files.keys.filter { it.startsWith(prefix) && !it.startsWith(prefix + "list/") }.sorted()
            val page = list.groupValues[2].toInt()
            val shown = names.drop((page - 1) * pageSize).take(pageSize)
            JSONObject().put("status_code", 2000).put("is_truncated", names.size > page * pageSize).put("prefix", prefix)
                .put("files", JSONArray(shown.map { JSONObject().put("rpath", it.removePrefix(prefix)).put("last_modified", files[it]!!.second.toString()) }))
                .toString()
        } else {
            files[path]?.first ?: return reply(ex, 404, null)
        }
        val bytes = text.toByteArray()
        reply(ex, 200, if (path.endsWith(".gz")) ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray() else bytes)
    }

    private fun reply(ex: HttpExchange, code: Int, bytes: ByteArray?) {
        ex.sendResponseHeaders(code, if (bytes == null || bytes.isEmpty()) -1 else bytes.size.toLong())
        bytes?.let { ex.responseBody.write(it) }
        ex.close()
    }
}

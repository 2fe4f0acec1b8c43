package jp.co.evvetro.ppsdk.core.s3access

import android.content.Context
import android.text.TextUtils
import android.util.Pair
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF
import jp.co.evvetro.ppsdk.core.util.DebugModeChecker
import org.json.JSONArray
import org.json.JSONObject

/**
 * Helper class for performing HTTP requests to S3 resources with debug history recording.
 */
object S3RequestHelper {

    /**
     * Performs an HTTP GET request to the specified URL and records debug history if enabled.
     *
     * @param context The application context.
     * @param sharePreferenceAccessor Accessor for SharedPreferences.
     * @param url The URL to request.
     * @param header The HTTP headers associated with the request.
     * @return The body of the response as a String, or null in case of an error.
     */
    fun requestWithHistory(
        context: Context,
        sharePreferenceAccessor: PP3CSharePreferenceAccessorIF,
        url: String,
        header: ArrayList<Pair<String?, String>>,
    ): String? {
        var request: HttpURLConnection? = null
        var requestObj = JSONObject()
        var responseCode = ""
        var responseData: String? = null
        var headerFieldsJson = ""
        // This stays false if the debug check throws, and then the finally block records no
        // history.
        var isDebugMode = false
        val requestParams = HashMap<String?, String>()

        try {
            isDebugMode = DebugModeChecker.isDebugMode(context)
            
            // Open connection and send request
            request = openConnection(url, header)
            
            // Only request details are captured here. The response fields are added in finally, so
            // failed requests are recorded too.
            if (isDebugMode) {
                requestObj.put("request_time", System.currentTimeMillis())
                requestObj.put("request_url", url)
                requestObj.put("request_method", "GET")
                requestObj.put("request_headers", header)
                requestObj.put("request_queryParams", requestParams)
                requestObj.put("request_requestBody", JSONObject())
            }

            request?.let { conn ->
                // Retrieve HTTP headers
                if (conn.headerFields.isNotEmpty()) {
                    val headerArray = JSONArray()
                    var index = 1
                    for (field in conn.headerFields) {
                        if (field.key == "X-Cache") {
                            // Checks for a cache hit; the result is not used
                            val cacheStatus = field.value[0]
                            cacheStatus.contains("Hit")
                        }

                        if (isDebugMode) {
                            val h = JSONObject()
                            // A header entry with a null key gets a placeholder key with a
                            // counter. The counter advances only for keyless entries, so each such
                            // entry stays distinct in the history.
                            h.put((if (field.key != null) field.key else "キー無し_" + index++)!!, field.value)
                            headerArray.put(h)
                        }
                    }
                    if (headerArray.length() > 0) {
                        headerFieldsJson = headerArray.toString()
                    }
                }
                responseCode = conn.responseCode.toString()
                // Process response based on its status code
                if (conn.responseCode == 200) {
                    // The body is read only for status 200 and only when the URL contains ".json?"
                    // (plain text) or ".json.gz?" (gzip). Any other URL, including one without a
                    // query string, returns null.
                    if (url.indexOf(".json?") != -1) {
                        val response = StringBuilder()
                        // Lines are joined without separators, so line breaks in the body are
                        // dropped.
                        BufferedReader(InputStreamReader(conn.inputStream)).forEachLine { response.append(it) }
                        responseData = response.toString()
                    } else if (url.indexOf(".json.gz?") != -1) {
                        val gzipStream = GZIPInputStream(conn.inputStream)
                        val reader = BufferedReader(InputStreamReader(gzipStream, "utf-8"))
                        val decodedText = StringBuffer()
                        // Lines are joined without separators
                        while (true) {
                            val line = reader.readLine() ?: break
                            decodedText.append(line)
                        }
                        responseData = decodedText.toString()
                    }
                }
                try {
                    conn.disconnect()
                } catch (e: Exception) {
                }
            }

        } catch (e: Exception) {
        } finally {
            // This runs after an exception too, so a failed request is stored with an empty
            // response code and null data.
            if (isDebugMode) {
                requestObj.put("request_response_code", responseCode)
                requestObj.put("request_response_data", responseData)
                requestObj.put("request_response_headers", headerFieldsJson)
                recordHistory(sharePreferenceAccessor, requestObj)
            }
        }

        // Null on any exception, on a non-200 status, or for a URL matching neither suffix.
        return responseData
    }

    /**
     * Records the history of the request and response for debugging or diagnostic purposes.
     *
     * @param sharePreferenceAccessor Accessor for SharedPreferences.
     * @param requestObj A JSONObject containing details of the request and response.
     */
    private fun recordHistory(sharePreferenceAccessor: PP3CSharePreferenceAccessorIF, requestObj: JSONObject) {
        try {
            val REQUEST_URL_HISTORY = "debug.request_url_history"

            // History is a JSON array string under this key, and each call appends one entry. A
            // missing or empty value starts a new array.
            val allHistoryString = sharePreferenceAccessor.getString(REQUEST_URL_HISTORY, null)
            val historyJSON = if (!TextUtils.isEmpty(allHistoryString)) {
                JSONArray(allHistoryString)
            } else {
                JSONArray()
            }
            historyJSON.put(requestObj)
            sharePreferenceAccessor.putString(REQUEST_URL_HISTORY, historyJSON.toString())

        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * Sets up an HTTP connection with the given URL and headers.
     *
     * @param sendUrl The URL for the HTTP request.
     * @param headers The headers associated with the HTTP request.
     * @return The configured HttpURLConnection object, or null in case of an error.
     */
    fun openConnection(
        sendUrl: String,
        headers: ArrayList<Pair<String?, String>>,
    ): HttpURLConnection? {
        // Create an HttpURLConnection instance
        var con: HttpURLConnection? = null
        try {
            // Open the connection and specify the request method as GET
            con = URL(sendUrl).openConnection() as HttpURLConnection
            // Both timeouts are 60000 ms, i.e. 60 s each for connect and read.
            con.readTimeout = 60000
            con.connectTimeout = 60000
            con.requestMethod = "GET"

            try {
                // The User-Agent is copied from the http.agent system property. It is skipped when
                // that property is unset or empty.
                val systemUserAgent = System.getProperty("http.agent")
                if (!TextUtils.isEmpty(systemUserAgent)) {
                    con.setRequestProperty("User-Agent", systemUserAgent)
                }
            } catch (ex: Exception) {
            }

            // Set request headers
            for (header in headers) {
                // Values are trimmed but keys are not. A repeated key replaces the earlier value,
                // and a null key throws, making this method return null.
                con.setRequestProperty(header.first, header.second.trim())
            }

            // Any failure up to and including connect (bad URL, timeout, unreachable host) returns
            // null instead of throwing.
            con.connect()
        } catch (e: Exception) {
            e.printStackTrace()
            con = null
        }
        return con
    }
}

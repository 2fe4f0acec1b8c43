/*
 * Builds and sends HTTP requests for the SDK and returns each answer as a pair of status-code text
 * and body text. The two request builders put OS, package, UUID and a timestamp into a JSON body.
 * They add a keyed value computed over a string that contains the current UTC date, then pass the
 * body to requestUrl. requestUrl opens an HttpURLConnection and writes the body for POST. In debug
 * mode it also appends a record of the request and response to a JSON array kept in shared
 * preferences. sendMultiLog spreads log payloads over three threads that call requestUrl and share
 * a stop flag, so tasks that start after a non-200 answer send nothing.
 */
package jp.co.evvetro.ppsdk.core.network

import android.text.TextUtils
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSendObj
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.util.AuthHashUtil
import jp.co.evvetro.ppsdk.core.util.DebugModeChecker
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * ネットワークアクセサ実装
 *
 * @property sdkContext コンテキスト
 */
internal class NetworkAccessorImpl(
        private val sdkContext: PP3CSDKContextIF
): PP3CNetworkAccessorIF {

    /**
     * Request app auth
     *
     * @param appAuthUrl APPAuth URL
     * @param packageName パッケージ名
     * @param appAuthKey AppAuthキー
     * @return Pair(responseCode, responseData)
     * @throws Throwable エラー発生時
     */
    override fun requestAppAuth(appAuthUrl: String, packageName: String, appAuthKey: String): Pair<String?, String?> {
        // Content-type is always JSON, and User-Agent is added only when the shared default is
        // non-null.
        val headers = HashMap<String, String>()
        headers["Content-type"] = "application/json"
        PP3CNetworkAccessorIF.defaultUserAgent?.let{
            headers["User-Agent"] = it
        }
        val queryParams = HashMap<String, String>()
        val requestBody = JSONObject()
        // Milliseconds since the epoch, written as decimal text.
        val nowTs: String = Date().time.toString()
        requestBody.put("os", "android")
        requestBody.put("app", packageName)
        requestBody.put("uuid", sdkContext.userDataAccessor.getUuid())
        requestBody.put("time", nowTs)
        // The string joins a fixed prefix, "android", the package name and the UTC date as
        // yyyyMMdd. For package com.example.app it becomes
        // "PP3API-APPAUTH_android_com.example.app_" plus eight digits. If formatting throws, the
        // date part is empty and the string ends with the underscore.
        val targetStr = "PP3API-APPAUTH_android_${packageName}_${
            try {
                val calendarForUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                val simpleDateFormatForUTC = SimpleDateFormat("yyyyMMdd", Locale.US)
                simpleDateFormatForUTC.timeZone = TimeZone.getTimeZone("UTC")
                simpleDateFormatForUTC.format(calendarForUTC.time)
            } catch (ignore: Exception) {
                ""
            }}"
        // appAuthKey itself never goes into the body; only the output of AuthHashUtil.encrypt over
        // targetStr does.
        requestBody.put("app_auth", AuthHashUtil.encrypt(appAuthKey, targetStr))
        // Only this request carries ppsdk_ver; requestGetUserInfo omits it.
        requestBody.put("ppsdk_ver", "3.7.0")

        // queryParams is empty, so requestUrl uses appAuthUrl unchanged.
        return requestUrl("POST", headers, appAuthUrl, queryParams, requestBody.toString())
    }

    /**
     * Builds the same body as requestAppAuth but with a different prefix in the signed string and
     * without ppsdk_ver, then sends it with POST to the given URL.
     */
    override fun requestGetUserInfo(appAuthUrl: String, packageName: String, appAuthKey: String): Pair<String?, String?> {
        val headers = HashMap<String, String>()
        headers["Content-type"] = "application/json"
        PP3CNetworkAccessorIF.defaultUserAgent?.let{
            headers["User-Agent"] = it
        }
        val queryParams = HashMap<String, String>()
        val requestBody = JSONObject()
        val nowTs: String = Date().time.toString()
        requestBody.put("os", "android")
        requestBody.put("app", packageName)
        requestBody.put("uuid", sdkContext.userDataAccessor.getUuid())
        requestBody.put("time", nowTs)
        // Because only the prefix differs, the same key and day give a different app_auth than
        // requestAppAuth does.
        val targetStr = "PP3API-USERINFO_android_${packageName}_${
            try {
                val calendarForUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                val simpleDateFormatForUTC = SimpleDateFormat("yyyyMMdd", Locale.US)
                simpleDateFormatForUTC.timeZone = TimeZone.getTimeZone("UTC")
                simpleDateFormatForUTC.format(calendarForUTC.time)
            } catch (ignore: Exception) {
                ""
            }}"
        requestBody.put("app_auth", AuthHashUtil.encrypt(appAuthKey, targetStr))

        return requestUrl("POST", headers, appAuthUrl, queryParams, requestBody.toString())
    }

    /**
     * Request url
     *
     * @param method メソッド(GET/POST)
     * @param headers ヘッダ一覧
     * @param url　URL
     * @param queryParams クエリーパラメータ
     * @param requestBody リクエストボディ
     * @return Pair(responseCode, responseData)
     * @throws Throwable 通信エラー以外のエラー発生時
     */
    override fun requestUrl(method: String, headers: HashMap<String, String>, url: String, queryParams: HashMap<String, String>, requestBody: String): Pair<String?, String?> {
        // If a network exception hits before the status code is read, this (null, null) pair is
        // what the caller gets back.
        var result: Pair<String?, String?> = Pair(null, null)
        var error: Throwable? = null
        var connection: HttpURLConnection? = null
        // Stays false if the debug check itself throws, so no history entry is written in that
        // case.
        var isDebugMode: Boolean = false
        var responseHeaders: String = ""
        val requestResponseLogObj = JSONObject()
        try {
            isDebugMode = DebugModeChecker.isDebugMode(sdkContext.applicationContext)
            if (isDebugMode) {
                // 请求info设定
                // 请求时间 请求方式 请求URL 请求头 查询参数 请求信息
                requestResponseLogObj.put("request_time", System.currentTimeMillis())
                requestResponseLogObj.put("request_url", url)
                requestResponseLogObj.put("request_method", method)
                requestResponseLogObj.put("request_headers", headers)
                requestResponseLogObj.put("request_queryParams", queryParams)
                requestResponseLogObj.put("request_requestBody", requestBody)
            }

            var encodeParamsStr: String = url
            // The query string is added only when queryParams is non-empty.
            // For example, {"a": "b c"} gives url?a=b+c. HashMap order decides the parameter
            // order.
            if (queryParams.size > 0) {
                var paramStr = ""
                for (entry in queryParams.entries) {
                    val key = entry.key
                    val value = entry.value
                    if (paramStr.isNotEmpty()) {
                        paramStr += "&"
                    }
                    paramStr += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
                }
                encodeParamsStr = "$url?$paramStr"
            }
            connection = URL(encodeParamsStr).openConnection() as HttpURLConnection
            connection.requestMethod = method
            // Redirects are not followed, so a 3xx answer comes back as its code with null data.
            connection.instanceFollowRedirects = false
            // The body is written further down only when the method is exactly "POST".
            connection.doOutput = if (method == "GET") false else true
            connection.doInput = true
            // Connect gets 3 seconds and each read 30 seconds; exceeding either raises
            // SocketTimeoutException, which is caught below.
            connection.connectTimeout = 3000
            connection.readTimeout = 30000
            // set headers
            for (entry in headers.entries) {
                // Request properties must be set before connect(), since HttpURLConnection rejects
                // changes once connected.
                connection.setRequestProperty(entry.key, entry.value)
            }

            // set body
            connection.connect()
            if (method == "POST") {
                val os = connection.outputStream
                // Closing the PrintStream closes the connection's output stream, which sends the
                // body before the response is read.
                PrintStream(os).apply {
                    print(requestBody)
                }.run{
                    close()
                }
            }

            // 取得response headers
            responseHeaders = ""
            // Response headers are collected only in debug mode, and only for the history record.
            if (isDebugMode && connection.headerFields.isNotEmpty()) {
                val headersArray = JSONArray()
                var headerIndex = 1
                for (headerEntry in connection.headerFields.entries) {
                    // キー無し Status Line
                    val headerObj = JSONObject()
                    // HttpURLConnection reports the status line under a null key. Such entries get
                    // "キー無し_1", "キー無し_2" and so on, and the index moves only for null keys. Each
                    // value is a list, stored as a JSON array.
                    headerObj.put(headerEntry.key ?: "キー無し_${headerIndex++}", headerEntry.value)
                    headersArray.put(headerObj)
                }
                responseHeaders = if (headersArray.length() > 0) headersArray.toString() else ""
            }

            // make result
            val responseCode = connection.responseCode
            // Any code other than 200, including 201 or 204, gives data null; a 404 yields ("404",
            // null).
            result = if (responseCode != HttpURLConnection.HTTP_OK) {
                Pair(responseCode.toString(), null)
            } else { // read response data
                // The body is read only for a 200 answer.
                val responseData = readStream(BufferedInputStream(connection.inputStream))
                Pair(responseCode.toString(), responseData)
            }
        } catch (e: SocketTimeoutException) {
            // 通信エラー時はその時点の結果を返す
        } catch (e: IOException) {
            // 通信エラー時はその時点の結果を返す
        } catch (e: InterruptedException) {
            // 通信エラー時はその時点の結果を返す
        } catch (e: Throwable) {
            // Other throwables are held rather than thrown at once, so that the connection is
            // closed and the debug record written before the rethrow at the end.
            error = e
        }

        // Runs in every outcome, since each exception type is caught above.
        connection?.disconnect()
        if (isDebugMode) {
            // After a network error these hold whatever result had reached, often null code and
            // null data.
            requestResponseLogObj.put("request_response_code", result.first)
            requestResponseLogObj.put("request_response_data", result.second)
            requestResponseLogObj.put("request_response_headers", responseHeaders)
            val sharePreferenceAccessor = sdkContext.sharePreferenceAccessor
            try {
                // sendMultiLog sends in parallel: one request at a time reads, extends and stores the history.
                synchronized(sharePreferenceAccessor) {
                    // リクエストURL履歴の取得 ＆ 新規リクエストURLの追加 ＆ 保存
                    // json arrayをjson文字列に変換し、型はstring
                    // リクエストURLのjson arrayからURL履歴取得、型はjson array
                    val requestUrlHistoryStr: String? =
                        sharePreferenceAccessor.getString("debug.request_url_history", null)
                    // A null or empty stored value starts a new array. Stored text that is not a
                    // valid JSON array throws, which the catch below absorbs, so no entry is
                    // added.
                    val requestUrlHistory: JSONArray = if (!TextUtils.isEmpty(requestUrlHistoryStr)) {
                        JSONArray(requestUrlHistoryStr)
                    } else {
                        JSONArray()
                    }
                    // Each debug-mode call appends exactly one entry.
                    requestUrlHistory.put(requestResponseLogObj)
                    sharePreferenceAccessor.putString(
                        "debug.request_url_history",
                        requestUrlHistory.toString()
                    )
                }
            } catch (ex: Exception) {
                // 履歴の保存に失敗しても結果には影響させない
            }
        }
        // Only non-network errors reach the caller as exceptions; network failures come back as a
        // result pair.
        if (error != null) throw error
        return result
    }

    /**
     * Send multi log
     *
     * @param headers ヘッダ一覧
     * @param url URL
     * @param logSendObjs ログ送信データリスト
     */
    override fun sendMultiLog(headers: HashMap<String, String>, url: String, logSendObjs: ArrayList<PP3CLogSendObj>) {
        // Three threads, so at most three log requests are in flight at once.
        val threadPool: ExecutorService = Executors.newFixedThreadPool(3)
        // Shared by every task and starts false. Once any task sets it, tasks that begin later
        // return without sending.
        val stopProcessingFlg = Ref.BooleanRef()

        // 送信処理
        for (logSendObj in logSendObjs) {
            // Tasks run in no fixed order among the three threads.
            threadPool.execute { sendLogRequest(stopProcessingFlg, this, headers, url, logSendObj) }
        }
        // shutdown lets queued tasks finish but accepts no new ones.
        threadPool.shutdown()
        // Blocks the caller for up to three minutes. The return value is ignored, so on timeout
        // the method returns while tasks may still be running.
        threadPool.awaitTermination(3, TimeUnit.MINUTES)
    }

    companion object {
        /**
         * ネットワーク要求の送信
         *
         * @param stopProcessingFlg 処理停止FLG
         * @param networkAccessor ネットワークアクセサ
         * @param headers ヘッダ一覧
         * @param url URL
         * @param logSendObj ログ送信データ
         */
        private fun sendLogRequest(stopProcessingFlg: Ref.BooleanRef, networkAccessor: NetworkAccessorImpl, headers: HashMap<String, String>, url: String, logSendObj: PP3CLogSendObj) {
            // The flag is checked only at the start, so a request already in flight still
            // completes and calls its callback.
            if (stopProcessingFlg.element) {
                return
            }
            try {
                // send request start
                val queryParams = HashMap<String, String>()
                val result = networkAccessor.requestUrl("POST", headers, url, queryParams, logSendObj.requestBody)
                // A null code from a network error also differs from "200", so it stops later
                // tasks too.
                if (result.first != "200") {
                    stopProcessingFlg.element = true
                }
                // The callback gets both failures and successes. An exception from it, or from
                // requestUrl, is caught below and does not reach the pool.
                logSendObj.getCallback().invoke(result.first, result.second)
            } catch (e: Exception) {
                // 送信失敗時は何もしない
            }
        }

        /**
         * 返されたデータの読み込み
         *
         * @param inputStream 返されたデータ
         * @return string データ
         */
        private fun readStream(inputStream: BufferedInputStream): String {
            // InputStreamReader uses the default charset. forEachLine closes the reader after the
            // last line, which also closes the connection's input stream.
            val bufferedReader = BufferedReader(InputStreamReader(inputStream))
            val sb = StringBuilder()
            bufferedReader.forEachLine(LineCollector(sb))
            return sb.toString()
        }
    }
}

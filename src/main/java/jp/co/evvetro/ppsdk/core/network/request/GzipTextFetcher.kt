/*
 * Downloads a gzip-compressed UTF-8 response through HttpConnections.openConnection and returns it
 * as one string. It returns an empty string when the connection is null, the status is not 200, or
 * any step throws, including an invalid gzip body.
 */
package jp.co.evvetro.ppsdk.core.network.request

import jp.co.evvetro.ppsdk.core.network.common.HttpConnections
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.util.zip.GZIPInputStream

/**
 * テキストデータ通信(GZIP取得向け)クラス
 */
class GzipTextFetcher : TextFetcher {
    override fun fetchText(url: String): String {
        var result = ""
        try {
            val connection = HttpConnections.openConnection(url)
            if (null == connection) {
                return result
            }
            val code = connection.getResponseCode()

            if (HttpURLConnection.HTTP_OK == code) {
                var `is` = connection.getInputStream()
                `is` = GZIPInputStream(`is`)
                val reader = BufferedReader(InputStreamReader(`is`, "utf-8"))
                var line: String?
                val buf = StringBuffer()
                // readLine strips line breaks, so lines "a" and "b" join as "ab" with no newline
                // between them.
                while ((reader.readLine().also { line = it }) != null) {
                    buf.append(line)
                }
                result = buf.toString()
                // 読み込み成功時のみ切断する
                try {
                    connection.disconnect()
                } catch (ignore: Exception) {
                }
            }
        } catch (ignore: Exception) {
        }
        // Still empty unless the body was fully read, because result is assigned only after the
        // loop ends.
        return result
    }
}

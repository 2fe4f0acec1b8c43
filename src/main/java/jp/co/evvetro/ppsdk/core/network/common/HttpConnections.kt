/*
 * Opens a GET connection to the given URL with one-minute timeouts and the system user agent. It
 * returns the HttpURLConnection already connected, or null if any step throws.
 */
package jp.co.evvetro.ppsdk.core.network.common

import android.os.Build
import android.text.TextUtils
import java.net.HttpURLConnection
import java.net.URL

/**
 * Httpコネクションユーティリティ
 */
open abstract class HttpConnections {

    companion object {
        @JvmStatic
        fun openConnection(requestUrl: String): HttpURLConnection? {
            try {
                val url = URL(requestUrl)
                if (Build.VERSION.SDK_INT < 8) {
                    // http.keepAlive: HttpURLConnection
                    System.setProperty("http.keepAlive", "false")
                }
                val connection = url.openConnection() as HttpURLConnection
                // 100 * 600 is 60000 ms, so connecting and reading may each wait up to one minute.
                connection.setReadTimeout(100 * 600)
                connection.setConnectTimeout(100 * 600)
                connection.setRequestMethod("GET")
                try {
                    // User-Agent, http.agent: HttpURLConnection
                    val sysAgent = System.getProperty("http.agent")
                    // The header is set only when http.agent holds text. Any error here is
                    // ignored, so the connection still opens.
                    if (!TextUtils.isEmpty(sysAgent)) {
                        connection.setRequestProperty("User-Agent", sysAgent)
                    }
                } catch (ignore: Exception) {
                }
                connection.connect()
                return connection
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // This is reached only after an exception, so callers must check for null.
            return null
        }
    }
}

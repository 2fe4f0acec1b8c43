/*
 * Reports whether the device has a connected active network, using
 * ConnectivityManager.activeNetworkInfo and logging each outcome.
 */
package analytics

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log

class NetworkUtils {
    companion object {
        /**
         * ロギング時に利用するタグを取得します
         */
        private val tag = "NetworkUtils"

        /**
         * ネットワークが使用可能かどうかチェックします
         */
        fun isNetworkAvailable(ctx: Context): Boolean {
            Log.d(tag, "start check network status")
            var status = false
            val connectivityManager =
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // runCatching keeps a failure of the lookup, such as a SecurityException when the
            // network-state permission is missing, from escaping; the loop below handles it.
            val networkInfoRes = runCatching {
                connectivityManager.activeNetworkInfo
            }
            // The do-while(false) with a labelled break is a single-pass block: status stays false
            // on an exception or a null NetworkInfo (no active network), and becomes isConnected
            // otherwise.
            node@ do {
                val ex = networkInfoRes.exceptionOrNull()
                if (ex != null) {
                    Log.e(tag, "failed get network status,", ex)
                    break@node
                }
                val networkInfo = networkInfoRes.getOrNull()
                if (networkInfo != null) {
                    status = networkInfo.isConnected
                    break@node
                }
                Log.e(tag, "failed to get networkinfo,,,")
            } while (false)
            Log.d(tag, "network status available is $status")
            return status
        }
    }
}

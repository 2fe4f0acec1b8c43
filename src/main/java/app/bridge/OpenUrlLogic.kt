/*
 * Opens the "targetUrl" parameter with an ACTION_VIEW intent from the main activity, and the
 * system picks the app that handles the URI. If params are missing, this is logged and the result
 * stays unmarked. Exceptions from parsing or from startActivity are caught and logged, and the
 * result built so far is returned.
 */
package app.bridge

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import logic.BaseLogic
import logic.JsonActionHandler
import org.json.JSONObject

/**
 *
 *  表示URL切替ロジック
 *
 */
class OpenUrlLogic: BaseLogic(), JsonActionHandler {

    companion object {
        private const val TAG = "OpenUrlLogic"
    }

    /*--------------------------------------------------------------------------------
     * オーバーライド
     *--------------------------------------------------------------------------------
     */
    override fun handle(ctx: Context, params: JSONObject?): JSONObject {
        val ret = createResult()

        try {

            if (params != null) {

                // A missing key becomes an empty string, and that skips the launch.
                val targetUrl = if (params.has("targetUrl"))
                    params.getString("targetUrl") else
                    ""

                if (targetUrl.isNotEmpty()) {
                    // 渡されたURLの表示
                    ctx.findMainActivity()?.run {
                        val intent = Intent(Intent.ACTION_VIEW).also {
                            it.data = Uri.parse(targetUrl)
                        }

                        // Intentを開始
                        startActivity(intent)
                        ret.success()
                    }
                }

                ret.success()

            } else {
                Log.e(TAG, "no parameters exists, $TAG...")
            }

        } catch (t: Throwable) {
            // If startActivity throws, for example when no app can handle the URI, both success
            // calls after it are skipped.
            Log.e(TAG, "error occured,", t)
        }

        return ret
    }
}

/*
 * Takes environment parameters, logs them and reports success for any non-null params without
 * storing or changing anything.
 */
package app.bridge

import android.content.Context
import android.util.Log
import logic.BaseLogic
import logic.JsonActionHandler
import org.json.JSONObject

/**
 * 環境パラメータ適用ロジッククラス
 */
class ApplyEnvParamsLogic : BaseLogic(), JsonActionHandler {
    companion object {
        private const val TAG = "ApplyEnvParamsLogic"
    }

    /**
     * Fails only when params is null.
     */
    override fun handle(ctx: Context, params: JSONObject?): JSONObject {
        val result = createResult()
        try {
            if (null != params) {
                Log.d(TAG, "@@@ applyed enb setting:$params")
                result.success()
            } else {
                Log.e(TAG, "no parameters exists, $TAG...")
            }
        } catch (t: Throwable) {
            Log.e(TAG, "error occured,", t)
        }
        return result
    }
}

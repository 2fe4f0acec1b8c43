/*
 * Converts the incoming JSON into a map with Utils.jsonToMap and passes that map to
 * AppTracker.setUserProfiles.
 */
package app.bridge

import android.content.Context
import analytics.AppTracker
import analytics.Utils
import logic.BaseLogic
import logic.JsonActionHandler
import org.json.JSONObject

/**
 * ユーザプロファイル適用処理を行うLogicクラス
 *
 */
class ApplyUserProfileLogic: BaseLogic(), JsonActionHandler {
    companion object {
        private const val TAG = "ApplyUserProfileLogic"
    }

    override fun handle(ctx: Context, jsonobj: JSONObject?): JSONObject {
        val response = createResult()
        jsonobj?.also {
            val paramMap = Utils.jsonToMap(it)
            paramMap?.apply {
                AppTracker.setUserProfiles(this)
            }
        }
        // Success is set even when the JSON is null or the map conversion gives null, so the
        // caller cannot tell whether profiles were applied.
        response.success()
        return response
    }
}

/*
 * Returns whether NetworkUtils reports the network as available for the context, under
 * isAvailable, in a result always marked successful; the JSON parameter is not read.
 */
package app.bridge

import android.content.Context
import analytics.NetworkUtils
import logic.BaseLogic
import logic.JsonActionHandler
import org.json.JSONObject

/**
 * ネットワーク通信可否状態を確認する
 */
class CheckNetworkStatusLogic: BaseLogic(), JsonActionHandler {
    companion object {
        private const val TAG = "CheckNetworkStatusLogic"
    }

    override fun handle(ctx: Context, obj: JSONObject?): JSONObject {
        val response = createResult()
        response.put("isAvailable", NetworkUtils.isNetworkAvailable(ctx))
        response.success()
        return response
    }
}

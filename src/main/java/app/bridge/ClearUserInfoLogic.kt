/*
 * Clears the user information held in AppPrefs and reports success; on any Throwable it logs it,
 * puts its text under exception and marks the result as failed.
 */
package app.bridge

import android.content.Context
import android.util.Log
import logic.BaseLogic
import logic.JsonActionHandler
import org.json.JSONObject
import prefs.AppPrefs

/**
 * ネイティブ側保持ユーザ情報クリア処理を行うLogicクラス
 *
 */
class ClearUserInfoLogic: BaseLogic(), JsonActionHandler {
    companion object {
        private const val TAG = "ClearUserInfoLogic"
    }

    override fun handle(ctx: Context, jsonobj: JSONObject?): JSONObject {
        val response = createResult()
        try {
            AppPrefs.clearUserInfo(ctx)
            response.success()
        } catch (th: Throwable) {
            Log.e(TAG, "error occured,", th)
            response.put("exception", th.toString())
            response.failure()
        }

        return response
    }

}

/*
 * Reports AppPrefs.isFirstOpen under isFirstOpen in a successful result; any Throwable is logged,
 * its text put under exception, and the result marked failed.
 */
package app.bridge

import android.content.Context
import android.util.Log
import logic.BaseLogic
import logic.JsonActionHandler
import org.json.JSONObject
import prefs.AppPrefs

/**
 * アプリ初回起動判断処理を行うLogicクラス
 *
 */
class ConfirmAppFirstOpenLogic: BaseLogic(), JsonActionHandler {
    companion object {
        private const val TAG = "ConfirmAppFirstOpenLogic"
    }

    override fun handle(ctx: Context, jsonobj: JSONObject?): JSONObject {
        val response = createResult()
        try {
            response.put("isFirstOpen", AppPrefs.isFirstOpen(ctx))
            response.success()
        } catch (th: Throwable) {
            Log.e(TAG, "error occured,", th)
            response.put("exception", th.toString())
            response.failure()
        }

        return response
    }
}

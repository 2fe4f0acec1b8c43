/*
 * Collects pending work from the main activity, here just the result of consumeServerPush, into a
 * JSON array and returns that array as a string under afterProcs.
 */
package app.bridge

import android.content.Context
import android.util.Log
import logic.BaseLogic
import logic.JsonActionHandler
import org.json.JSONArray
import org.json.JSONObject

/**
 * 当アプリ処理を行うLogicクラス
 *
 */
class ConfirmAfterProcForRetBGLogic: BaseLogic(), JsonActionHandler {
    companion object {
        private const val TAG = "ConfirmAfterProcForRetBGLogic"
    }
    override fun handle(ctx: Context, jsonobj: JSONObject?): JSONObject {
        val response = createResult()
        try {
            ctx.findMainActivity()?.let {
                val array = JSONArray()
                Log.d(TAG, "@@@ 後処理確認取得 開始")
                Log.d(TAG, "@@@ サーバーPUSHの有無確認")

                // A null from consumeServerPush leaves the array empty, so afterProcs is sent as
                // "[]".
                it.consumeServerPush()?.also {
                    array.put(it)
                }

                response.put("afterProcs", array.toString())

                response.success()

                Log.d(TAG, "@@@ 後処理確認取得 終了:$response")
            }
        } catch (th: Throwable) {
            Log.e(TAG, "error occured,", th)
        }

        // With no main activity, or after an exception, the result comes back without afterProcs
        // and without success.
        return response
    }
}

/*
 * Requests the location permission through LocationTracker and reports the outcome to an
 * asynchronous bridge callback. handle reads the "openOnly" and "background" flags and reports
 * success at once on API levels below M. In open-only mode it clears MainActivity's result
 * callback and answers right after the request. Otherwise it registers itself with
 * MainActivity.setFlutterResult and keeps the callback in pendingHandler. onPermissionResult later
 * sends the JSON result and clears that field, so it must follow a handle call on the same
 * instance that was not in open-only mode.
 */
package app.bridge

import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build
import android.util.Log
import app.integration.LocationTracker
import logic.AsyncMethodHandler
import logic.BaseLogic
import channel.BridgeRouter
import jp.co.quarotia.activity.MainActivity
import org.json.JSONObject

class OpenLocationSettingLogic : BaseLogic(), AsyncMethodHandler {

    companion object {
        private val TAG = "OpenLocationSettingLogic"
    }

    /**
     * This is set only in the asynchronous path of handle and cleared after one reply.
     * onPermissionResult dereferences it with !!, so it throws if no such handle call came first.
     */
    private var pendingHandler: BridgeRouter.Callback? = null

    override fun handle(ctx: Context, params: JSONObject?, handler: BridgeRouter.Callback) {

        // 開くだけモード
        var isOpenOnly = false
        // バックグラウンド実行確認
        var doBackground = false

        // Each flag is on only when its value reads as the exact string "true". With missing
        // params both flags stay false, which gives the asynchronous, foreground request.
        if (params != null) {
            // 開くだけモードON
            isOpenOnly = (params.has("openOnly")) && (params.getString("openOnly") == "true")
            // バックグランドモードON
            doBackground = (params.has("background")) && (params.getString("background") == "true")
        }

        // Android Marshmallow以前は処理無し
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Runtime permissions start at Marshmallow, so older devices get an immediate success
            // without any request being made.
            val jsonResult = createResult()
            jsonResult.success()
            handler.success(jsonResult.toString())
        } else {
            // アクティビティ保持判定
            val activity = ctx.findMainActivity()

            if (activity != null) {

                if (isOpenOnly) {
                    Log.d(TAG, "@@@ 開くだけモードで設定画面起動")
                    // 開くだけモードの場合コールバック登録しない
                    MainActivity.setFlutterResult(null)
                } else {
                    Log.d(TAG, "@@@ 非同期モードで設定画面起動")
                    // 結果返却用コールバックをここで登録しておく
                    MainActivity.setFlutterResult(this)
                    // 非同期ハンドラを保持
                    pendingHandler = handler
                }

                // 位置情報設定画面へ遷移
                LocationTracker.requireInstance().requestPermission(activity, doBackground)

                if (isOpenOnly) {
                    Log.d(TAG, "@@@ 開くだけモードなのですぐに結果を返却")
                    // このまま即復帰する場合JSON返却
                    val jsonResult = createResult()
                    jsonResult.success()
                    handler.success(jsonResult.toString())
                }
            } else {
                // When no main activity is found, the callback gets an error from sendError, and
                // no permission request or registration takes place.
                sendError("位置情報設定画面Open時Activity取得不可", handler)
            }
        }

    }

    /**
     * Only the first grant result decides the outcome. A refusal carries
     * LocationInfoLogic.getNoPermissionCode() and the message "not permited".
     */
    fun onPermissionResult(grantResults: IntArray) {
        // JSON生成
        val jsonResult = createResult()

        // An empty array, which Android delivers when the request is interrupted, gives null here
        // and is treated as a refusal.
        if (grantResults.firstOrNull() == PERMISSION_GRANTED) {
            // 位置情報権限が付与された場合
            Log.d(TAG, "位置情報権限は付与された")
            jsonResult.success()
        } else {
            // 位置情報権限が拒否された場合
            Log.d(TAG, "位置情報権限は拒否された")
            val keys = BaseLogic.errorKeys
            jsonResult.put(keys.codeKey(), LocationInfoLogic.getNoPermissionCode())
            jsonResult.put(keys.messageKey(), "not permited")

            jsonResult.failure()
        }

        // コールバック通知
        pendingHandler!!.success(jsonResult.toString())
        // After this reset, a second result with no new handle call would throw at the !! above.
        pendingHandler = null
    }
}

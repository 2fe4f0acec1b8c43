/*
 * Stores whether AIBeacon push is on and registers the application as the AIBeacon listener. If
 * QuarotiaFlutterApplication reports that AIBeacon is not initialized, the flag is forced to false
 * and success is returned without touching the SDK. Otherwise "aibeaconPush" equal to "1" stores
 * true and any other value stores false. After that, findApplication(ctx) is set as the listener.
 */
package app.bridge

import android.content.Context
import android.util.Log
import logic.BaseLogic
import logic.JsonActionHandler
import jp.co.bradavio.AIBeaconSDK.AIBeaconManager
import jp.co.quarotia.QuarotiaFlutterApplication
import org.json.JSONObject
import prefs.AppPrefs

/**
 *
 * AIbeaconのユーザープロパティ登録ありなしのフラグ設定ロジック
 *
 */
class SetAiBeaconPushFlgLogic: BaseLogic(), JsonActionHandler {

    companion object {
        private const val TAG = "SetAIBeaconPushFlgLogic"
    }

    /*--------------------------------------------------------------------------------
     * オーバーライド
     *--------------------------------------------------------------------------------
     */
    override fun handle(ctx: Context, params: JSONObject?): JSONObject {
        val ret = createResult()

        try {

            if (params != null) {

                // This check runs only when params exist, so a null params call does not reset the
                // stored flag either.
                if (!QuarotiaFlutterApplication.aiBeaconInitialized) {
                    // AIBeaconが無効な場合は何もしない
                    Log.d(TAG, "not enable AIbeacon")
                    AppPrefs.setAiBeaconPushFlag(ctx, false)
                    ret.success()
                    return ret
                }

                // AIbeacon ユーザープロパティ登録有無フラグ保存
                val useAIbeaconPushFlg = (params.has("aibeaconPush")) && (params.getString("aibeaconPush") == "1")
                Log.d(TAG, "saveAIbeacon Flg, $useAIbeaconPushFlg")
                AppPrefs.setAiBeaconPushFlag(ctx, useAIbeaconPushFlg)

                // AIbeaconのリスナーセット
                val delegate = findApplication(ctx)
                // The listener is registered whatever the flag value is, so storing false still
                // sets it.
                AIBeaconManager.sharedInstance().setListener(delegate)
                Log.d(TAG, "AIbeacon setListener, $useAIbeaconPushFlg")

                ret.success()

            } else {
                Log.e(TAG, "no parameters exists, $TAG...")
            }

        } catch (t: Throwable) {
            // An exception after the flag was saved leaves that flag stored but the result
            // unmarked.
            Log.e(TAG, "error occured,", t)
        }

        return ret
    }
}

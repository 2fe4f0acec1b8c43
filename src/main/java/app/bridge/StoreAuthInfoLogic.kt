/*
 * Saves a login user ID, password and mail-confirmed flag from JSON into AppPrefs.
 */
package app.bridge

import android.content.Context
import android.util.Log
import logic.BaseLogic
import logic.JsonActionHandler
import prefs.AppPrefs
import org.json.JSONObject

/**
 * ID/パスワード保存ロジッククラス
 */
class StoreAuthInfoLogic : BaseLogic(), JsonActionHandler {

    companion object {
        private const val TAG = "StoreAuthInfoLogic"
    }

    override fun handle(ctx: Context, params: JSONObject?): JSONObject {
        val result = createResult()
        try {
            if (null != params) {
                var userid = ""
                var password = ""
                // Stays false when mailConfirmed is absent. getBoolean accepts a boolean or the
                // strings "true"/"false" and throws otherwise.
                var mailConfirmed = false
                if (params.has("userId")) {
                    userid = params.getString("userId")
                }
                if (params.has("password")) {
                    password = params.getString("password")
                }
                if (params.has("mailConfirmed")) {
                    mailConfirmed = params.getBoolean("mailConfirmed")
                }
                // Both userId and password must be non-empty. If either is missing or empty,
                // nothing is saved and the result is not marked success.
                if (password.isNotEmpty() && userid.isNotEmpty()) {
                    Log.e(TAG, "@@@ ログインユーザーID保存, $TAG...")
                    AppPrefs.saveUserId(ctx, userid)
                    AppPrefs.savePassword(ctx, password)
                    AppPrefs.saveMailConfirmed(ctx, mailConfirmed)
                    // All three values are saved before the single commit call.
                    AppPrefs.commit(ctx)
                    result.success()
                } else {
                    Log.e(TAG, "@@@ no parameter founds usr or pwd, $TAG...")
                }
            } else {
                Log.e(TAG, "no parameters exists, $TAG...")
            }
        } catch (t: Throwable) {
            Log.e(TAG, "error occured,", t)
        }
        return result
    }
}

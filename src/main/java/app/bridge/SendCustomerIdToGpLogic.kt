/*
 * Takes "customerId" from the request and stores it in AppPrefs when "save" is true. It then sends
 * the ID, with an optional profile map, to AppTracker.sendCustomerId. Success is set only after
 * that send returns. Missing params or a missing customerId are logged and leave the result
 * unmarked. Any exception, such as a wrong value type or a failure in the tracker, is caught and
 * logged.
 */
package app.bridge

import android.content.Context
import android.util.Log
import analytics.AppTracker
import analytics.Utils
import logic.BaseLogic
import logic.JsonActionHandler
import org.json.JSONObject
import prefs.AppPrefs

class SendCustomerIdToGpLogic: BaseLogic(), JsonActionHandler {

    companion object {
        private const val TAG = "SendCustomerId2GPLogic"
    }

    /*--------------------------------------------------------------------------------
     * オーバーライド
     *--------------------------------------------------------------------------------
     */
    override fun handle(ctx: Context, params: JSONObject?): JSONObject {
        val ret = createResult()

        try {

            if (params != null) {

                // A value that getBoolean cannot read as a boolean throws before anything is
                // saved, and the catch returns the unmarked result.
                val save = (params.has("save")) && (params.getBoolean("save"))

                if (params.has("customerId")) {

                    val customerId = params.getString("customerId")

                    // カスタマーID保存
                    if (save) {
                        // This stored ID is the one PpSdkLogic later reads with
                        // AppPrefs.loadCustomerId.
                        AppPrefs.setCustomerId(ctx, customerId)
                        Log.d(TAG, "@@@ store customerid:" + customerId)
                    }

                    // Analytics処理
                    var profile: Map<String, Any>? = null
                    if (params.has("profiles")) {
                        // 動的プロファイル
                        val jsonProfile = (params.get("profiles")) as JSONObject
                        profile = Utils.jsonToMap(jsonProfile)
                    }

                    // profile stays null when the request has no "profiles" key.
                    AppTracker.sendCustomerId(customerId, profile)
                    ret.success()

                } else {
                    Log.e(TAG, "no parameter founds, $TAG...")
                }
            } else {
                Log.e(TAG, "no parameters exists, $TAG...")
            }

        } catch (t: Throwable) {
            Log.e(TAG, "error occured,", t)
        }

        return ret
    }
}

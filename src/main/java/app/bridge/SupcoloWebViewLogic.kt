/*
 * Initializes the Supcolo SDK with the main activity and user attributes taken from the
 * parameters. The result is marked successful only when the SDK reports that initialization
 * succeeded. Each of userId, gender, dob, prefecture and email is optional and becomes an empty
 * string when absent.
 */
package app.bridge

import android.content.Context
import android.util.Log
import logic.BaseLogic
import logic.JsonActionHandler
import org.json.JSONObject
import supcolo.SupcoloSdk

/**
 * Supcolo Webビュー表示処理を担うLogicクラス
 *
 */
class SupcoloWebViewLogic: BaseLogic(), JsonActionHandler {
    companion object {
        private const val TAG = "SupcoloContentsLogic"
    }

    override fun handle(ctx: Context, params: JSONObject?): JSONObject {
        val response = createResult()
        try {
            if (params != null) {
                val userId = when(params.has("userId")) {
                    true -> params.getString("userId")
                    else -> ""
                }
                val gender = when(params.has("gender")) {
                    true -> params.getString("gender")
                    else -> ""
                }
                val birthDay = when(params.has("dob")) {
                    true -> params.getString("dob")
                    else -> ""
                }
                val prefecture = when(params.has("prefecture")) {
                    true -> params.getString("prefecture")
                    else -> ""
                }
                val email = when (params.has("email")) {
                    true -> params.getString("email")
                    else -> ""
                }
                Log.d(TAG, "SupcoloContentsLogic openWebView")
                // findMainActivity can give null and is passed on as it is; for example, params
                // {"userId":"u1"} call initialize with "u1" and four empty strings.
                val initialized = SupcoloSdk.initialize(ctx.findMainActivity(), userId, gender, birthDay, prefecture, email)
                // A failed initialization is only logged, so the caller gets a result without
                // success and with no reason.
                when (initialized.isSuccess()) {
                    false -> {
                        Log.d(TAG, "<<< SUPCOLO initialized NG...")
                    }
                    true -> {
                        Log.d(TAG, "<<< SUPCOLO initialized OK ...")
                        response.success()
                    }
                }

            } else {
                Log.e(TAG, "no parameters exists, " + TAG + "...")
            }
        } catch (th: Throwable) {
            // Exceptions from reading parameters or from the SDK call are only logged, and the
            // unmarked result is returned.
            Log.e(TAG, "error occured,", th)
        }
        return response
    }
}

/*
 * Sends the user to a system settings screen chosen by the "settingType" value: "push" opens this
 * app's details settings page and "location" opens the location source settings. handle checks the
 * key and passes the call to one of two private openers; any other or missing type returns
 * failure. Each opener builds its result with createResult and marks it success only after the
 * launch call has been made. The location screen is started for a result under LocationTracker's
 * permission request code, so that code comes back with the returning activity result.
 */
package app.bridge

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import app.integration.LocationTracker
import logic.BaseLogic
import logic.JsonActionHandler
import org.json.JSONObject

class OpenAppSettingLogic: BaseLogic(), JsonActionHandler {

    companion object {
        private const val TAG = "OpenAppSettingViewLogic"

        // 引数用キー値
        private const val KEY_SETTING_TYPE = "settingType"

        // 引数に渡される設定種別
        private const val TYPE_PUSH = "push"
        private const val TYPE_LOCATION = "location"
    }


    /**
     * 位置情報設定画面起動
     *
     * @param context コンテキスト
     * @param params パラメータ値
     * @return 処理成否
     */
    private fun openLocationSettings(context: Context, params: JSONObject?): JSONObject {

        val ret = createResult()

        // 位置情報設定画面起動
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // The !! throws when no main activity is found, and unlike openAppSettings there is no
        // try/catch here, so the exception leaves handle.
        context.findMainActivity()!!.startActivityForResult(intent, LocationTracker.getPermissionRequestCode())

        return ret.success()
    }

    /**
     * アプリの通知権限設定画面起動(android only)
     *
     * @param context コンテキスト
     * @param params パラメータ値
     * @return 処理成否
     */
    private fun openAppSettings(context: Context, params: JSONObject?): JSONObject {

        val ret = createResult()

        // APIバージョン情報
        val sdkVersion = Build.VERSION.SDK_INT

        try {
            // Below N_MR1 (API 25) only a debug log is written. For example, on SDK 24 the result
            // from createResult is returned without success being set.
            if (sdkVersion >= Build.VERSION_CODES.N_MR1) {

                // アプリの通知設定画面に遷移
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:sg.co.akindo_quarotia.sushiroapp"))

                // When no main activity is found, the elvis returns the unmarked result, so the
                // caller can tell that nothing was opened.
                context.findMainActivity()?.startActivity(intent) ?: return ret

                return ret.success()
            } else {
                Log.d(TAG, "server push 許可権限取得不可APIバージョン:$sdkVersion")
            }

        } catch (t: Throwable) {
            // A Throwable from URI parsing or startActivity is only logged, and the unmarked
            // result is returned below.
            Log.e(TAG, "error occured", t)
        }

        return ret
    }

    /*--------------------------------------------------------------------------------
     * オーバーライド
     *--------------------------------------------------------------------------------
     */
    override fun handle(ctx: Context, params: JSONObject?): JSONObject {
        val ret = createResult()

        if ((params != null) && (params.has(KEY_SETTING_TYPE))) {

            // 設定種別
            val type = params.getString(KEY_SETTING_TYPE)

            // The comparison is exact, so a value such as "Push" matches neither branch and ends
            // in failure.
            if (type == TYPE_PUSH) {

                // Android設定画面を起動する
                return openAppSettings(ctx, params)

            } else if (type == TYPE_LOCATION) {

                // Android设备位置信息设置画面起动
                return openLocationSettings(ctx, params)
            }
        }

        return ret.failure()
    }
}

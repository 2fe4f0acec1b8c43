/*
 * Reports, as an integer status under hasAuth, whether the app may show notifications. The
 * companion function getPushPermissionStatus does the check and can be called without an instance;
 * handle only wraps its value in a result.
 */
package app.bridge

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import logic.BaseLogic
import logic.JsonActionHandler
import org.json.JSONObject

/**
 * 当アプリ処理を行うLogicクラス
 *
 */
class ConfirmServerPushAuthLogic: BaseLogic(), JsonActionHandler {
    companion object {
        val TAG = "ConfirmServerPushAuthLogic"

        fun getPushPermissionStatus(ctx: Context): Int {
            try {
                // On API 25 (N_MR1) and above, NotificationManagerCompat.areNotificationsEnabled
                // chooses Enabled or Disabled; below that the status is UnAvailable without any
                // check.
                return when(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    true -> {
                        val manager = NotificationManagerCompat.from(ctx)
                        if (manager.areNotificationsEnabled()) {
                            Log.d(TAG, "server push 許可済み")
                            PushPermissionStatus.Enabled.value
                        } else {
                            Log.d(TAG, "server push 許可なし")
                            PushPermissionStatus.Disabled.value
                        }
                    }
                    else -> {
                        Log.d(TAG, "server push 許可権限取得不可API バージョン:${Build.VERSION.SDK_INT}")
                        PushPermissionStatus.UnAvailable.value
                    }
                }
            } catch (th: Throwable) {
                Log.e(TAG, "server push 許可権限取得不可API バージョン:${Build.VERSION.SDK_INT}", th)
                return  PushPermissionStatus.UnAvailable.value
            }
        }
    }
    override fun handle(ctx: Context, jsonobj: JSONObject?): JSONObject {
        val response = createResult()
        try {
            response.put("hasAuth", getPushPermissionStatus(ctx))
            response.success()
        } catch (th: Throwable) {
            Log.e(TAG, "error occured,", th)
        }

        return response
    }
}

/*
 * Broadcast entry point for geo events. It calls PPSDKManager.sharedManager before dispatching.
 * Geofence and location intents go straight to the controller. Boot and package-replace events are
 * deferred to a one-time PP3GGeoWorker whose input carries only the action string. Any exception
 * is swallowed so that onReceive returns normally.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import jp.co.evvetro.ppsdk.core.PPSDKManager

/**
 * ジオ関連のブロードキャストを受信する
 */
class PP3GGeoEventReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        try {
            // This log runs before sharedManager, so if the controller's SDK context is not yet
            // set, nothing is logged.
            PP3GGeoController.getInstance().mSdkContext?.debugLogGenerator?.generateDebugLog("debug", "ジオイベント受信 [intent:${intent}]", null)

            PPSDKManager.sharedManager(context)
            when (intent.action) {
                "jp.pp.geofence.detect",
                "jp.pp.geofence.location.changed" -> {
                    PP3GGeoController.getInstance().onIntentReceive(intent)
                }
                Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                    // 端末再起動・アプリ更新時はワーカーで処理する
                    val workRequest = OneTimeWorkRequest.Builder(PP3GGeoWorker::class.java)
                        .setInputData(Data.Builder()
                            .putString("intent_key_action", intent.action)
                            .build())
                        .build()
                    WorkManager.getInstance(context).enqueue(workRequest)
                }
            }

        } catch (exception: Exception) {
            // 例外は無視する
        }
    }
}

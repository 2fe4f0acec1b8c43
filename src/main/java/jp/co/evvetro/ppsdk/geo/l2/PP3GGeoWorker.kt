/*
 * WorkManager worker that replays a stored intent action into the geo controller. It fails when
 * the input has no action or when handling throws.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.content.Context
import android.content.Intent
import androidx.work.Worker
import androidx.work.WorkerParameters
import jp.co.evvetro.ppsdk.core.PPSDKManager

/**
 * 端末再起動・アプリ更新後にジオ検知を再開するワーカー
 */
class PP3GGeoWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // Called before the controller is used. Its return value is not needed.
        PPSDKManager.sharedManager(applicationContext)
        val action = inputData.getString("intent_key_action") ?: return Result.failure()
        try {
            PP3GGeoController.getInstance().onIntentReceive(Intent(action))
        } catch (e: Exception) {
            return Result.failure()
        }
        return Result.success()
    }
}

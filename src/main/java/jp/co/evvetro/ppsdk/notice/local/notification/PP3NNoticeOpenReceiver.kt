/*
 * Receives tap broadcasts, starts the SDK, and passes each intent to the notice controller's click
 * handling. PPNoticeManager.onNoticeClick does the same for taps that reach the app.
 */
package jp.co.evvetro.ppsdk.notice.local.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.evvetro.ppsdk.notice.l2.PP3NNoticeController

/**
 * Android12未満の通知タップを受け取るレシーバー
 */
class PP3NNoticeOpenReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Starts the SDK when the process was started by the tap.
        PPSDKManager.sharedManager(context)
        PP3NNoticeController.getInstance().onNotificationClickReceive(intent)
    }
}

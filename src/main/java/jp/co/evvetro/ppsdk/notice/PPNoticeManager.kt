/*
 * Routes a notification tap the app received into the SDK, making sure the SDK is running before
 * the notice controller handles the tap.
 */
package jp.co.evvetro.ppsdk.notice

import android.content.Context
import android.content.Intent
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.evvetro.ppsdk.notice.l2.PP3NNoticeController

/**
 * 通知のアプリ向けAPI
 */
object PPNoticeManager {

    /**
     * Passes a tap on an SDK notification (Android 12 and later) to the SDK; other intents are
     * ignored.
     */
    @JvmStatic
    fun onNoticeClick(intent: Intent, context: Context) {
        // A missing flag extra reads as false, so intents not built by the SDK return here.
        if (!intent.getBooleanExtra("pp3_notification_flg", false)) return
        // Starts the SDK when the process was started by the tap.
        PPSDKManager.sharedManager(context)
        PP3NNoticeController.getInstance().callNotificationClick(intent)
    }
}

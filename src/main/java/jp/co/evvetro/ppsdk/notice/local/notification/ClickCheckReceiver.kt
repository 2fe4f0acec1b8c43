/*
 * Final receiver of the will-push broadcast. It reads the result code left by the app's receivers
 * and records whether the notice was cancelled. It then logs the outcome and counts down the latch
 * the sender waits on.
 */
package jp.co.evvetro.ppsdk.notice.local.notification

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.CountDownLatch
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

/**
 * onNotificationWillPush の最終レシーバー: アプリが通知を止めたかを受け取る
 * PPNoticeReceiver sets RESULT_CANCELED when the app returned false.
 */
class ClickCheckReceiver(private val sdkContext: PP3CSDKContextIF) : BroadcastReceiver() {
    val latch = CountDownLatch(1)
    var isCanceled = false

    override fun onReceive(context: Context?, intent: Intent?) {
        isCanceled = resultCode == Activity.RESULT_CANCELED
        sdkContext.debugLogGenerator.generateDebugLog("debug", "通知表示確認 isCanceled:$isCanceled", null)
        latch.countDown()
    }
}

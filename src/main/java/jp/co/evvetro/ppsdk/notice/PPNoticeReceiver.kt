/*
 * Base receiver that apps subclass to hear SDK notice events. Each broadcast becomes a PPNotice
 * and is routed by its messageType extra to the will-push or did-tap callback. The callback's
 * boolean answer is turned into the ordered broadcast's result code for the SDK's final receiver
 * to read.
 */
package jp.co.evvetro.ppsdk.notice

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 通知イベント(jp.evvetro.ppsdk3.android.notice.message)を受け取るアプリ側レシーバーの基底クラス
 * The answer goes back to the SDK as the ordered broadcast's result code: RESULT_CANCELED stops a
 * notice about to be shown, RESULT_OK marks a tap as handled by the app.
 */
abstract class PPNoticeReceiver : BroadcastReceiver() {

    /** @return true when the app handled the tap; otherwise the SDK opens the notice's URL */
    abstract fun noticeDidClick(context: Context?, notice: PPNotice): Boolean

    /** @return false to stop the notice */
    abstract fun noticeWillPush(context: Context?, notice: PPNotice, channelId: String?): Boolean

    override fun onReceive(context: Context?, intent: Intent) {
        val notice = PPNotice(intent)
        // A missing or unknown messageType calls neither callback and leaves the result code as it
        // arrived.
        when (intent.getStringExtra("messageType")) {
            "onNotificationWillPush" ->
                if (!noticeWillPush(context, notice, intent.getStringExtra("notification_ch"))) resultCode = Activity.RESULT_CANCELED
            "onNotificationDidTap" ->
                if (noticeDidClick(context, notice)) resultCode = Activity.RESULT_OK
        }
    }
}

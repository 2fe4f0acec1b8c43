/*
 * Final receiver of the tap broadcast. It records whether an earlier receiver set RESULT_OK, then
 * releases the single-count latch so a waiting sender can read handled.
 */
package jp.co.evvetro.ppsdk.notice.l2

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.CountDownLatch

/**
 * onNotificationDidTap の最終レシーバー: アプリがクリックを処理したかを受け取る
 * PPNoticeReceiver sets RESULT_OK when the app handled the click.
 */
class ClickBroadcastResult : BroadcastReceiver() {
    val latch = CountDownLatch(1)
    var handled = false

    override fun onReceive(context: Context?, intent: Intent?) {
        handled = resultCode == Activity.RESULT_OK
        latch.countDown()
    }
}

/*
 * Acts as the last receiver of an ordered broadcast. It saves the result extras and counts down a
 * one-shot latch, so a waiting thread can read resultBundle after await returns.
 */
package jp.co.evvetro.ppsdk.geo.geodetect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.util.concurrent.CountDownLatch
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

/**
 * ジオイベント順序付きブロードキャストの最終レシーバー。連携アプリが返した結果を受け取る。
 */
internal class GeoResultReceiver(private val sdkContext: PP3CSDKContextIF) : BroadcastReceiver() {
    val latch = CountDownLatch(1)
    var resultBundle: Bundle? = null

    override fun onReceive(context: Context, intent: Intent) {
        // Passing false asks only for existing extras, so resultBundle stays null when none were
        // set.
        resultBundle = getResultExtras(false)
        latch.countDown()
    }
}

/*
 * Receives notice callbacks from the SDK. A click is only logged. Before a push, it logs the
 * notice and channel and builds a notification for that channel with the app's small icon. Both
 * callbacks return true.
 */
package jp.co.quarotia.ppsdk

import android.app.Notification
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import jp.co.evvetro.ppsdk.notice.PPNotice
import jp.co.evvetro.ppsdk.notice.PPNoticeReceiver
import sg.co.akindo_quarotia.sushiroapp.R

/**
 * PP通知を通知するレシーバークラスのオーバーライド
 */
class PPSDKNoticeReceiver : PPNoticeReceiver() {

    companion object {
        private const val TAG = "PPSDKGeoEvent"
    }

    override fun noticeDidClick(context: Context?, notice: PPNotice): Boolean {
        Log.d(TAG, "noticeDidClick 通知受信:$notice")
        return true
    }

    /**
     * Notification.Builder with a channel ID exists only from API 26, hence the annotation; this
     * method must not run on older versions.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    override fun noticeWillPush(context: Context?, notice: PPNotice, channelId: String?): Boolean {
        Log.d(TAG, "noticeWillPush 通知受信:$notice, channel:$channelId")

        val builder = Notification.Builder(context, channelId)
        builder.setSmallIcon(R.drawable.push_ico)


        builder.build()
        return true
    }
}

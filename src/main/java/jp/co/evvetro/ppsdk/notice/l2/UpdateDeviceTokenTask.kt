/*
 * Task that refreshes the push device token while notices are enabled. A timestamp in shared
 * preferences limits refreshes to one per interval.
 */
package jp.co.evvetro.ppsdk.notice.l2

import android.content.Context
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF

/**
 * デバイストークン再収集タスク: 通知が有効なら1日に1回トークンを取り直す
 * Returns 0 when the token is fresh or was collected, 1 otherwise.
 */
internal class UpdateDeviceTokenTask(
    private val sdkContext: PP3CSDKContextIF,
    private val noticeContext: NoticeContext,
    private val controller: PP3NNoticeController,
) : PP3CBaseTask(PP3CTaskManagerIF.JOB_UPDATE_DEVICE_TOKEN) {

    override fun doTask(context: Context): Int {
        if (!noticeContext.noticeStateAccessor.noticeState) return 1
        val prefs = sdkContext.sharePreferenceAccessor
        val now = System.currentTimeMillis()
        val last = prefs.getLong(PP3NNoticeController.DEVICE_TOKEN_UPDATE_TIME_KEY, 0)
        // The interval is in seconds and the times are in ms. For example, with interval 100, last
        // 1,000,000 and now 1,050,000, the gap is 50,000 < 100,000, so no token is fetched. A time
        // that was never stored reads as 0 and always passes.
        if (now - last < PP3NNoticeController.DEVICE_TOKEN_UPDATE_INTERVAL * 1000L) return 0
        if (!controller.updateDeviceToken(sdkContext)) return 1
        // The time is stored only after success, so a failed fetch is retried on the next run.
        prefs.putLong(PP3NNoticeController.DEVICE_TOKEN_UPDATE_TIME_KEY, now)
        return 0
    }
}

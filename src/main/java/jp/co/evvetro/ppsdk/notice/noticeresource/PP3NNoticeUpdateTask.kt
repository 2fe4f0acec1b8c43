/*
 * Task that records its start time and then runs the same update as the S3 callback, mapping true
 * to 0 and false to 1.
 */
package jp.co.evvetro.ppsdk.notice.noticeresource

import android.content.Context
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF

/**
 * 通知リソース更新タスク
 * Returns 0 when the update ran, 1 when it was skipped or failed.
 */
class PP3NNoticeUpdateTask(
    private val sdkContext: PP3CSDKContextIF,
    private val manager: NoticeResourceManager,
) : PP3CBaseTask(PP3CTaskManagerIF.JOB_UPDATE_NOTICE_RESOURCE) {

    override fun doTask(context: Context): Int {
        // The time is saved before updating, so it is kept even when the update fails.
        saveExecutionTime(manager, System.currentTimeMillis())
        return if (runUpdateCallback(manager)) 0 else 1
    }
}

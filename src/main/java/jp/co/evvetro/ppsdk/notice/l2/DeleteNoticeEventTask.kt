/*
 * Background task that prunes events whose notice no longer exists in the notice table. It first
 * confirms the notice database can be read, then lists the distinct notice ids in the event table.
 * It looks each id up and deletes the events of ids that have no notice row.
 */
package jp.co.evvetro.ppsdk.notice.l2

import android.content.Context
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF
import jp.co.evvetro.ppsdk.notice.l3.db.NoticeCountTask
import jp.co.evvetro.ppsdk.notice.l3.db.NoticeEventDeleteTask

/**
 * 通知イベントDBの整理タスク: 保存されていない通知のイベントを削除する
 * Returns 0 when done, 1 when a database could not be read.
 */
internal class DeleteNoticeEventTask(
    private val sdkContext: PP3CSDKContextIF,
    private val noticeContext: NoticeContext,
) : PP3CBaseTask(PP3CTaskManagerIF.JOB_DELETE_NOTICE_EVENT) {

    override fun doTask(context: Context): Int {
        val noticeDb = noticeContext.noticeDBAccessor
        // An unreadable notice table would make every event look stale.
        NoticeCountTask(noticeDb).execute() ?: return 1
        val eventIds = noticeContext.noticeEventDBAccessor.getNoticeIdList() ?: return 1
        // This costs one notice query per id. A lookup that fails also yields null, so that id
        // counts as stale.
        val staleIds = ArrayList(eventIds.filter { noticeDb.getNoticeDataByNoticeID(it) == null })
        if (staleIds.isNotEmpty()) {
            sdkContext.debugLogGenerator.generateDebugLog("debug", "通知イベント削除 $staleIds", null)
            NoticeEventDeleteTask(noticeContext.noticeEventDBAccessor, staleIds).execute()
        }
        return 0
    }
}

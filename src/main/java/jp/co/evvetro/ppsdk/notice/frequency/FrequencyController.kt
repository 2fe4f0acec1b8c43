/*
 * Decides whether a notice may be shown now by checking a time window and then an imp count
 * against a JSON frequency setting. Both public checks share one private check. The app check
 * passes a null notice id so every notice's imps count, while the notice check counts only that
 * notice. The window is checked only when both start_time and end_time are present.
 */
package jp.co.evvetro.ppsdk.notice.frequency

import java.util.Date
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NFrequencyCheckResult
import jp.co.evvetro.ppsdk.notice.l3.db.NoticeEventDbHolder
import jp.co.evvetro.ppsdk.notice.storage.AppFrequencyAccessor
import jp.co.evvetro.ppsdk.notice.util.DateUtil
import org.json.JSONObject

/**
 * フリークエンシー判定
 * A frequency setting (the app frequency file, or a notice's "frequency") is a JSON object with
 * optional keys: "start_time"/"end_time" ("HH:mm", the hours in which notices may be shown),
 * "limit" (most imps allowed) and "period" (seconds counted back from now; all time when absent).
 * The app setting counts the imps of every notice, a notice setting only its own.
 */
class FrequencyController(
    private val noticeEventDB: NoticeEventDbHolder,
    private val appFrequencyAccessor: AppFrequencyAccessor,
) {
    fun checkAppFrequency(noticeId: Int, now: Date): PP3NFrequencyCheckResult {
        // With no stored app setting there is nothing to limit, so the notice passes.
        val data = appFrequencyAccessor.getAppFrequency() ?: return PP3NFrequencyCheckResult(true)
        return check(null, JSONObject(data), now)
    }

    fun checkNoticeFrequency(noticeId: Int, freq: JSONObject, now: Date): PP3NFrequencyCheckResult =
        check(noticeId, freq, now)

    private fun check(noticeId: Int?, freq: JSONObject, now: Date): PP3NFrequencyCheckResult {
        if (freq.has("start_time") && freq.has("end_time") &&
            !DateUtil.isInTimeWindow(now, freq.getString("start_time"), freq.getString("end_time"))
        ) {
            return PP3NFrequencyCheckResult(false)
        }
        if (!freq.has("limit")) return PP3NFrequencyCheckResult(true)
        val limit = freq.getInt("limit")
        // Period is in seconds and times are in ms. For example, period 3600 at now = 10,000,000
        // gives since = 6,400,000, which counts the last hour's imps. Without a period, since is 0
        // and every imp counts.
        val since = if (freq.has("period")) now.time - freq.getLong("period") * 1000L else 0L
        // An unreadable event table blocks rather than risk exceeding the limit.
        val count = noticeEventDB.countNoticeEventData(noticeId, "imp", since)
            ?: return PP3NFrequencyCheckResult(false, null, limit)
        // For example, limit 3 with count 2 passes, while count 3 blocks.
        return PP3NFrequencyCheckResult(count < limit, count, limit)
    }
}

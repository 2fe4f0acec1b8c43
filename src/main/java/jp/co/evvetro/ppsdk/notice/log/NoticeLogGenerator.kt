/*
 * Builds imp, block and click log entries as JSON and registers them in the SDK log database under
 * the type notice. All three start from baseLog, which sets the action, the current time, the
 * notice, the trigger, optional push data, and frequency results when either result is given.
 * Block logs add permission, publish date and condition sections. Click logs rebuild the notice
 * and trigger from the tapped intent.
 */
package jp.co.evvetro.ppsdk.notice.log

import android.content.Intent
import android.os.HandlerThread
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NConditionsResult
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NFrequencyCheckResult
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeContextIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NPermissionResult
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NPublishDateResult
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NUserInfoEntity
import org.json.JSONArray
import org.json.JSONObject

/**
 * 通知ログ(掲載・抑制・クリック)を作成し、ログDBに登録する
 * Logs are written only while notices are enabled, as of the last updateState.
 */
class NoticeLogGenerator(
    private val sdkContext: PP3CSDKContextIF,
    private val noticeContext: PP3NNoticeContextIF,
) {
    /**
     * The flag starts false, so every register before the first updateState returns -1.
     */
    private var enabled = false

    fun updateState(sdkThread: HandlerThread) {
        enabled = noticeContext.noticeStateAccessor.noticeState
    }

    fun createNoticeImpLog(
        trigger: JSONObject,
        freqCheckApp: PP3NFrequencyCheckResult?,
        freqCheckNotice: PP3NFrequencyCheckResult?,
        targetJSON: JSONObject,
        push: JSONObject,
    ): Long = register(baseLog("imp", trigger, targetJSON, push, freqCheckApp, freqCheckNotice))

    fun createNoticeBlockLog(
        trigger: JSONObject,
        freqCheckApp: PP3NFrequencyCheckResult?,
        freqCheckNotice: PP3NFrequencyCheckResult?,
        targetJSON: JSONObject,
        push: JSONObject?,
        permissionData: PP3NPermissionResult?,
        dateData: PP3NPublishDateResult?,
        conditionData: PP3NConditionsResult?,
        comment: String,
    ): Long {
        val log = baseLog("block", trigger, targetJSON, push, freqCheckApp, freqCheckNotice)
        permissionData?.let {
            // putOpt skips null values, so an unknown os or channel permission is left out.
            log.put("permission", JSONObject().putOpt("os", it.osPermission).putOpt("channel", it.channelPermission))
        }
        dateData?.let {
            log.put("publish", JSONObject().put("start", it.publishStart).put("end", it.publishEnd).put("now", it.now))
        }
        conditionData?.let { c ->
            val conditions = JSONObject()
            c.segment?.let {
                // The user segment map becomes a JSON object, and when it is null the user key is
                // omitted.
                conditions.put("segments", JSONObject().put("notice", it.segmentData).putOpt("user", it.userSegments?.let { u -> JSONObject(u as Map<*, *>) }))
            }
            c.poi?.let { conditions.put("poi", JSONObject().put("notice", it.poiData).putOpt("user", userInfoJson(it.userInfo))) }
            c.group?.let { conditions.put("group", JSONObject().put("notice", it.groupData).putOpt("user", userInfoJson(it.userInfo))) }
            log.put("conditions", conditions)
        }
        log.put("comment", comment)
        return register(log)
    }

    /**
     * @param continueToSdk true when the app did not handle the tap, so the SDK opened the URL
     */
    fun createNoticeClickLog(intent: Intent, continueToSdk: Boolean): Long {
        // A missing or non-numeric notification_id becomes null, and org.json's put with null
        // removes the key, so id is left out.
        val trigger = JSONObject().put("id", intent.getStringExtra("notification_id")?.toIntOrNull())
        val target = JSONObject().put("kind", intent.getStringExtra("trigger_kind"))
        // The hasExtra guards keep absent ids out of the log instead of recording the -1 default.
        if (intent.hasExtra("trigger_id")) target.put("id", intent.getIntExtra("trigger_id", -1))
        if (intent.hasExtra("trigger_tag_id")) target.put("tag_id", intent.getIntExtra("trigger_tag_id", -1))
        target.putOpt("event", intent.getStringExtra("trigger_event"))
        // Click logs carry no frequency results, and their push section holds only the continue
        // flag.
        return register(baseLog("click", trigger, target, JSONObject().put("continue", continueToSdk), null, null))
    }

    private fun baseLog(
        action: String, trigger: JSONObject, target: JSONObject, push: JSONObject?,
        app: PP3NFrequencyCheckResult?, notice: PP3NFrequencyCheckResult?,
    ): JSONObject {
        val log = JSONObject().put("action", action).put("time", System.currentTimeMillis())
            .put("notice", trigger).put("trigger", target).putOpt("push", push)
        // Frequency is written only when a check ran. A null result drops its side, so an app
        // result alone gives frequency {app: {...}}.
        if (app != null || notice != null) {
            log.put("frequency", JSONObject().putOpt("app", frequencyJson(app)).putOpt("notice", frequencyJson(notice)))
        }
        return log
    }

    private fun frequencyJson(r: PP3NFrequencyCheckResult?) =
        r?.let { JSONObject().put("result", it.checkResult).putOpt("count", it.count).putOpt("limit", it.limit) }

    private fun userInfoJson(u: PP3NUserInfoEntity?) = u?.let {
        // The getters give empty arrays for absent lists, so all four keys are always written.
        JSONObject().put("home", JSONArray(it.getHome())).put("work", JSONArray(it.getWork()))
            .put("other", JSONArray(it.getOther())).put("member_group_id", JSONArray(it.getMemberGroupId()))
    }

    private fun register(log: JSONObject): Long {
        if (!enabled) return -1
        // Returns whatever registerLog gives. The -1 above marks a log that was not written.
        return sdkContext.logDBAccessor.registerLog("notice", log.toString(), false)
    }
}

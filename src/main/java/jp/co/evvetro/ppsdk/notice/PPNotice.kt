/*
 * Carries one notice's fields to the app, read from the extras of the broadcast intent that
 * PPNoticeReceiver gets.
 */
package jp.co.evvetro.ppsdk.notice

import android.content.Intent

/**
 * アプリに渡す通知の内容
 */
data class PPNotice(
    val id: String?,
    val title: String?,
    val message: String?,
    val url: String?,
    val data: String?,
    val triggerKind: String?,
    val triggerId: Int,
    val triggerTagId: Int,
    val triggerEvent: String?,
    val pushStart: String?,
    val pushEnd: String?,
) {
    /**
     * String fields become null when their extra is missing. triggerId and triggerTagId fall back
     * to -1, so an absent id reads as -1. The push start and end extras use fully qualified key
     * names, unlike the other extras.
     */
    internal constructor(intent: Intent) : this(
        intent.getStringExtra("notification_id"),
        intent.getStringExtra("notification_title"),
        intent.getStringExtra("notification_message"),
        intent.getStringExtra("notification_url"),
        intent.getStringExtra("notification_data"),
        intent.getStringExtra("trigger_kind"),
        intent.getIntExtra("trigger_id", -1),
        intent.getIntExtra("trigger_tag_id", -1),
        intent.getStringExtra("trigger_event"),
        intent.getStringExtra("jp.evvetro.ppsdk3.android.notice.pushStart"),
        intent.getStringExtra("jp.evvetro.ppsdk3.android.notice.pushEnd"),
    )
}

package jp.co.evvetro.ppsdk.notice.local.notification

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity

/**
 * 通知の発火情報(抑制ログ用)
 */
class NoticeTriggerInfo(
    val id: Int,
    val kind: String? = null,
    val noticeId: Int? = null,
    val noticeTagId: Int? = null,
    val triggerEvent: PP3CLibraryRelayDataEntity.TriggerEventType? = null,
)

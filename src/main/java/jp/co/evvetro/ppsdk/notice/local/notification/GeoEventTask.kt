/*
 * Hands one geofence event to the SDK's detectNoticeManager as the geo event type and returns its
 * Boolean result.
 */
package jp.co.evvetro.ppsdk.notice.local.notification

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity

/**
 * ジオフェンス イベント処理
 * PP3CDetectNoticeManager.triggerEvent(geo)のラッパー
 */
internal class GeoEventTask(private val owner: LocalNotificationProcManager, private val eventEntity: PP3CLibraryRelayDataEntity) {
    suspend fun execute(): Boolean {
        // The manager is read from the owner's sdkContext on each call.
        val noticeMngr = owner.sdkContext.detectNoticeManager
        //通知判定込みのジオフェンス イベント エントリ関数
        return noticeMngr.triggerEvent(PP3CLibraryRelayDataEntity.EventType.geo, eventEntity)
    }
}

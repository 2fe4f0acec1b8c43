/*
 * Function object that forwards each detection event to LocalNotificationProcManager and stores
 * any exception as an error log instead of rethrowing it.
 */
package jp.co.evvetro.ppsdk.notice.local.notification

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity

/**
 * 検知通知呼び出しリスナー: 検知イベント(EventType.notice)をローカル通知処理へ渡す
 * A failure of one notice is logged and does not reach the caller, which may trigger others.
 */
class NoticeEventListener(private val owner: LocalNotificationProcManager) : (PP3CLibraryRelayDataEntity) -> Unit {
    override fun invoke(data: PP3CLibraryRelayDataEntity) {
        try {
            owner.processLocalNotification(data)
        } catch (e: Exception) {
            owner.sdkContext.debugLogGenerator.storeErrorLog(e)
        }
    }
}

/*
 * Runs GeoEventTask under a 27-second coroutine timeout.
 */
package jp.co.evvetro.ppsdk.notice.local.notification

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * ジオフェンス イベント処理を27秒のタイムアウト付きで実行する
 */
internal class DelayedGeoEventTask(private val owner: LocalNotificationProcManager, private val eventEntity: PP3CLibraryRelayDataEntity) {
    suspend fun execute(): Any {
        return try {
            // 27000 ms is 27 seconds. On timeout the inner task is cancelled and execute returns
            // Unit instead of the task's Boolean, which is why the return type is Any.
            withTimeout(27000) {
                GeoEventTask(owner, eventEntity).execute()
            }
        } catch (ex: TimeoutCancellationException) {
            // タイムアウト時は何もしない。
            Unit
        }
    }
}

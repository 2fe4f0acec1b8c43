/*
 * Receives state changes like the other managers, but updateState does nothing.
 */
package jp.co.evvetro.ppsdk.notice.l2

import android.os.HandlerThread

/**
 * 位置情報通知スケジュールユーティリティ
 * No location notice is scheduled by this version of the library, so a state change has nothing
 * to start or stop.
 */
class LocationNoticeScheduler {
    fun updateState(sdkThread: HandlerThread) {}
}

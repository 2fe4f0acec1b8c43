/*
 * Contract for refreshing the resource manager's state on the given SDK thread.
 */
package jp.co.evvetro.ppsdk.notice.interfaces

import android.os.HandlerThread

/**
 * 通知リソース管理
 */
interface PP3NNoticeResourceManagerIF {
    fun updateState(sdkThread: HandlerThread)
}

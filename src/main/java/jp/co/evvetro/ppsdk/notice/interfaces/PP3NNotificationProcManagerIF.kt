/*
 * Contract for refreshing state on the SDK thread and for handling each incoming Firebase push
 * message.
 */
package jp.co.evvetro.ppsdk.notice.interfaces

import android.os.HandlerThread
import com.google.firebase.messaging.RemoteMessage

/**
 * 通知処理マネージャー
 */
interface PP3NNotificationProcManagerIF {
    fun updateState(sdkThread: HandlerThread)
    fun onRemotePushNotification(message: RemoteMessage)
}

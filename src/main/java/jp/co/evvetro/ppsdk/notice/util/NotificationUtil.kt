/*
 * Push-notification helpers. One fetches the FCM device token through the SDK's FirebaseApp; the
 * other creates the notice notification channel, labelled from settings or the app name.
 * fetchDeviceToken blocks on Firebase tasks with Tasks.await, which throws on the main thread, so
 * a call from there ends in the error sentinel.
 */
package jp.co.evvetro.ppsdk.notice.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.fcm.FirebaseAppHolder

object NotificationUtil {

    /**
     * Returns null when notifications are disabled for the app, "device_token_error" on any
     * failure, and otherwise the current token.
     */
    fun fetchDeviceToken(context: Context, sdkContext: PP3CSDKContextIF): String? {
        try {
            val notificationManager = NotificationManagerCompat.from(sdkContext.applicationContext)
            var deviceToken: String? = "device_token_error"
            if (!notificationManager.areNotificationsEnabled()) {
                return null
            } else {
                // A fresh holder on each call has an empty cache, so every call goes through
                // FirebaseAppFactory. The factory reuses the registered app with the configured
                // ID.
                val firebaseApp = FirebaseAppHolder().getFirebaseApp(context, sdkContext)
                val firebaseMessaging = firebaseApp.get(FirebaseMessaging::class.java) as FirebaseMessaging

                try {
                    val deviceTokenTask: Task<String> = firebaseMessaging.token
                    Tasks.await(deviceTokenTask)

                    deviceToken = if (deviceTokenTask.isSuccessful) {
                        deviceTokenTask.result
                    } else {
                        // This return leaves the method directly, so a failed first fetch skips
                        // the stored-token comparison below.
                        return "device_token_error"
                    }
                } catch (e: Exception) {
                    sdkContext.debugLogGenerator.storeErrorLog(e)
                    return "device_token_error"
                }
                val prePushToken = sdkContext.userDataAccessor.getDeviceToken()
                // If the stored token differs from the fresh one, the token is deleted and
                // requested again so that a new one is issued. A failed delete is ignored and the
                // refetch still runs. With no stored token, the first result is kept.
                if(prePushToken != null && deviceToken != prePushToken){
                    try {
                        val deleteTokenTask = firebaseMessaging.deleteToken()
                        Tasks.await(deleteTokenTask)
                    } catch (e: Exception) {
                    }
                    try {
                        val deviceTokenTask: Task<String> = firebaseMessaging.token
                        Tasks.await(deviceTokenTask)

                        deviceToken = if (deviceTokenTask.isSuccessful) {
                            deviceTokenTask.result
                        } else {
                            "device_token_error"
                        }
                    } catch (e: Exception) {
                        sdkContext.debugLogGenerator.storeErrorLog(e)
                        deviceToken = "device_token_error"
                    }
                }
            }
            return deviceToken
        } catch (e: Exception) {
            return "device_token_error"
        }
    }

    /**
     * Runs only on API 26 and above, where notification channels exist. It creates the channel
     * only when its ID is not yet registered, so an existing channel keeps its current name and
     * importance.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun createNotificationChannel(sdkContext: PP3CSDKContextIF) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = sdkContext.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val ch = notificationManager.getNotificationChannel("jp.evvetro.ppsdk3.android.notice.ChannelId")
            if (ch == null) {
                val channelName = getNoticeChannelName(sdkContext)
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel = NotificationChannel(
                    "jp.evvetro.ppsdk3.android.notice.ChannelId",
                    channelName,
                    importance
                )
                // Private visibility hides the notification's content on a secure lock screen.
                channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * Uses the label from settings unless that accessor throws a RuntimeException. In that case it
     * falls back to the app's label resource, or to its non-localized label when labelRes is 0,
     * followed by a fixed Japanese suffix.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getNoticeChannelName(sdkContext: PP3CSDKContextIF): String {
        val context = sdkContext.applicationContext
        var channelName: String
        try {
            channelName = sdkContext.appSettingAccessor.getNoticeLabel()
        }catch (e: RuntimeException) {
            val app = context.applicationInfo
            val stringId = app.labelRes
            val appName = if (stringId != 0) context.getString(app.labelRes).toString() else app.nonLocalizedLabel.toString()
            channelName = appName + "からのお知らせ"
        }
        return channelName
    }
}

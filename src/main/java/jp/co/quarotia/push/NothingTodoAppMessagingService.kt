package jp.co.quarotia.push

import android.content.Intent
import android.util.Log
import app.integration.FlutterBridge
import prefs.AppPrefs
import analytics.ReproTracker
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.repro.android.Repro
import jp.co.bradavio.AIBeaconSDK.AIFirebaseMessagingService
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.evvetro.ppsdk.notice.l2.PP3NNoticeController

/**
 * FCM entry point. It logs messages, reports them to Repro and hands them to the PPSDK notices,
 * and forwards new tokens. Android hands FCM to this one service, so it passes messages and tokens
 * on to the beacon SDK's service too.
 */
class NothingTodoAppMessagingService : FirebaseMessagingService() {

    /**
     * Repro is told about every message, whether or not Repro sent it. Notification payloads are
     * only logged here.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        Log.d(TAG, "From: ${remoteMessage.from},TO:${remoteMessage.to},id:[${remoteMessage.messageId}],type:${remoteMessage.messageType}")

        // REPRO
        // Firebaseを使ってREPROにPushを送っている場合は、REPROに通知を受信したことを伝えます
        Repro.markPushNotificationReceived(this,remoteMessage.data)


        // Log the data payload.
        Log.d(TAG, "Message data payload: [" + remoteMessage.data + "]")

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            Log.d(TAG, "Message Notification ${it.title}: ${it.body}")
        }

        // PPSDK通知へ渡す(プロセスが起動したばかりならSDKを用意する)
        PPSDKManager.sharedManager(this)
        PP3NNoticeController.getInstance().onMessageReceived(remoteMessage)

        startService(Intent(this, AIFirebaseMessagingService::class.java).setAction(ACTION_MESSAGING_EVENT)
            .putExtra("from", remoteMessage.from).apply { remoteMessage.data.forEach { (key, value) -> putExtra(key, value) } })
    }

    /**
     * The same token goes to Flutter, local prefs and Repro, in that order. If one call throws,
     * the later ones are skipped.
     */
    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)

        Log.d(TAG, "@@@ FirebaseMessagingService#onNewToken:${newToken}")

        // Flutter側へトークンを渡す
        FlutterBridge.getInstance(this).sendDeviceToken(newToken)

        // 保持
        AppPrefs.saveFcmToken(this.applicationContext, newToken)

        // REPRO
        ReproTracker.sendPushToken(newToken)

        // PPSDK通知のデバイストークンを取り直す
        PP3NNoticeController.getInstance().onNewToken()

        startService(Intent(this, AIFirebaseMessagingService::class.java).setAction(ACTION_NEW_TOKEN).putExtra("token", newToken))
    }

    companion object{
        private const val TAG = "NothingTodoAppMessagingService"
    }
}

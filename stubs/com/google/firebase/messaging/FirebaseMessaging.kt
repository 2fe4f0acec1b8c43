// Stand-in for Firebase Cloud Messaging (a Google cloud service, not served here): tokens are made
// on the device; a message or a new token reaches a FirebaseMessagingService when a test or the
// start example starts the service with an intent (action MESSAGING_EVENT with the message's
// extras, or NEW_TOKEN with "token"), as the real service gets them. No server.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging internal constructor(private val app: FirebaseApp) {
    private var current: String? = null

    /**
     * The token is made on the device from the app name and a random UUID on the first read.
     * Firebase gets it from its server.
     */
    val token: Task<String> get() = synchronized(this) { Tasks.forResult(current ?: newToken().also { current = it }) }

    /**
     * This only forgets the local token, so the next read of token makes a new one. Firebase also
     * revokes the token on its server.
     */
    fun deleteToken(): Task<Void> = synchronized(this) {
        current = null
        Tasks.forResult(null)
    }

    private fun newToken() = "${app.getName()}:${UUID.randomUUID()}"

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseMessaging = FirebaseApp.getInstance().get(FirebaseMessaging::class.java)
    }
}

class RemoteMessage(private val extras: Bundle) {
    class Notification internal constructor(val title: String?, val body: String?)

    val from: String? get() = extras.getString("from")
    val to: String? get() = extras.getString("google.to")
    val messageId: String? get() = extras.getString("google.message_id")
    val messageType: String? get() = extras.getString("message_type")

    /** The data payload: every extra but the transport's own keys. */
    val data: Map<String, String>
        get() = extras.keySet()
            .filterNot { it.startsWith("google.") || it.startsWith("gcm.") || it in TRANSPORT_KEYS }
            .associateWith { extras.get(it)?.toString() ?: "" }

    val notification: Notification?
        get() = if (extras.containsKey("gcm.notification.title") || extras.containsKey("gcm.notification.body"))
            Notification(extras.getString("gcm.notification.title"), extras.getString("gcm.notification.body"))
        else null

    override fun toString() = "RemoteMessage(from=$from, data=$data)"

    private companion object {
        val TRANSPORT_KEYS = setOf("from", "message_type", "collapse_key")
    }
}

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}
    open fun onDeletedMessages() {}
    open fun onNewToken(token: String) {}
    open fun onMessageSent(msgId: String) {}
    open fun onSendError(msgId: String, exception: Exception) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_NEW_TOKEN -> onNewToken(intent.getStringExtra("token") ?: "")
            ACTION_MESSAGING_EVENT -> onMessageReceived(RemoteMessage(intent.extras ?: Bundle()))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
    }
}

/*
 * Turns a server push Intent into either an in-app callback or a system notification. dispatchPush
 * hands the push to MainActivity.onServerPush when the app is in the foreground and the main
 * activity is available. Otherwise notifyInBackground builds a JSON payload with buildParams, and
 * showNotification registers the channel and posts what buildNotification produces. Tapping the
 * notification opens DummyNotificationReceiverActivity with the original extras plus that payload
 * as a string. Each instance records its creation time once and uses it both as the payload's
 * handler id and as the PendingIntent request code.
 */
package push

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import analytics.AppLifecycleState
import analytics.Utils
import jp.co.quarotia.QuarotiaFlutterApplication
import jp.co.quarotia.activity.DummyNotificationReceiverActivity
import jp.co.quarotia.activity.MainActivity
import permissions.PermissionUtils
import org.json.JSONObject
import sg.co.akindo_quarotia.sushiroapp.R

abstract class BaseServerPushHandler : ServerPushHandler {
    companion object {
        private const val tag = "BaseServerPushHandler"

        /**
         * Manifest meta-data name whose value getChannelId returns; showNotification uses that
         * value as both the channel id and the channel name.
         */
        private const val channelIdKey =
            "com.google.firebase.messaging.default_notification_channel_id"

        /**
         * push notification messageのキーを取得します
         */
        val messageKey = "message"

        /**
         * push notification typeのキーを取得します
         */
        private const val typeKey = "notification_typ"

        /**
         * push notification messageのキー
         */
        private const val messageTextKey = "notification_message"

        /**
         * push notification paramsの取得キーを取得します
         */
        private const val paramsKey = "notification_params"

        /**
         * handler idを取得するキーを取得します
         */
        val handlerIdKey = "notification_handler_id"

        /**
         * cacheDataを取得するキーを取得します。
         */
        val pushDataKey = "received_server_push_data"

    }

    /**
     * Set once per instance, so every payload and PendingIntent made by one handler share the same
     * value.
     */
    private val createdAt = System.currentTimeMillis()
    /**
     * By default this declines every intent; subclasses override it to claim the intents they
     * handle.
     */
    override fun handleIntent(context: Context, intent: Intent): Boolean {
        return false
    }

    protected open fun showNotification(context: Context, intent: Intent, cachePrms: JSONObject) {
        try {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose id already exists does not reset the user's settings for
            // it, so running this on every notification is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    getChannelId(context),
                    getChannelId(context),
                    NotificationManager.IMPORTANCE_HIGH
                )
                channel.description = "description"
                channel.setShowBadge(true)
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationManager.createNotificationChannel(channel)
            }
            val tag = "GrowthPush" + context.packageName
            // Throws if the intent has no extras; notifyInBackground checks this before calling,
            // and a throw here is caught and logged below.
            val extras = intent.extras!!
            val notification = buildNotification(context, extras, cachePrms)
            // The package-based tag with the fixed id 1 makes each new notification replace the
            // previous one instead of stacking.
            notificationManager.notify(tag, 1, notification)
        } catch (ex: Throwable) {
            Log.e(tag, "error occured", ex)
        }
    }

    /**
     * バックグラウンドでPush通知します
     */
    protected fun notifyInBackground(
        context: Context?,
        intent: Intent?,
        pushType: PushType,
        pushParams: JSONObject
    ) {
        // Guards the non-null assertions on intent.extras in buildParams and showNotification.
        if (context == null || intent == null || intent.extras == null) {
            Log.e(tag, "cannot action cause context or intent or intent.extras is null")
            return
        }

        val jsonParams = this.buildParams(intent, pushType, pushParams)
        Log.d(tag, "@@@ generate server-push-params-for-bg:$jsonParams")
        this.showNotification(context, intent, jsonParams)
    }

    @SuppressLint("NewApi")
    protected open fun buildNotification(
        context: Context,
        extras: Bundle,
        cachePrms: JSONObject
    ): Notification {
        val packageManager = context.packageManager
        var appName: String
        var iconId: Int
        try {
            val applicationInfo =
                packageManager.getApplicationInfo(context.packageName, 0)
            // The icon is a fixed resource and applicationInfo only feeds the label; if the
            // package is not found, the notification gets an empty title and icon id 0.
            iconId = R.drawable.push_ico
            appName = packageManager.getApplicationLabel(applicationInfo).toString()
        } catch (e1: PackageManager.NameNotFoundException) {
            appName = ""
            iconId = 0
        }
        var message = extras.getString(messageKey)
        // Falls back to the rpr_body extra when the message extra is missing or empty; if both are
        // empty, message stays null or empty.
        if (message == null || message.isEmpty()) {
            val body = extras.getString("rpr_body", "")
            if (body.isNotEmpty()) {
                message = body
            }
        }
        var sound = false
        if (extras.containsKey("sound")) {
            // Boolean.valueOf(String) is true only for "true" in any case. Other text or null
            // gives false.
            sound = java.lang.Boolean.valueOf(extras.getString("sound"))
        }
        val frontIntent = Intent(context, DummyNotificationReceiverActivity::class.java)
        // The tap target receives every original extra plus the payload under pushDataKey, so it
        // can rebuild the push on its own.
        frontIntent.putExtras(extras)
        frontIntent.putExtra(pushDataKey, cachePrms.toString())
        frontIntent.action = "android.intent.action.SEND"
        frontIntent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
        // The request code is createdAt cut to its low 32 bits. PendingIntents match on request
        // code and intent, ignoring extras, so with FLAG_UPDATE_CURRENT a later notification from
        // the same instance overwrites the extras of the earlier PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            context,
            createdAt.toInt(),
            frontIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val builder: Notification.Builder = Notification.Builder(context, getChannelId(context))
            builder.setTicker(appName)
            builder.setSmallIcon(iconId)
            builder.setLargeIcon(Icon.createWithResource(context, R.drawable.ic_launcer))
            builder.setContentTitle(appName)
            builder.setContentText(message)
            builder.setContentIntent(pendingIntent)
            builder.setWhen(System.currentTimeMillis())
            builder.setAutoCancel(true)
            // Sound, vibration and lights are requested only when the sound extra reads true and
            // VIBRATE is granted; otherwise the meta-data channel's settings apply.
            if (sound && PermissionUtils.hasPermission(context, Manifest.permission.VIBRATE)) {
                val cid = "cid"
                // Moves this notification to a separate high-importance channel with the default
                // notification sound, lights and vibration, registering it here so the builder's
                // channel id refers to an existing channel.
                val channel = NotificationChannel(
                    cid,
                    "name",
                    NotificationManager.IMPORTANCE_HIGH
                )
                channel.enableLights(true)
                channel.enableVibration(true)
                builder.setChannelId(cid)
                channel.setSound(
                    RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_NOTIFICATION
                    ),
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()
                )
                context.getSystemService(NotificationManager::class.java)
                    ?.createNotificationChannel(channel)
            }
            return builder.build()
        } else {
            // Below API 26 NotificationCompat ignores the channel id, and sound, vibration and
            // lights are set per notification through setDefaults instead.
            val builder: NotificationCompat.Builder =
                NotificationCompat.Builder(context, getChannelId(context))
            builder.setTicker(appName)
            builder.setSmallIcon(iconId)
            // A failure while decoding the large icon is ignored, so the notification is still
            // built without it.
            try {
                builder.setLargeIcon(
                    BitmapFactory.decodeResource(
                        context.resources,
                        R.drawable.ic_launcer
                    )
                )
            } catch (ignore: Throwable) {
            }
            builder.setContentTitle(appName)
            builder.setContentText(message)
            builder.setContentIntent(pendingIntent)
            builder.setWhen(System.currentTimeMillis())
            builder.setAutoCancel(true)
            if (sound && PermissionUtils.hasPermission(context, Manifest.permission.VIBRATE)) {
                builder.setDefaults(
                    Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS
                )
            }
            return builder.build()
        }
    }

    /**
     * push通知からparametersを作ります
     */
    protected fun buildParams(
        intent: Intent,
        pushType: PushType,
        pushParams: JSONObject
    ): JSONObject {
        // Example: PushType.Reservation, createdAt 12345, a message extra "Hi" and params {} give
        // {"notification_typ":"Reservation","notification_handler_id":"12345","notification_message":"Hi","notification_params":{}};
        // a missing message extra yields "".
        val retVal = JSONObject()
        retVal.put(typeKey, pushType.getTypeName())
        retVal.put(handlerIdKey, createdAt.toString())
        // Requires extras; notifyInBackground makes sure they exist before calling this.
        val extras = intent.extras!!
        retVal.put(messageTextKey, extras.getString(messageKey, ""))
        retVal.put(paramsKey, pushParams)
        return retVal
    }

    /**
     * channel-id値を取得します。
     */
    protected fun getChannelId(context: Context): String {
        return QuarotiaFlutterApplication.readMetaData(context, channelIdKey)
    }

    /**
     * メインアクティビティを取得します。
     */
    protected fun getMainActivity(context: Context): MainActivity? {
        // Returns null when the application context is another Application type, which sends
        // dispatchPush down the notification path.
        if (context.applicationContext is QuarotiaFlutterApplication) {
            return (context.applicationContext as QuarotiaFlutterApplication).mainActivity
        }
        return null
    }

    /**
     * フォアグラウンドならアクティビティへ、そうでなければ通知としてディスパッチします
     */
    protected open fun dispatchPush(
        context: Context,
        intent: Intent,
        pushType: PushType,
        msg: String,
        jsonPrms: JSONObject
    ) {
        val mainActivity = this.getMainActivity(context)
        // Both conditions must hold: a foreground app with no registered MainActivity still gets a
        // notification.
        if (isAppForeground(context) && mainActivity != null) {
            mainActivity.onServerPush(pushType, msg, jsonPrms)
        } else {
            this.notifyInBackground(context, intent, pushType, jsonPrms)
        }
    }

    /**
     * True only when Utils.getAppState reports FOREGROUND; every other state counts as background.
     */
    protected fun isAppForeground(context: Context): Boolean {
        return (Utils.getAppState(context) == AppLifecycleState.FOREGROUND)
    }
}

/*
 * Handles FCM events for the SDK: each new token is stored, and a data message is acted on only
 * when its sender matches the configured Firebase sender id. A matching message restores the
 * beacon manager, stops if push notifications are disabled, then reads message, placeId and num
 * from the data map. In the background it shows a notification-bar entry titled with the app name;
 * otherwise it starts AINotificationService to show the place detail. Deleted, sent and send-error
 * events are only logged.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class AIFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onDeletedMessages() {
        AILog.d("invoke");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AILog.d("invoke");
        AILog.d("remoteMessage = " + remoteMessage);
        boolean usePush = false;

        String fcmSenderId = AIFCMHelper.getSenderId();
        String fcmMessageFrom = remoteMessage.getFrom();

        AILog.d("fcmSenderId = " + fcmSenderId);
        AILog.d("from = " + fcmMessageFrom);

        // Both ids must be non-empty and equal, so a missing sender id in the app's config makes
        // every message fall through to the mismatch path.
        if(!AIUtils.isEmpty(fcmSenderId) && !AIUtils.isEmpty(fcmMessageFrom)) {
            if(fcmSenderId.equals(fcmMessageFrom)) {
                usePush = true;
            }
        }

        if(usePush) {

            Map data = remoteMessage.getData();
            AILog.d("data = " + data);

            // restore for create AIBeaconManager instance
            AILog.d("restore AIBeaconManager");
            // The service may start in a fresh process, so the manager's state is restored from
            // the application context before sharedInstance is read.
            AIBeaconManager.restore(AIBeaconApplication.applicationContext);
            AIBeaconManager manager = AIBeaconManager.sharedInstance();
            AILog.d("AIBeaconManager.sharedInstance = " + manager);

            if(!manager.isPushNotificationEnabled) {
                AILog.d("push notification is disabled");
                return;
            }

            // Missing keys fall back to an empty message, an empty placeId and num 0.
            Bundle messageData = new Bundle();
            AIUtils.putToBundle(
                messageData,
                "message",
                AIUtils.getStringFromMap(data, "message", "")
            );
            String placeId = AIUtils.getStringFromMap(data, "placeId", "");
            AIUtils.putToBundle(
                messageData,
                "placeId",
                placeId
            );
            int messageNumber = AIUtils.getIntFromMap(data, "num", 0);
            AIUtils.putToBundle(
                messageData,
                "num",
                messageNumber
            );

            String appName = AIUtils.getAppName(this, "AIBeacon");
            AILog.d("appName = " + appName);
            AIBeaconApplication.AppStatus appStatus = AIBeaconApplication.getAppStatus();
            AILog.d("appStatus = " + appStatus);

            // Only BACKGROUND shows the notification bar; every other status takes the foreground
            // path.
            if(appStatus == AIBeaconApplication.AppStatus.BACKGROUND) {
                AILog.d("is background");
                // 受信メッセージ
                AIUtils.putToBundle(
                    messageData,
                    "title", appName
                );
                AIUtils.putToBundle(
                    messageData,
                    "smallIconId", manager.notificationSmallIconId
                );

                AILog.d("options = " + messageData);

                AIBeaconManager.showNotificationBar(this, messageData);
            }
            else {
                AILog.d("is foreground");
                // The foreground path passes only placeId and num, so the message text in
                // messageData is not sent to the service.
                Bundle extras = new Bundle();
                AIUtils.putToBundle(extras, "placeId", placeId);
                AIUtils.putToBundle(extras, "num", messageNumber);
                AILog.d("extras = " + extras);
                Intent notificationIntent = new Intent(this, AINotificationService.class);
                notificationIntent.setAction(AINotificationService.ACTION_SHOW_DETAIL);
                notificationIntent.putExtras(extras);
                AILog.d("notificationIntent = " + notificationIntent);
                this.startService(notificationIntent);
            }
            return;
        }

        AILog.d("FCM Sender ID is not match");
        // The warning appears only when the manager's debug flag is on; otherwise the mismatch
        // leaves just a debug log.
        if(AIBeaconManager.sharedInstance().isDebugEnabled) {
            AILog.w("[DEBUG] FCM Sender ID is not match.", -1);
        }
    }

    @Override
    public void onMessageSent(String msgId) {
        AILog.d("invoke");
        AILog.d("msgId = " + msgId);
    }

    @Override
    public void onNewToken(String token) {
        AILog.d("invoke");
        AILog.d("token = " + token);
        AIUtils.storeFcmRegistrationToken(token);
    }

    @Override
    public void onSendError(String msgId, Exception e) {
        AILog.d("invoke");
        AILog.d("msgId = " + msgId);
        AILog.d("exception = " + e);
    }
}

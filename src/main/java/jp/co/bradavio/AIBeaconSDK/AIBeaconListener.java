package jp.co.bradavio.AIBeaconSDK;

import java.util.ArrayList;

/**
 * What the app hears from AIBeaconManager. Every method is called on the main thread.
 */
public interface AIBeaconListener {
    void didEnterRegionOfAiBeacon(AIContactInfo contactInfo);

    void didExitRegionOfAiBeacon(AIContactInfo contactInfo);

    void didRangeAiBeacons(ArrayList<AIContactInfo> contactInfos);

    void registerServiceFailed(String errorDetails);

    void registerServiceSucceeded();

    /**
     * Whether the notifications of a beacon just entered are to be asked for.
     */
    boolean shouldContactNotificationInquiry(AIContactInfo contactInfo);

    /**
     * Whether a notification is to be shown on the notification bar.
     */
    boolean willReceiveNotification(AINotificationData notificationData);

    /**
     * Whether the notification window is to be opened.
     */
    boolean willShowNotificationMessage(AINotificationData notificationData);
}

package jp.co.bradavio.AIBeaconSDK;

import java.util.HashMap;

/**
 * One beacon contact: the beacon (unitId is hex of major and minor), its proximity (1 immediate,
 * 2 near, 3 far, 0 none), RSSI and the times of entry, exit and stay in seconds.
 */
public class AIContactInfo {
    String unitId;
    String beaconId;
    String proximityUUID;
    int proximity;
    int lastProximity;
    int rssi;
    int major;
    int minor;
    double accuracy;
    long time;
    long enteredTime;
    long exitedTime;
    long stayedTime;
    boolean isNotificationSendToApp;

    public AIContactInfo() {
    }

    static AIContactInfo make(AIContactInfo source) {
        AIContactInfo copy = new AIContactInfo();
        copy.unitId = source.unitId;
        copy.beaconId = source.beaconId;
        copy.proximityUUID = source.proximityUUID;
        copy.proximity = source.proximity;
        copy.lastProximity = source.lastProximity;
        copy.rssi = source.rssi;
        copy.major = source.major;
        copy.minor = source.minor;
        copy.accuracy = source.accuracy;
        copy.time = source.time;
        copy.enteredTime = source.enteredTime;
        copy.exitedTime = source.exitedTime;
        copy.stayedTime = source.stayedTime;
        copy.isNotificationSendToApp = source.isNotificationSendToApp;
        return copy;
    }

    void setProperties(HashMap<String, Object> properties) {
        if (properties.containsKey("isNotificationSendToApp")) {
            this.isNotificationSendToApp = AIUtils.objectToBoolean(properties.get("isNotificationSendToApp"), false);
        }
    }

    public String unitId() {
        return unitId;
    }

    public int proximity() {
        return proximity;
    }

    public int rssi() {
        return rssi;
    }

    @Override
    public String toString() {
        return "{unitId=" + unitId + ", proximityUUID=" + proximityUUID + ", major=" + major + ", minor=" + minor
                + ", proximity=" + proximity + ", lastProximity=" + lastProximity + ", rssi=" + rssi
                + ", accuracy=" + accuracy + ", time=" + time + ", enteredTime=" + enteredTime
                + ", exitedTime=" + exitedTime + ", stayedTime=" + stayedTime
                + ", isNotificationSendToApp=" + isNotificationSendToApp + "}";
    }
}

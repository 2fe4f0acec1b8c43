package jp.co.bradavio.AIBeaconSDK;

/**
 * Option keys of AIBeaconManager.init and their default values.
 */
public class AIBeaconManagerInitOption {
    public static class Keys {
        public static final String WillReceiveNotificationDefaultReturnValue = "WillReceiveNotificationDefaultReturnValue";
        public static final String WillShowNotificationMessageDefaultReturnValue = "WillShowNotificationMessageDefaultReturnValue";
        public static final String DisplayNotificationOnlyWhenMonitoringStarted = "DisplayNotificationOnlyWhenMonitoringStarted";
        public static final String AutoServiceRegistrationEnabled = "AutoServiceRegistrationEnabled";
        public static final String AiBeaconScanOperationType = "AiBeaconScanOperationType";
        public static final String PushNotificationEnabled = "PushNotificationEnabled";
        public static final String DebugEnabled = "DebugEnabled";
        public static final String NotifyAllContactInformation = "NotifyAllContactInformation";
    }

    public static class Defaults {
        public static final boolean WillReceiveNotificationDefaultReturnValue = true;
        public static final boolean WillShowNotificationMessageDefaultReturnValue = true;
        public static final boolean DisplayNotificationOnlyWhenMonitoringStarted = false;
        public static final boolean AutoServiceRegistrationEnabled = false;
        public static final int AiBeaconScanOperationType = AIBeaconScanOperationType.Always;
        public static final boolean PushNotificationEnabled = false;
        public static final boolean DebugEnabled = false;
        public static final boolean NotifyAllContactInformation = false;
    }
}

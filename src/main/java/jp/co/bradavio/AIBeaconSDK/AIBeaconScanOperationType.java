package jp.co.bradavio.AIBeaconSDK;

/**
 * When beacons are scanned: Always (also restored in the background by the job service) or
 * WhenInUse.
 */
class AIBeaconScanOperationType {
    static final int Always = 0;
    static final int WhenInUse = 1;

    /**
     * An unknown value gives the default.
     */
    static int getValidValue(int value) {
        return (value == Always || value == WhenInUse) ? value : AIBeaconManagerInitOption.Defaults.AiBeaconScanOperationType;
    }

    static String logicalNameOf(int value) {
        return value == WhenInUse ? "WhenInUse" : value == Always ? "Always" : "Unknown";
    }
}

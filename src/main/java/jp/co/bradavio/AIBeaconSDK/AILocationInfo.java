package jp.co.bradavio.AIBeaconSDK;

/**
 * One location fix: latitude, longitude and UNIX time in seconds.
 */
class AILocationInfo {
    final double lat;
    final double lon;
    final long time;

    AILocationInfo(double lat, double lon, long time) {
        this.lat = lat;
        this.lon = lon;
        this.time = time;
    }
}

package jp.co.bradavio.AIBeaconSDK;

/**
 * Monitoring states, persisted under "AiBeaconMonitoringStatus".
 */
class AIBeaconMonitoringStatus {
    static final String Stopped = "Stopped";
    static final String Starting = "Starting";
    static final String Started = "Started";
    static final String Stopping = "Stopping";
}

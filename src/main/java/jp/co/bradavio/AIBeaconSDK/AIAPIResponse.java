package jp.co.bradavio.AIBeaconSDK;

/**
 * Outcome of one API request. On success, responseText holds the reply text, and for the Json
 * format jsonObject wraps the parsed reply.
 */
class AIAPIResponse {
    enum Format {
        Plain,
        Json
    }

    boolean result = false;
    String responseText = null;
    AIJSONObject jsonObject = null;
    Error error = null;

    @Override
    public String toString() {
        return "{result=" + result + ", responseText=" + responseText + ", error=" + error + "}";
    }
}

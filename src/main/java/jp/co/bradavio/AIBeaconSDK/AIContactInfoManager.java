package jp.co.bradavio.AIBeaconSDK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps each beacon contact in the database and uploads the kept contacts to the API every
 * transmission cycle, deleting them once the server has taken them.
 */
class AIContactInfoManager {
    private static final AIContactInfoManager instance = new AIContactInfoManager();
    /**
     * Seconds between two uploads.
     */
    private int serverTransmissionCycle = 60;
    private boolean isCollecting = false;
    private final Runnable transmission = this::transmitAndReschedule;

    private AIContactInfoManager() {
    }

    static AIContactInfoManager sharedInstance() {
        return instance;
    }

    static void collectContactInfo(AIContactInfo contactInfo) {
        AIDatabaseManager.perform(() -> AIDatabaseManager.insertContactInfo(contactInfo));
    }

    void setServerTransmissionCycle(int seconds) {
        AILog.d("serverTransmissionCycle = " + seconds);
        if (seconds > 0) {
            this.serverTransmissionCycle = seconds;
        }
    }

    /**
     * Starts the periodic upload (once; later calls leave the running cycle as it is).
     */
    void startCollectionOfContactInfo() {
        AILog.d("invoke");
        if (isCollecting) {
            return;
        }
        isCollecting = true;
        schedule();
    }

    private void schedule() {
        AIDatabaseManager manager = AIDatabaseManager.sharedInstance();
        manager.handler.removeCallbacks(transmission);
        manager.handler.postDelayed(transmission, serverTransmissionCycle * 1000L);
    }

    private void transmitAndReschedule() {
        while (sendContactInfo() == AIDatabaseManager.SentResultCode.ContinueSending) {
            AILog.d("continue sending");
        }
        schedule();
    }

    /**
     * Uploads the oldest kept contacts, at most maxNumberOfRecordsProcessedAtOnce of them. Runs
     * on the database thread.
     */
    AIDatabaseManager.SentResultCode sendContactInfo() {
        AIContactInfo[] rows = AIDatabaseManager.getContactInfo(0, AIDatabaseManager.maxNumberOfRecordsProcessedAtOnce);
        if (rows.length == 0) {
            return AIDatabaseManager.SentResultCode.EndOfData;
        }
        JSONObject body = new JSONObject();
        try {
            JSONArray contacts = new JSONArray();
            for (AIContactInfo row : rows) {
                contacts.put(new JSONObject()
                        .put("unitId", row.unitId)
                        .put("proximity", row.proximity)
                        .put("rssi", row.rssi)
                        .put("time", row.time));
            }
            body.put("contactInfo", contacts);
        } catch (JSONException e) {
            AILog.d("JSONException: message = " + e.getMessage());
            return AIDatabaseManager.SentResultCode.Error;
        }
        Error[] sent = {null};
        AICallbacks.ResultContainer result = AIAPIRequest.sendContactInfo(body, error -> sent[0] = error, true);
        if (result.error != null || sent[0] != null) {
            return AIDatabaseManager.SentResultCode.Error;
        }
        AIDatabaseManager.deleteContactInfo(0, rows.length);
        return rows.length < AIDatabaseManager.maxNumberOfRecordsProcessedAtOnce
                ? AIDatabaseManager.SentResultCode.EndOfData : AIDatabaseManager.SentResultCode.ContinueSending;
    }
}

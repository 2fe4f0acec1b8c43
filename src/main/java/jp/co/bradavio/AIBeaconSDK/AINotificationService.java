/*
 * Handles a started intent, and only the show-detail action does any work. For that action it
 * first restores the beacon manager when none is initialized, then asks it for the detail of the
 * placeId and num extras. Every start, matching or not, ends with stopSelf(startId), and the
 * service isn't restarted after being killed.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Shows the detail of a notification (placeId, num): fetched from the server, then opened in the
 * notification window.
 */
public class AINotificationService extends Service {
    static final String ACTION_SHOW_DETAIL = "jp.co.bradavio.AIBeaconSDK.action.SHOW_DETAIL";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AILog.d("intent = " + intent);
        if (intent != null && ACTION_SHOW_DETAIL.equals(intent.getAction())) {
            if (!AIBeaconManager.isInitialized()) {
                AIBeaconManager.restore(getApplicationContext());
            }
            // A missing num extra reads as 0.
            AIBeaconManager.sharedInstance().getNotificationDetail(
                    intent.getStringExtra("placeId"), intent.getIntExtra("num", 0));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

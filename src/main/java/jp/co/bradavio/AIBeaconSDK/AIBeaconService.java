package jp.co.bradavio.AIBeaconSDK;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the SDK's process alive below Android 8.0 and, when asked, restores the manager there.
 */
public class AIBeaconService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AILog.d("invoke");
        if (intent != null && intent.getBooleanExtra("isRestoreAiBeaconManager", false)) {
            AIBeaconManager.restore(AIBeaconApplication.applicationContext);
        }
        AIBeaconManager.sharedInstance().performAiBeaconServiceRunCompletion();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

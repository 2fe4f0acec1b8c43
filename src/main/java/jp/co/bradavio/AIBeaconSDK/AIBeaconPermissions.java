package jp.co.bradavio.AIBeaconSDK;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

/**
 * The run-time permissions beacon monitoring needs (request code 0): location, and from Android
 * 12 the Bluetooth scan and connect permissions.
 */
class AIBeaconPermissions {
    private AIBeaconPermissions() {
    }

    static String[] get(int requestCode) {
        if (requestCode != 0) {
            return new String[]{};
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    /**
     * Asks for the permissions not yet granted (only an Activity can ask). Returns whether all
     * were granted already.
     */
    static boolean requestPermission(Context activityOrContext, int requestCode) {
        String[] notGranted = AIUtils.getNotGrantedPermissions(activityOrContext, get(requestCode));
        if (notGranted.length == 0) {
            return true;
        }
        AIUtils.requestPermission(activityOrContext, notGranted, requestCode, null, null);
        return false;
    }

    static boolean checkRequiredPermissions(Context context, int requestCode) {
        return AIUtils.checkPermissions(context, get(requestCode));
    }

    /**
     * Whether a permission result answers this request: at least one of its permissions is in
     * it, and every one of them that is in it was granted.
     */
    static boolean conclusion(int requestCode, String[] permissions, int[] grantResults) {
        List<String> required = Arrays.asList(get(requestCode));
        boolean answered = false;
        for (int i = 0; i < permissions.length; i++) {
            if (required.contains(permissions[i])) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
                answered = true;
            }
        }
        return answered;
    }
}

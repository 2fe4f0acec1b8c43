package jp.co.bradavio.AIBeaconSDK;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the device's location while the server allows it (the collection control), keeps each
 * fix in the database and uploads the kept fixes. A fix can also restart beacon monitoring, which
 * keeps the scan going in the background.
 */
class AILocationManager {
    private static final AILocationManager instance = new AILocationManager();
    private static final long MIN_TIME_MILLIS = 300000L;
    private static final float MIN_DISTANCE_METERS = 50f;
    private static final String AVAILABILITY_KEY = "LocationInformationCollectionAvailability";
    private boolean isCollecting = false;
    private boolean isRestartMonitoringAtUpdateLocation = false;
    private final LocationListener locationListener = this::onLocationChanged;

    private AILocationManager() {
    }

    static AILocationManager sharedInstance() {
        return instance;
    }

    void startCollectingLocationInformation() {
        startCollectingLocationInformation(true);
    }

    /**
     * With isUpdateControl the server's collection control is asked again; otherwise the last
     * answer stored is used.
     */
    void startCollectingLocationInformation(boolean isUpdateControl) {
        AILog.d("isUpdateControl = " + isUpdateControl);
        SharedPreferences sharedPref = AIUtils.getSharedPreference(AIBeaconManager.getContext());
        if (!isUpdateControl) {
            applyAvailability(sharedPref != null && sharedPref.getBoolean(AVAILABILITY_KEY, false));
            return;
        }
        AIAPIRequest.getLocationInformationCollectionControl((data, error) -> {
            if (error != null) {
                AILog.d("error: " + error.getMessage());
                return;
            }
            boolean available = AIUtils.objectToInt(data.get("availability"), 0) == 1
                    || AIUtils.objectToBoolean(data.get("availability"), false);
            if (sharedPref != null) {
                sharedPref.edit().putBoolean(AVAILABILITY_KEY, available).apply();
            }
            applyAvailability(available);
        });
    }

    /**
     * From now on, each location fix restarts beacon monitoring.
     */
    void restartAibeaconMonitoringAtUpdateLocation() {
        this.isRestartMonitoringAtUpdateLocation = true;
    }

    @SuppressLint("MissingPermission")
    private void applyAvailability(boolean available) {
        AILog.d("available = " + available);
        Context context = AIBeaconManager.getContext();
        LocationManager locationManager = context != null
                ? (LocationManager) context.getSystemService(Context.LOCATION_SERVICE) : null;
        if (locationManager == null) {
            return;
        }
        if (!available) {
            locationManager.removeUpdates(locationListener);
            isCollecting = false;
            return;
        }
        if (isCollecting || !AIUtils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MILLIS, MIN_DISTANCE_METERS,
                    locationListener, Looper.getMainLooper());
            isCollecting = true;
        } catch (IllegalArgumentException | SecurityException e) {
            AILog.d(e.getClass().getSimpleName() + ": message = " + e.getMessage());
        }
    }

    private void onLocationChanged(Location location) {
        AILog.d("location = " + location);
        AILocationInfo info = new AILocationInfo(location.getLatitude(), location.getLongitude(), location.getTime() / 1000L);
        AIDatabaseManager.perform(() -> {
            AIDatabaseManager.insertLocationInfo(new AILocationInfo[]{info});
            sendLocationInformation();
        });
        if (isRestartMonitoringAtUpdateLocation) {
            AIBeaconManager.sharedInstance().restartAiBeaconMonitoring();
        }
    }

    /**
     * Uploads the kept fixes and deletes the ones the server took. Runs on the database thread.
     */
    private void sendLocationInformation() {
        AILocationInfo[] rows = AIDatabaseManager.getLocationInfo(0, AIDatabaseManager.maxNumberOfRecordsProcessedAtOnce);
        if (rows.length == 0) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            JSONArray locations = new JSONArray();
            for (AILocationInfo row : rows) {
                locations.put(new JSONObject().put("lat", row.lat).put("lon", row.lon).put("time", row.time));
            }
            body.put("locations", locations);
        } catch (JSONException e) {
            AILog.d("JSONException: message = " + e.getMessage());
            return;
        }
        Error[] sent = {null};
        AICallbacks.ResultContainer result = AIAPIRequest.sendLocationInformation(body, error -> sent[0] = error, true);
        if (result.error == null && sent[0] == null) {
            AIDatabaseManager.deleteLocationInfo(0, rows.length);
        }
    }
}

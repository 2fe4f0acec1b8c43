/*
 * Manages beacon detection, device registration and notifications for the SDK through one shared
 * instance. init stores its settings in SharedPreferences so restore can replay them in a new
 * process. startAiBeaconMonitoring fetches the service UUID from the API, and scanning then
 * accepts only advertisements carrying that UUID. Scan results add or refresh entries in
 * insideBeacons, and a one-second timer tick on the main thread ages each entry, reports ranged
 * beacons and exits to the listener, and sends contact info to the API, whose replies can lead to
 * notification detail requests that end in an in-app window or a status bar notification.
 * Registration, active-user reports and the UUID fetch are each throttled by timestamps kept in
 * SharedPreferences, and a Handler cycle restarts the scan every 1,805,000 ms.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only a private constructor, so callers reach the single instance through sharedInstance,
 * init or restore; the detection state below is shared between scan results, timer ticks and API
 * replies.
 */
public class AIBeaconManager {
    private static final String TAG = AIBeaconManager.class.getSimpleName();

    private static final String PREFIX = "jp.co.bradavio.AIBeaconSDK.action";

    static final String ACTION_BLE_RECEIVED = PREFIX + ".BLE_RECEIVED";

    /**
     * Thirty minutes in milliseconds (30 * 60 * 1000); startCycleAiBeaconDetection adds 5000 ms to
     * it to time each scan restart.
     */
    static final long ANDROID_MAX_SCAN_DURATION_MILLIS = 1800000L;

    static final int BLE_SCAN_CALLBACK_TYPE_SCAN_CALLBACK = 1;   // default
    static final int BLE_SCAN_CALLBACK_TYPE_PENDING_INTENT = 2;

    /**
     * Extra key under which showNotificationBar stores the encoded placeId and num token on
     * Android 12+, and the key onResume looks for; both sides must use this same key.
     */
    private static final String NOTIFICATION_TOKEN_KEY =
            "aibeacon_notification_token";

    public static final String FCM_APP_NAME = "AIBeaconFCM";

    /**
     * Size of the accuracy ring buffer; bleScanResult computes the standard deviation only once
     * this many samples exist, dividing by this size minus one.
     */
    private final static int numberOfDeviationData = 100;

    /**
     * Set once by the first init and never cleared in this class; sharedInstance uses it with a
     * null context to decide that a restore is needed.
     */
    private static boolean isInitialized = false;
    /**
     * Created when the class loads; sharedInstance may replace it with the manager held by
     * AIBeaconApplication, so most code reads it through sharedInstance.
     */
    @SuppressLint("StaticFieldLeak")
    private static AIBeaconManager instance = new AIBeaconManager();

    /**
     * True after restore has run init from saved settings; the next init call then rewrites the
     * settings from its own arguments instead of skipping them, and clears this flag.
     */
    private boolean isInitializedByRestoration = false;

    @PublicAPI(since = "1.4.0")
    public Activity requestPermissionsTargetActivity = null;

    /**
     * Set by onCreateApplication; it stays null when the given context is not an Application.
     */
    private Application applicationContext = null;
    /**
     * Context used for preferences, Bluetooth and starting activities; most methods log and return
     * early while it is null.
     */
    private Context context = null;

    /**
     * Seconds per detection tick: startAiBeaconDetection schedules every floor(1000 * 1.0) = 1000
     * ms, and aiBeaconDetection derives its exit threshold as floor(1.0 * 5) = 5 ticks.
     */
    private final double rangingInterval = 1.0;

    /**
     * Unit ids counted as inside; bleScanResult checks it to choose between updating and adding an
     * entry, so it has to stay in step with insideBeacons, and aiBeaconDetection removes an exited
     * beacon from both.
     */
    private final ArrayList<String> managementUnits = new ArrayList<String>();
    /**
     * Ticks since each beacon was last seen, keyed by beaconId; every accepted sighting resets it
     * to 0 and each tick adds 1 until the exit threshold is reached.
     */
    private final Map<String, Integer> exitCounter = new HashMap<>();

    /**
     * Entries for beacons currently in range; they are replaced by copies made with
     * AIContactInfo.make rather than changed in place.
     */
    private ArrayList<AIContactInfo> insideBeacons = new ArrayList<>();
    /**
     * List handed to the listener's didRangeAiBeacons and returned by aiBeacons(); rebuilt on
     * every tick that has entries and holding only the beacons the app should be told about.
     */
    private ArrayList<AIContactInfo> aiBeacons = new ArrayList<>();

    /**
     * Intent of the started AIBeaconService; a non-null value tells startAiBeaconService that the
     * service was already started.
     */
    Intent serviceIntent = null;
    /**
     * One-shot completion that performAiBeaconServiceRunCompletion runs and then clears.
     */
    AICallbacks.Callable serviceRunCompletion = null;
    AIBeaconListener listener = null;
    /**
     * Blocks a second GetInfo request while one is pending; cleared by
     * onAiBeaconServiceUuidReceived or when startAiBeaconMonitoring catches an exception.
     */
    private boolean isRequestingGetInfoApi = false;
    /**
     * Blocks a second RegisterService request while one is pending; onRegisterServiceResponse
     * clears it on success and on error.
     */
    private boolean isRequestingRegisterServiceApi = false;
    /**
     * False until the first RegisterService response in this process; while false, registerService
     * ignores the 24-hour wait as long as a last request time is stored.
     */
    private boolean isFirstRequestedRegisterServiceApi = false;

    @Availability(since = "1.7.0")
    boolean isDebugEnabled = false;

    /**
     * When true, every inside beacon is reported to the listener and enter and exit callbacks fire
     * regardless of the server's per-beacon isNotificationSendToApp flag.
     */
    boolean isNotifyAllContactInformation = false;

    @Availability(since = "1.4.0")
    boolean isAutoServiceRegistrationEnabled = AIBeaconManagerInitOption.Defaults.AutoServiceRegistrationEnabled;

    @Availability(since = "1.7.0")
    int aiBeaconScanOperationType = AIBeaconManagerInitOption.Defaults.AiBeaconScanOperationType;

    String appId = "";
    String apiKey = "";
    Map<String, Object> customParameters = new HashMap<>();

    @Availability(since = "1.4.0")
    boolean isPushNotificationEnabled = AIBeaconManagerInitOption.Defaults.PushNotificationEnabled;

    private boolean defaultReturnValueOfWillReceiveNotification =
            AIBeaconManagerInitOption.Defaults.WillReceiveNotificationDefaultReturnValue;
    private boolean defaultReturnValueOfWillShowNotificationMessage =
            AIBeaconManagerInitOption.Defaults.WillShowNotificationMessageDefaultReturnValue;

    @Availability(since = "1.2.2")
    private boolean isDisplayNotificationOnlyWhenMonitoringStarted =
            AIBeaconManagerInitOption.Defaults.DisplayNotificationOnlyWhenMonitoringStarted;

    /**
     * Set by startAiBeaconMonitoring and cleared by stopAiBeaconMonitoring; with the
     * only-when-started option on, it gates both the status bar path and the in-app window path.
     */
    private boolean isAiBeaconMonitoringStarted = false;

    /**
     * Zero means no small icon: createNotification only applies ids above zero. restore reloads
     * this value from preferences.
     */
    @Availability(since = "1.0.0")
    int notificationSmallIconId = 0;
    /**
     * Fully qualified activity class name that Class.forName loads when a notification is opened;
     * an empty value means no activity is opened.
     */
    @Availability(since = "1.0.0")
    private String notificationOpenActivityName = "";

    /**
     * Daemon timer that drives detection ticks; it is non-null only between startAiBeaconDetection
     * and stopAiBeaconDetection.
     */
    private Timer aiBeaconDetectionTimer = null;
    /**
     * bleScanResult drops every result while this flag is false.
     */
    private boolean isAiBeaconDetectionStarted = false;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;                  // <BluetoothAdapter> android.bluetooth
    /**
     * Left empty, so startScan applies no filter and bleScanResult filters advertisements by
     * payload and UUID itself.
     */
    private final List<ScanFilter> bleScanFilters = new ArrayList<>();     // <ScanFilter> android.bluetooth.le
    private BluetoothLeScanner bluetoothLeScanner;              // <BluetoothLeScanner> android.bluetooth.le
    private ScanSettings bleScanSettings;             // <ScanSettings> android.bluetooth.le
    private final int bleScanCallbackType = BLE_SCAN_CALLBACK_TYPE_SCAN_CALLBACK; // BLE_SCAN_CALLBACK_TYPE_xxx
    private ScanCallback bleScanCallback;                       // <ScanCallback> android.bluetooth.le
    private PendingIntent bleScanPendingIntent;            // <PendingIntent> android.app
    /**
     * Service UUID loaded from encrypted preferences by prepareUseAiBeacon or set by
     * updateAIBeaconUUID; bleScanResult accepts only advertisements whose UUID equals it in upper
     * case.
     */
    private String aibeaconUUID = "";
    /**
     * Handler and pending runnable of the scan restart cycle; stopCycleAiBeaconDetection nulls
     * both, so the next start creates a new Handler.
     */
    private Handler cycleAiBeaconDetectionHandler;
    private Runnable cycleAiBeaconDetectionRunnable;
    /**
     * Number of samples written to deviationDataList; its value modulo 100 is the next slot.
     */
    private long deviationDataCounter = 0;
    private final double[] deviationDataList = new double[numberOfDeviationData];
    private BluetoothAdapter.LeScanCallback bleLeScanCallback;

    private AIBeaconManager() {
        AILog.d("instance created");
    }

    /**
     * Tick entry point used by runAiBeaconDetection; a normal tick ages entries, while
     * stopAiBeaconDetection calls the overload with true to force every entry out.
     */
    private void aiBeaconDetection() {
        aiBeaconDetection(false);
    }

    /**
     * Rebuilds aiBeacons from insideBeacons and advances each entry's miss counter. An entry under
     * the threshold is kept, may be reported to the app, is sent when its proximity changed and is
     * collected for periodic sending. Otherwise, or when isStop is set, it gets proximity 0 and
     * its exit and stay times, is removed from insideBeacons and managementUnits, and is sent as
     * an exit. Nothing is reported when there are no entries.
     */
    private void aiBeaconDetection(boolean isStop) {

        // Check for stay timeout or stop function called then force disconnect.

        long currentTime = AIUtils.getUnixTime();

        // floor(1.0 * 5) = 5; because the counter is compared before it is incremented, a beacon
        // seen once and then silent counts 1 to 5 over five ticks and exits on the sixth, about
        // six seconds later.
        long stayTimeout = (long) Math.floor(this.rangingInterval * 5);
        int insideCount = this.insideBeacons.size();

        // With no entries, aiBeacons is left unchanged and the listener is not called.
        if (insideCount > 0) {
            // Assigning a new list leaves any list a caller got earlier unchanged.
            this.aiBeacons = new ArrayList<>();

            for (int i = 0; i < insideCount; i++) {
                AIContactInfo insideContactInfo = this.insideBeacons.get(i);

                String beaconId = insideContactInfo.beaconId;
                String unitId = insideContactInfo.unitId;
                int proximity = insideContactInfo.proximity;
                int lastProximity = insideContactInfo.lastProximity;

                // A beacon with no counter yet reads as 0 through the default.
                int count = AIUtils.objectToInt(this.exitCounter.get(beaconId), 0);
                int exitThreshold = (int) Math.floor(stayTimeout);

                // create new instance and set current time
                AIContactInfo contactInfo = AIContactInfo.make(insideContactInfo);
                // The copy carries this tick's time, so every reported or sent value has the
                // current time while the stored entry keeps its own.
                contactInfo.time = currentTime;

                // With isStop set, every entry takes the exit branch whatever its counter.
                if (count < exitThreshold && !isStop) {

                    count++;
                    this.exitCounter.put(beaconId, count);

                    //let the application process ai beacons
                    if (this.isNotifyAllContactInformation || contactInfo.isNotificationSendToApp) {
                        // Only beacons the server marked for the app, or all of them when the
                        // notify-all option is on, reach the listener.
                        this.aiBeacons.add(contactInfo);
                    }

                    // send contact information to api when the proximity has changed
                    if (lastProximity != 0 && proximity != 0) {
                        // A 0 on either side means there is no reading to compare yet; a new entry
                        // starts with lastProximity 0.
                        if (lastProximity != proximity) {
                            AILog.d("unitId = " + unitId + ", " +
                                    lastProximity + " -> " + proximity +
                                    ", rssi = " + contactInfo.rssi);
                            AIBeaconManager.sendContactInfo(contactInfo);
                        }
                    }

                    // temporarily collect contact information for periodic sending
                    if (contactInfo.proximity != 0) {
                        // Entries whose proximity is 0 are not collected for periodic sending.
                        AIContactInfoManager.collectContactInfo(contactInfo);
                    }
                } else {
                    // Exit reports always carry proximity 0.
                    contactInfo.proximity = 0;

                    long enteredTime = contactInfo.enteredTime;
                    long stayedTime = 0;

                    // stayedTime stays 0 unless both the entry time and the current time are
                    // positive.
                    if (enteredTime > 0 && currentTime > 0) {
                        stayedTime = currentTime - enteredTime;
                    }

                    contactInfo.exitedTime = currentTime;
                    contactInfo.stayedTime = stayedTime;

                    // Removing shifts the next entry into index i; the decrements below make the
                    // loop visit that entry and keep the bound equal to the shorter list.
                    this.insideBeacons.remove(i);

                    // Removing the unit id lets the next sighting of this beacon count as a new
                    // entry in bleScanResult.
                    this.managementUnits.remove(beaconId);

                    // The exit is sent to the API for every removed beacon, including ones never
                    // reported to the app.
                    AIBeaconManager.sendContactInfo(contactInfo);

                    // execute exit region callback
                    if (this.isNotifyAllContactInformation || contactInfo.isNotificationSendToApp) {
                        if (this.listener != null) {
                            // The lambda captures the exit copy, so the callback gets the exit
                            // values even after the list changes.
                            AIUtils.performOnMainThread(() -> didExitRegionOfAiBeacon(this, contactInfo));
                        }
                    }

                    insideCount--;
                    i--;
                }
            }

            // Runs on every tick that had entries, including one where all of them exited, in
            // which case the list passed is empty.
            if (listener != null) {
                AIUtils.performOnMainThread(() -> didRangeAiBeacons(this));
            }
        }
    }

    /**
     * Sends the active-user report at most once per 604800 s (seven days). The stored time
     * defaults to 0, so with no record the first call sends at once; with a stored time of
     * 1,000,000 the next time is 1,604,800, and earlier calls only log the wait. onActiveUserSent
     * stores the time only on success, so a failure retries on the next call.
     */
    @SuppressLint("ApplySharedPref")
    private void checkActiveUser() {
        AILog.d("invoke");

        if (context == null) {
            AILog.d("context is null");
            return;
        }

        // sharedPref
        SharedPreferences sharedPref = AIUtils.getSharedPreference(context);

        // lastRequestTime
        long lastRequestTime = 0; // 1970-01-01 00:00:00 UNIX time
        if (sharedPref != null) {
            lastRequestTime = sharedPref.getLong("ActiveUserInfoSendApiLastRequestTime", 0);
        }
        AILog.d("lastRequestTime = " + lastRequestTime);

        // currentTime
        // requestTime
        long currentTime = AIUtils.getUnixTime();
        AILog.d("requestTime = " + currentTime);

        long seconds = 604800;  // interval period (7 * 24 * 60 * 60 = 604800 seconds)
        long nextRequestTime = lastRequestTime + seconds;
        AILog.d("nextRequestTime = " + nextRequestTime);
        if (currentTime < nextRequestTime) {
            AILog.d("wait for next time (" + (nextRequestTime - currentTime) + ")");
            return;
        }

        // send ActiveUser to API
        AIAPIRequest.sendActiveUser(error -> onActiveUserSent(sharedPref, currentTime, error));
    }

    /**
     * For use in an activity's permission result handler. It returns false for an empty
     * permissions array or when the two arrays differ in length; otherwise
     * AIBeaconPermissions.conclusion gives the verdict for the request code.
     */
    @PublicAPI(since = "1.3.0")
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean checkPermissionsGranted(int requestCode, String[] permissions, int[] grantResults) {
        AILog.d("requestCode = " + requestCode);
        AILog.d("permissions = " + Arrays.toString(permissions));
        AILog.d("grantResults = " + Arrays.toString(grantResults));

        if (permissions.length == 0) {
            AILog.d("'permissions' is empty");
            return false;
        }

        if (permissions.length != grantResults.length) {
            AILog.d("length of 'permissions' and 'grantResults' not match");
            return false;
        }

        boolean conclusion = AIBeaconPermissions.conclusion(requestCode, permissions, grantResults);
        AILog.d("conclusion = " + conclusion);

        return conclusion;
    }

    /**
     * Creates the scan callback that passes each result's device, RSSI and raw advertisement bytes
     * to bleScanResult; a result without a scan record passes an empty array, which
     * bleScanResult's length check rejects.
     */
    private ScanCallback createBleScanCallback() {
        AILog.d("invoke");

        return new ScanCallback() {
            @Override
            public void onScanResult(int type, ScanResult result) {
                super.onScanResult(type, result);

                // read values
                BluetoothDevice device = result.getDevice();
                int rssi = result.getRssi();
                byte[] scanData = result.getScanRecord() != null ? result.getScanRecord().getBytes() : new byte[0];

                bleScanResult(device, rssi, scanData);
            }
        };
    }

    /**
     * Builds a notification with the Builder(Context) constructor. The small icon, large icon and
     * content intent are applied only when usable (id above 0, non-null), and the channel id only
     * on Android 8.0+, where a notification posted without a channel is not shown.
     */
    static Notification createNotification(Context context, String title, String message, int smallIconId, Bitmap largeIconBitmap, PendingIntent contentIntent, String channelId) {
        AILog.d("invoke");

        AILog.d("context = " + context);
        AILog.d("title = " + title);
        AILog.d("message = " + message);
        AILog.d("smallIconId = " + smallIconId);
        AILog.d("largeIconBitmap = " + largeIconBitmap);
        AILog.d("contentIntent = " + contentIntent);
        AILog.d("channelId = " + channelId);

        Notification.Builder builder;

        // Builder
        builder = new Notification.Builder(context);

        builder.setTicker(message);
        builder.setContentTitle(title);
        builder.setContentText(message);

        if (smallIconId > 0) {
            builder.setSmallIcon(smallIconId);
        }
        if (largeIconBitmap != null) {
            builder.setLargeIcon(largeIconBitmap);
        }
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channelId);
        }
        // result
        Notification notification = builder.build();

        AILog.d("notification = " + notification);
        return notification;
    }

    /**
     * Uses the default importance on Android 8.0+; the 0 passed below that level is never used,
     * because the four-argument overload does nothing there.
     */
    static void createNotificationChannel(NotificationManager notificationManager, String channelId, String name) {
        createNotificationChannel(notificationManager, channelId, name, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? NotificationManager.IMPORTANCE_DEFAULT : 0);
    }

    /**
     * Creates the channel only when no channel with this id exists, so a later call with another
     * name or importance leaves the existing channel as it is. Below Android 8.0 it only logs, and
     * a null manager is logged and skipped.
     */
    static void createNotificationChannel(NotificationManager notificationManager, String channelId, String name, int importance) {
        AILog.d("invoke");

        String message;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AILog.d("notificationManager = " + notificationManager);
            if (notificationManager == null) {
                AILog.d("notificationManager is null");
                return;
            }

            AILog.d("channelId = " + channelId);
            AILog.d("name = " + name);
            AILog.d("importance = " + importance);

            AILog.d("create notification channel");

            if (notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, name, importance);
                notificationManager.createNotificationChannel(channel);
                message = "notification channel '" + channelId + "' created";
            } else {
                message = "notification channel '" + channelId + "' has already been created";
            }
        } else {
            message = "NotificationChannel is not supported under Android 8.0";
        }

        AILog.d(message);
    }

    /**
     * Same importance default as the manager-based overload, for callers that hold a Context.
     */
    static void createNotificationChannel(Context context, String channelId, String name) {
        createNotificationChannel(context, channelId, name, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? NotificationManager.IMPORTANCE_DEFAULT : 0);
    }

    /**
     * Looks up the NotificationManager from the context; a null context ends the call before any
     * channel is created.
     */
    static void createNotificationChannel(Context context, String channelId, String name, int importance) {
        AILog.d("invoke");

        if (context == null) {
            AILog.d("context is null");
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel(notificationManager, channelId, name, importance);
    }

    /**
     * Called from finalize; it only logs.
     */
    private void deinit() {
        AILog.d("invoke");
    }

    /**
     * Returns the sound and vibration bit flags stored under AiBeaconPushNotificationFlags: 0xFF
     * when unset or when preferences are unavailable, and 0 before init. showNotificationBar tests
     * bit 1 for sound and bit 2 for vibration, so a stored 2 means vibration only.
     */
    private int getAIBeaconPushNotificationFlags() {
        if (AIBeaconManager.isInitialized()) {
            SharedPreferences sharedPref = AIUtils.getSharedPreference(context);
            int flags = 0xFF;    // sound:true, vibrate:true
            if (sharedPref != null) {
                flags = sharedPref.getInt("AiBeaconPushNotificationFlags", 0xFF);
            }
            AILog.d("flags = " + flags);
            return flags;
        } else {
            AILog.d("AIBeaconManager is not initialized");
        }

        return 0;   // sound:false, vibrate:false
    }

    /**
     * Reads the AndroidUUID preference and returns an empty string when it is unset or preferences
     * are unavailable.
     */
    @Availability(since = "1.6.3")
    private String getAndroidUuid() {
        AILog.d("invoke");

        SharedPreferences sharedPref = AIUtils.getSharedPreference(context);

        String uuid = "";

        if (sharedPref != null) {
            uuid = sharedPref.getString("AndroidUUID", "");
        }

        return uuid;
    }

    /**
     * Reads through sharedInstance, so it returns the context of whichever manager is current.
     */
    static Context getApplicationContext() {
        return AIBeaconManager.sharedInstance().applicationContext;
    }

    /**
     * Also caches the BluetoothManager in its field; returns null when there is no context or no
     * such system service.
     */
    private BluetoothAdapter getBluetoothAdapter() {
        AILog.d("invoke");
        bluetoothManager = context != null ? (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE) : null;
        if (bluetoothManager == null) {
            AILog.d("bluetoothManager is null");
            return null;
        }
        return bluetoothManager.getAdapter();
    }

    static Context getContext() {
        return AIBeaconManager.sharedInstance().context;
    }

    /**
     * Permission requests use the activity set through setRequestPermissionsTargetActivity when
     * the cast yields one, and fall back to the manager context otherwise.
     */
    private Context getRequestPermissionsTargetActivityContext() {
        AILog.d("invoke");

        Context activityContext = AIUtils.cast(this.requestPermissionsTargetActivity, Context.class);

        if (activityContext == null) {
            activityContext = this.context;
        }

        AILog.d("activityContext = " + activityContext);

        return activityContext;
    }

    /**
     * Same as the four-argument init with no options, so every option takes its default.
     */
    @PublicAPI(since = "1.7.2")
    public static AIBeaconManager init(Context context, String appId, String apiKey) {
        return init(context, appId, apiKey, null);
    }

    /**
     * Initializes or re-initializes the shared manager. On the first call, or the first call after
     * a restore, it stores the context, credentials and each option on the instance and under
     * 'AIBeaconManager.info.' keys for restore to replay. Only the first call starts the API
     * manager and the service and schedules the periodic job. Every call then runs auto
     * registration when enabled, after FCM token setup when push is enabled.
     */
    @PublicAPI(since = "1.7.2")
    @SuppressLint("ApplySharedPref")
    public static AIBeaconManager init(Context context, String appId, String apiKey, Map<String, Object> options) {
        AILog.d("invoke");

        int sdkInt = Build.VERSION.SDK_INT;
        AILog.d("Android API Level = " + sdkInt);

        AIBeaconManager manager = AIBeaconManager.sharedInstance();
        boolean initialized = AIBeaconManager.isInitialized();

        AILog.d("initialization of basic information");

        // A plain repeat call skips this block, so a new appId, apiKey or options passed to it are
        // ignored.
        if (!initialized || manager.isInitializedByRestoration) {
            if (manager.isInitializedByRestoration) {
                AILog.d("overwriting because it was initialized by restore");
                manager.isInitializedByRestoration = false;
            }

            SharedPreferences sharedPref = AIUtils.getSharedPreference(context);
            SharedPreferences.Editor editor = sharedPref != null ? sharedPref.edit() : null;

            manager.context = context;
            AILog.d("context = " + context);

            manager.appId = appId;
            if (editor != null) {
                editor.putString("AIBeaconManager.info.appId", appId);
            }
            AILog.d("appId = " + appId);

            manager.apiKey = apiKey;
            if (editor != null) {
                editor.putString("AIBeaconManager.info.apiKey", apiKey);
            }
            AILog.d("apiKey = " + apiKey);

            // A null map becomes empty, so each lookup below falls back to its default.
            if (options == null) {
                options = new HashMap<>();
            }
            AILog.d("options = " + options);

            boolean willReceiveNotificationDefaultReturnValue = AIUtils.objectToBoolean(
                    options.get(AIBeaconManagerInitOption.Keys.WillReceiveNotificationDefaultReturnValue),
                    AIBeaconManagerInitOption.Defaults.WillReceiveNotificationDefaultReturnValue);
            manager.defaultReturnValueOfWillReceiveNotification = willReceiveNotificationDefaultReturnValue;
            if (editor != null) {
                editor.putBoolean("AIBeaconManager.info." +
                                AIBeaconManagerInitOption.Keys.WillReceiveNotificationDefaultReturnValue,
                        willReceiveNotificationDefaultReturnValue);
            }
            AILog.d("defaultReturnValueOfWillReceiveNotification = " + willReceiveNotificationDefaultReturnValue);

            boolean willShowNotificationMessageDefaultReturnValue = AIUtils.objectToBoolean(
                    options.get(AIBeaconManagerInitOption.Keys.WillShowNotificationMessageDefaultReturnValue),
                    AIBeaconManagerInitOption.Defaults.WillShowNotificationMessageDefaultReturnValue);
            manager.defaultReturnValueOfWillShowNotificationMessage = willShowNotificationMessageDefaultReturnValue;
            if (editor != null) {
                editor.putBoolean("AIBeaconManager.info." +
                                AIBeaconManagerInitOption.Keys.WillShowNotificationMessageDefaultReturnValue,
                        willShowNotificationMessageDefaultReturnValue);
            }
            AILog.d("defaultReturnValueOfWillShowNotificationMessage = " + willShowNotificationMessageDefaultReturnValue);

            boolean displayNotificationOnlyWhenMonitoringStarted = AIUtils.objectToBoolean(
                    options.get(AIBeaconManagerInitOption.Keys.DisplayNotificationOnlyWhenMonitoringStarted),
                    AIBeaconManagerInitOption.Defaults.DisplayNotificationOnlyWhenMonitoringStarted);
            manager.isDisplayNotificationOnlyWhenMonitoringStarted = displayNotificationOnlyWhenMonitoringStarted;
            if (editor != null) {
                editor.putBoolean("AIBeaconManager.info." +
                                AIBeaconManagerInitOption.Keys.DisplayNotificationOnlyWhenMonitoringStarted,
                        displayNotificationOnlyWhenMonitoringStarted);
            }
            AILog.d("isDisplayNotificationOnlyWhenMonitoringStarted = " + displayNotificationOnlyWhenMonitoringStarted);

            boolean autoServiceRegistrationEnabled = AIUtils.objectToBoolean(
                    options.get(AIBeaconManagerInitOption.Keys.AutoServiceRegistrationEnabled),
                    AIBeaconManagerInitOption.Defaults.AutoServiceRegistrationEnabled);
            manager.isAutoServiceRegistrationEnabled = autoServiceRegistrationEnabled;
            if (editor != null) {
                editor.putBoolean("AIBeaconManager.info." +
                                AIBeaconManagerInitOption.Keys.AutoServiceRegistrationEnabled,
                        autoServiceRegistrationEnabled);
            }
            AILog.d("isAutoServiceRegistrationEnabled = " + autoServiceRegistrationEnabled);

            // The raw int passes through AIBeaconScanOperationType.getValidValue before it is kept
            // and saved.
            int scanOperationType = AIBeaconScanOperationType.getValidValue(AIUtils.objectToInt(
                    options.get(AIBeaconManagerInitOption.Keys.AiBeaconScanOperationType),
                    AIBeaconManagerInitOption.Defaults.AiBeaconScanOperationType));
            manager.aiBeaconScanOperationType = scanOperationType;
            if (editor != null) {
                editor.putInt("AIBeaconManager.info." +
                                AIBeaconManagerInitOption.Keys.AiBeaconScanOperationType,
                        scanOperationType);
            }
            AILog.d("aiBeaconScanOperationType = " + scanOperationType + " ("
                    + AIBeaconScanOperationType.logicalNameOf(scanOperationType) + ")");

            boolean pushNotificationEnabled = AIUtils.objectToBoolean(
                    options.get(AIBeaconManagerInitOption.Keys.PushNotificationEnabled),
                    AIBeaconManagerInitOption.Defaults.PushNotificationEnabled);
            manager.isPushNotificationEnabled = pushNotificationEnabled;
            if (editor != null) {
                editor.putBoolean("AIBeaconManager.info." +
                                AIBeaconManagerInitOption.Keys.PushNotificationEnabled,
                        pushNotificationEnabled);
            }
            AILog.d("isPushNotificationEnabled = " + pushNotificationEnabled);

            boolean debugEnabled = AIUtils.objectToBoolean(
                    options.get(AIBeaconManagerInitOption.Keys.DebugEnabled),
                    AIBeaconManagerInitOption.Defaults.DebugEnabled);
            manager.isDebugEnabled = debugEnabled;
            if (editor != null) {
                editor.putBoolean("AIBeaconManager.info." +
                                AIBeaconManagerInitOption.Keys.DebugEnabled,
                        debugEnabled);
            }
            AILog.d("isDebugEnabled = " + debugEnabled);

            boolean notifyAllContactInformation = AIUtils.objectToBoolean(
                    options.get(AIBeaconManagerInitOption.Keys.NotifyAllContactInformation),
                    AIBeaconManagerInitOption.Defaults.NotifyAllContactInformation);
            manager.isNotifyAllContactInformation = notifyAllContactInformation;
            if (editor != null) {
                editor.putBoolean("AIBeaconManager.info." +
                                AIBeaconManagerInitOption.Keys.NotifyAllContactInformation,
                        notifyAllContactInformation);
            }
            AILog.d("isNotifyAllContactInformation = " + notifyAllContactInformation);

            // Seeds RegisterServiceApiLastRequestTime with 0 only when it is absent (read as -1),
            // so registerService treats the time as set and measures its 24-hour wait from 0; an
            // existing time is kept.
            if (editor != null && sharedPref.getLong("RegisterServiceApiLastRequestTime", -1) < 0) {
                editor.putLong("RegisterServiceApiLastRequestTime", 0);
                AILog.d("put '" + "RegisterServiceApiLastRequestTime" + "'");
            }

            AILog.d("saving AIBeaconManager info ...");
            if (editor != null) {
                // commit writes synchronously, so a restore in a later process can read these
                // values.
                editor.commit();
                AILog.d("saved AIBeaconManager info");
            } else {
                AILog.w("failed to save AIBeaconManager info (not saved in SharedPreferences)");
            }
        }

        AILog.d("initialize only once");
        // Runs once per process, because isInitialized is never reset in this class.
        if (!initialized) {
            AIAPIManager.sharedInstance().up();
            startAiBeaconService(false);
            // schedulePeriodicJob calls JobInfo.getMinPeriodMillis and getMinFlexMillis, which
            // need API level 24, hence this check.
            if (sdkInt >= Build.VERSION_CODES.N) {
                manager.schedulePeriodicJob(context);
            }
            isInitialized = true;
        } else {
            AILog.d("is already initialized");
        }

        // Covers a repeat init while the stored context is null.
        if (manager.context == null) {
            AILog.d("overwrite context because context is null");
            manager.context = context;
        }
        AILog.d("AIBeaconManager.sharedInstance.context = " + manager.context);

        // Evaluated on every init call; registerService's own throttles decide whether a request
        // is actually sent.
        if (manager.isAutoServiceRegistrationEnabled) {
            AILog.d("auto service registration is enabled");
            if (manager.isPushNotificationEnabled) {
                // Registration follows FCM setup whether or not a token was obtained, because
                // onPushNotificationInitialized ignores the error.
                manager.initPushNotification(error -> onPushNotificationInitialized(manager, error));
            } else {
                manager.transferRegisterService();
            }
        }

        AILog.d("AIBeaconManager.sharedInstance = " + manager);
        AILog.d("AIBeaconManager initialization finished");

        if (manager.isDebugEnabled) {
            AILog.i("[DEBUG] AIBeaconManager initialization finished.", -1);
            AILog.i("[DEBUG] SDK version: 1.11.0", -1);
            AILog.i("[DEBUG] App info: App ID = " + manager.appId + ", API Key = " + manager.apiKey, -1);
        }

        return manager;
    }

    /**
     * Fetches the FCM token on a new thread, and the callback runs on that thread; with a null
     * context nothing starts and the callback is never called.
     */
    private void initPushNotification(AICallbacks.WithError callback) {
        AILog.d("invoke");

        if (context == null) {
            AILog.d("context is null");
            return;
        }

        // initialize FCM
        new Thread(() -> initFcmRegistrationToken(callback)).start();
    }

    static boolean isInitialized() {
        return AIBeaconManager.isInitialized;
    }

    /**
     * These helpers run on the main thread after performOnMainThread; callers check the listener
     * for null before posting, and the helpers read manager.listener again when they run.
     */
    private static void didExitRegionOfAiBeacon(AIBeaconManager manager, AIContactInfo contactInfo) {
        manager.listener.didExitRegionOfAiBeacon(contactInfo);
    }

    /**
     * Reads manager.aiBeacons when the posted task runs, so it hands over whichever list is
     * current then.
     */
    private static void didRangeAiBeacons(AIBeaconManager manager) {
        manager.listener.didRangeAiBeacons(manager.aiBeacons);
    }

    private static void didEnterRegionOfAiBeacon(AIBeaconManager manager, AIContactInfo contactInfo) {
        manager.listener.didEnterRegionOfAiBeacon(contactInfo);
    }

    /**
     * Callback for a new beacon's first contact report: it stores the server's
     * isNotificationSendToApp on the inside entry, which later ticks read to decide reporting,
     * then posts the enter callback when the app should hear of it. If the beacon has exited by
     * then, updateInsideBeacon finds no entry and changes nothing.
     */
    private void updateInsideBeaconAndNotify(AIBeaconManager manager,
                                             String unitId, AIContactInfo contactInfo, Boolean isNotificationSendToApp) {
        // Save the response callback result as to whether to notify the application for exit processing.
        this.updateInsideBeacon(unitId, new HashMap<String, Object>() {{
            put("isNotificationSendToApp", isNotificationSendToApp);
        }});

        if (manager.isNotifyAllContactInformation || isNotificationSendToApp) {
            if (manager.listener != null) {
                AIUtils.performOnMainThread(() -> didEnterRegionOfAiBeacon(manager, contactInfo));
            }
        }
    }

    /**
     * Records the report time only on success, so a failed report is retried at the next check
     * instead of waiting seven days.
     */
    private static void onActiveUserSent(SharedPreferences sharedPref, long currentTime, Error error) {
        if (error == null) {
            // store requestTime
            if (sharedPref != null) {
                sharedPref.edit().putLong("ActiveUserInfoSendApiLastRequestTime", currentTime).commit();
            }
        } else {
            AILog.d("error: " + error.getLocalizedMessage());
        }
    }

    /**
     * Shows the in-app window for a detail fetched after a notification tap; an error ends it
     * without a log.
     */
    private static void onNotificationDetailReceived(AIBeaconManager manager, HashMap data, Error error) {
        if (error == null) {
            HashMap<String, Object> notificationDetailData =
                    AIUtils.objectToHashMap(data, new HashMap<>());
            manager.showNotificationWindow(notificationDetailData);
        }
    }

    /**
     * The FCM error is ignored; registration goes ahead with whatever token is stored.
     */
    private static void onPushNotificationInitialized(AIBeaconManager manager, Error error) {
        manager.transferRegisterService();
    }

    /**
     * Blocking token fetch run on the thread started by initPushNotification. When FCM is
     * available the result is stored even if it is null or empty, and those two cases give the
     * callback an Error; when FCM is unavailable nothing is stored and the callback gets no error.
     */
    private static void initFcmRegistrationToken(AICallbacks.WithError callback) {
        boolean isFcmAvailable = AIFCMHelper.isAvailable();
        AILog.d("isFcmAvailable = " + isFcmAvailable);

        Error error = null;

        String fcmRegistrationToken = "";

        if (isFcmAvailable) {
            fcmRegistrationToken = AIFCMHelper.getRegistrationToken(
                    AIFCMHelper.getSenderId());
            AILog.d("fcmRegistrationToken = " + fcmRegistrationToken);

            if (fcmRegistrationToken == null) {
                // failed to get fcmRegistrationToken
                error = new Error("fcmRegistrationToken is null");
            } else if (fcmRegistrationToken.isEmpty()) {
                // failed to get fcmRegistrationToken
                error = new Error("fcmRegistrationToken is empty");
            }

            // store FCM Registration Token to SharedPreferences
            AIUtils.storeFcmRegistrationToken(fcmRegistrationToken);
        }

        callback.call(error);
    }

    private static void notifyRegisterServiceSucceeded(AIBeaconManager manager) {
        manager.listener.registerServiceSucceeded();
    }

    private static void notifyRegisterServiceFailed(AIBeaconManager manager, String errorMessage) {
        manager.listener.registerServiceFailed(errorMessage);
    }

    /**
     * On success it saves the OS level, SDK version, token and request time, which registerService
     * compares on its next call to skip unchanged registrations, and notifies the listener on the
     * main thread. On error only the listener and the debug log hear of it, and the stored time
     * does not advance. Both outcomes clear the in-flight flag and record that a first response
     * arrived.
     */
    private static void onRegisterServiceResponse(AIBeaconManager manager, SharedPreferences sharedPref, String registrationToken, long currentTime, Error error) {
        if (manager.isDebugEnabled) {
            String aaid = "";
            if (sharedPref != null) {
                // Read only for the debug log line below.
                aaid = sharedPref.getString("mA6SZVdQtyg95hy8", "");
            }

            String message = "[DEBUG] AAID: " + aaid;
            AILog.i(message, -1);
        }

        if (error == null) {
            // success
            if (sharedPref != null) {
                sharedPref.edit()
                        .putInt("OldOsVersion", Build.VERSION.SDK_INT)
                        .putString("OldSdkVersion", manager.sdkVersion())
                        .putString("OldRegistrationToken", registrationToken)
                        .putLong("RegisterServiceApiLastRequestTime", currentTime)
                        .commit();
            }

            if (manager.listener != null) {
                AIUtils.performOnMainThread(() -> notifyRegisterServiceSucceeded(manager));
            }

            if (manager.isDebugEnabled) {
                String message = "[DEBUG] Device registration completed.";
                AILog.i(message, -1);
            }
        } else {
            // error
            String errorMessage = error.getLocalizedMessage();

            if (manager.listener != null) {
                AIUtils.performOnMainThread(() -> notifyRegisterServiceFailed(manager, errorMessage));
            }

            if (manager.isDebugEnabled) {
                String message = "[DEBUG] Device registration failed. (" + errorMessage + ")";
                AILog.e(message, -1);
            }
        }

        manager.isRequestingRegisterServiceApi = false;
        manager.isFirstRequestedRegisterServiceApi = true;
    }

    private static void logRestartGlobalNotificationResult(Error error) {
        if (error == null) {
            AILog.d("success");
        } else {
            AILog.d("error: " + error.getLocalizedMessage());
        }
    }

    /**
     * Handles one notification detail reply, where a result of 1 means valid. While the app is in
     * any state but BACKGROUND the in-app window is shown; in the background a status bar
     * notification is built whose text is the detail's title and whose tap carries placeId and num
     * for a later detail fetch. Errors and invalid data are only logged.
     */
    private static void onPushNotificationDetailReceived(AIBeaconManager manager, String placeId, int num, HashMap data, Error error) {

        String reason = "";

        HashMap<String, Object> notificationDetailData;

        boolean isValid = false;

        if (error != null) {
            reason = "error = " + error;

        } else {
            notificationDetailData =
                    AIUtils.objectToHashMap(data, new HashMap<>());

            AILog.d("notificationDetailData = " + notificationDetailData);

            isValid = AIUtils.objectToInt(notificationDetailData.get("result"), 0) == 1;
            AILog.d("isValid = " + isValid);

            if (isValid) {
                // data is valid
                AIBeaconApplication.AppStatus beaconAppStatus = AIBeaconApplication.getAppStatus();
                AILog.d("appStatus = " + beaconAppStatus);

                if (beaconAppStatus != AIBeaconApplication.AppStatus.BACKGROUND) {
                    // execute showNotificationWindow in AIBeaconManager
                    AILog.d("is foreground");
                    manager.showNotificationWindow(notificationDetailData);
                } else {
                    AILog.d("is background");

                    Bundle options = new Bundle();

                    AIUtils.putToBundle(options, "message", notificationDetailData.get("title"));
                    AIUtils.putToBundle(options, "placeId", placeId);
                    AIUtils.putToBundle(options, "num", num);
                    AIUtils.putToBundle(options, "smallIconId", manager.notificationSmallIconId);

                    showNotificationBar(manager.context, options);
                }
                return;

            } else {
                reason = "notificationDetailData is invalid";
            }
        }

        AILog.d(reason);
    }

    /**
     * Runs after every contact report, including exits and proximity changes. A missing reply or
     * an error ends it before the callback runs. The reply's callback value, false when absent,
     * goes to the callback. Then, if push is enabled and the listener agrees, each placeId in
     * messageList is paired with each of its num values and one detail request is made per pair;
     * one entry with nums [3, 4] makes two requests.
     */
    private static void onContactInfoSent(AICallbacks.WithBoolean callback, AIBeaconManager manager, AIContactInfo contactInfo, HashMap data, Error error) {

        if (data == null || error != null) {
            return;
        }

        if (callback != null) {
            callback.call(AIUtils.objectToBoxedBoolean(data.get("callback"), Boolean.FALSE));
        }

        // Get the push notification message setting
        if (!manager.isPushNotificationEnabled) {
            return;
        }

        // Get push notification detail
        AILog.d("get push notification detail");

        boolean isGetDetails = false;

        if (manager.listener != null) {
            isGetDetails = manager.listener.shouldContactNotificationInquiry(contactInfo);
        }

        AILog.d("isGetDetails = " + isGetDetails);

        if (!isGetDetails) {
            return;
        }

        // Get messageList
        List messageList = AIUtils.objectToArrayList(data.get("messageList"), new ArrayList());
        AILog.d("messageList = " + messageList);

        int messageInfoCount = messageList != null ? messageList.size() : 0;

        if (messageInfoCount > 0) {
            // process messageInfo list
            for (int m = 0; m < messageInfoCount; m++) {
                HashMap<String, Object> messageInfo =
                        AIUtils.objectToHashMap(messageList.get(m), new HashMap<>());

                String placeId = AIUtils.objectToNonNullString(messageInfo.get("placeId"));

                List numList = AIUtils.objectToList(messageInfo.get("num"), new ArrayList());

                int numCount = numList == null ? 0 : numList.size();

                for (int n = 0; n < numCount; n++) {
                    int num = AIUtils.objectToInt(numList.get(n), 0);
                    AILog.d("#" + m + "-" + n + ": placeId = " + placeId + ", num = " + num);

                    // The detail API takes the place id as an int, while the bundle built later
                    // keeps the string.
                    int placeIdInt = Integer.parseInt(placeId);

                    AIAPIRequest.getPushNotificationDetail(placeIdInt, num, (detailData, detailError) -> {
                                onPushNotificationDetailReceived(manager, placeId, num, detailData, detailError);
                            }
                    );
                }
            }
        }
    }

    private static void logSetCustomParametersResult(Error error) {
        if (error == null) {
            AILog.d("success");
        } else {
            AILog.d("error: " + error.getLocalizedMessage());
        }
    }

    /**
     * Unlike the init path, registration here runs only when FCM setup reported no error.
     */
    private static void onPushNotificationEnabledInitialized(AIBeaconManager manager, Error error) {
        if (error == null) {
            // success
            if (manager.isAutoServiceRegistrationEnabled) {
                AILog.d("auto service registration is enabled");
                manager.transferRegisterService();
            }
        }
    }

    /**
     * Posted from showNotificationWindow 100 ms after the app's activity starts, so the window
     * opens after it.
     */
    private static void startNotificationWindowActivity(AIBeaconManager manager, Intent intent) {
        AILog.d("start AINotificationWindow activity");
        manager.context.startActivity(intent);
    }

    /**
     * Handles the GetInfo reply. It clears the in-flight flag first, so every path, an invalid
     * UUID included, lets the next start ask again. A null or empty UUID is ignored without
     * recording the time. A valid one stamps AiBeaconServiceUuidLastUpdatedTime, which starts the
     * one-hour wait in startAiBeaconMonitoring, is stored, and then scanning, contact collection
     * and location collection start; an exception only logs and clears the flag.
     */
    @SuppressLint("ApplySharedPref")
    private void onAiBeaconServiceUuidReceived(AIBeaconManager manager, SharedPreferences sharedPref, String uuid) {

        try {
            manager.isRequestingGetInfoApi = false;

            if (uuid == null || uuid.isEmpty()) {
                AILog.d("startAiBeaconMonitoring: AIBeacon Service UUID is invalid");
                return;
            }

            // Get Unix time of UTC
            long requestTime = AIUtils.getUnixTime();

            // store current UNIX time
            if (sharedPref != null) {
                sharedPref.edit()
                        .putLong("AiBeaconServiceUuidLastUpdatedTime", requestTime)
                        .commit();
            }

            // update UUID in storage
            updateAIBeaconUUID(uuid);

            AILog.d("startAiBeaconMonitoring: AIBeacon Service UUID is updated");

            manager.prepareUseAiBeacon();

            // start sending contact information periodically
            AIContactInfoManager.sharedInstance().startCollectionOfContactInfo();

            AILocationManager.sharedInstance().startCollectingLocationInformation();
            AILocationManager.sharedInstance().restartAibeaconMonitoringAtUpdateLocation();

        } catch (Exception e) {
            AILog.d("Exception: " + e.getClass().getName());
            AILog.d("Exception: message = " + e.getMessage());

            manager.isRequestingGetInfoApi = false;
        }
    }

    private static void logStopGlobalNotificationResult(Error error) {
        if (error == null) {
            AILog.d("success");
        } else {
            AILog.d("error: " + error.getLocalizedMessage());
        }
    }

    static void onCreateApplication(Context applicationContext) {
        AILog.d("invoke");

        AIBeaconManager manager = AIBeaconManager.sharedInstance();

        // ApplicationContext
        AILog.d("applicationContext = " + applicationContext);
        try {
            // The cast fails for any Context that is not an Application, leaving
            // applicationContext as it was.
            manager.applicationContext = (Application) applicationContext;
        } catch (ClassCastException e) {
            if (manager.isDebugEnabled) {
                String message = "[DEBUG] Could not get ApplicationContext.";
                AILog.e(message, -1);
            }
        }
    }

    /**
     * Checks each prerequisite in turn (context, BLE feature, adapter, Bluetooth on, LE scanner),
     * and the first one missing leaves the status Stopped. When all pass it resets the accuracy
     * buffer, builds scan settings, loads the service UUID and starts the restart cycle, and the
     * status becomes Started. The status is saved at the end of every path, so a failure here also
     * replaces a stored Started.
     */
    private void prepareUseAiBeacon() {
        AILog.d("invoke");

        String status = AIBeaconMonitoringStatus.Stopped;

        if (context == null) {
            AILog.d("context is null");

        } else if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            AILog.d("BLE unavailable");

            if (this.isDebugEnabled) {
                String message = "[DEBUG] This device does not support BLE feature.";
                AILog.w(message, -1);
            }
        } else {

            AILog.d("BLE available");
            if (this.isDebugEnabled) {
                String message = "[DEBUG] This device supports BLE feature.";
                AILog.i(message, -1);
            }

            // reset the data used for the accuracy (standard deviation) calculation
            this.deviationDataCounter = 0;
            // Clears old samples, so the standard deviation is again -1 until 100 new samples
            // arrive.
            Arrays.fill(this.deviationDataList, 0.0);

            this.bluetoothAdapter = this.getBluetoothAdapter();

            if (this.bluetoothAdapter == null) {
                AILog.d("Bluetooth is not supported");

                if (this.isDebugEnabled) {
                    String message = "[DEBUG] This device does not support Bluetooth.";
                    AILog.w(message, -1);
                }

            } else {
                AILog.d("Bluetooth is supported");
                if (this.isDebugEnabled) {
                    String message = "[DEBUG] This device supports Bluetooth.";
                    AILog.i(message, -1);
                }

                if (!this.bluetoothAdapter.isEnabled()) {
                    AILog.d("Bluetooth is disabled");
                    if (this.isDebugEnabled) {
                        String message = "[DEBUG] Bluetooth is disabled.";
                        AILog.w(message, -1);
                    }
                } else {
                    AILog.d("Bluetooth is enabled");
                    if (this.isDebugEnabled) {
                        String message = "[DEBUG] Bluetooth is enabled.";
                        AILog.i(message, -1);
                    }

                    AILog.d("Preparing for BLE scan: API level 21 Android 5.0+");

                    this.bluetoothLeScanner = this.bluetoothAdapter.getBluetoothLeScanner();
                    AILog.d("bluetoothLeScanner = " + this.bluetoothLeScanner);

                    if (this.bluetoothLeScanner == null) {
                        AILog.d("bluetoothLeScanner is null");
                        if (this.isDebugEnabled) {
                            String message = "[DEBUG] Could not get BluetoothLeScanner.";
                            AILog.w(message, -1);
                        }
                    } else {
                        AILog.d("bleScanCallbackType = " + this.bleScanCallbackType);

                        ScanSettings.Builder builder;

                        builder = new ScanSettings.Builder();
                        // Low latency is the scan mode with the highest duty cycle.
                        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                        this.bleScanSettings = builder.build();
                        AILog.d("bleScanSettings = {" +
                                "callbackType:" + this.bleScanSettings.getCallbackType() + ", " +
                                "legacy:" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? this.bleScanSettings.getLegacy() : "null") + ", " +
                                "phy:" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? this.bleScanSettings.getPhy() : "null") + ", " +
                                "reportDelayMillis:" + this.bleScanSettings.getReportDelayMillis() + ", " +
                                "scanMode:" + this.bleScanSettings.getScanMode() + ", " +
                                "scanResultType:" + this.bleScanSettings.getScanResultType() +
                                "}");

                        // The callback object is created once and kept, so a restart stops the scan
                        // that runs with it.
                        if (this.bleScanCallback == null) {
                            this.bleScanCallback = this.createBleScanCallback();
                        }

                        // Get aibeaconUUID from encrypted storage
                        SharedPreferences encSharedPref = AIUtils.getEncryptedSharedPreference(this.context);
                        // Trimmed here; bleScanResult compares upper-case forms. A missing key or
                        // missing encrypted preferences leave it empty.
                        this.aibeaconUUID = encSharedPref != null
                                ? encSharedPref.getString("J3YapbdT6QDyPj9r", "").trim()
                                : "";
                        AILog.d("AIBeacon UUID = " + this.aibeaconUUID);

                        if (this.isDebugEnabled) {
                            String message = "[DEBUG] Preparation for using AIBeacon is finished.";
                            AILog.i(message, -1);
                        }
                        // Starts the first detection run at once and posts the next restart.
                        this.startCycleAiBeaconDetection();
                        status = AIBeaconMonitoringStatus.Started;
                    }
                }
            }
        }

        this.updateAiBeaconMonitoringStatus(status);

    }

    /**
     * Rebuilds the manager in a new process from preferences written by init and the setters. With
     * no context, or no stored appId or apiKey, it returns the instance untouched. Otherwise it
     * calls init with the stored options, reloads the icon id and activity name, restarts
     * monitoring when the stored status is Started, and sets isInitializedByRestoration so a later
     * explicit init from the app overwrites the replayed settings.
     */
    static AIBeaconManager restore(Context context) {
        AILog.d("invoke");

        if (context == null) {
            AILog.d("context is null");

            if (instance.isDebugEnabled) {
                String message = "[DEBUG] AIBeaconManager instance restore failed.";
                AILog.e(message, -1);
            }

            return instance;
        }

        // sharedPref
        final SharedPreferences sharedPref = AIUtils.getSharedPreference(context);

        String appId = "";
        if (sharedPref != null) {
            appId = sharedPref.getString("AIBeaconManager.info.appId", "");
        }
        String apiKey = "";
        if (sharedPref != null) {
            apiKey = sharedPref.getString("AIBeaconManager.info.apiKey", "");
        }

        boolean isMissing = appId.isEmpty() || apiKey.isEmpty();

        if (isMissing) {
            AILog.d("never initialized AIBeaconManager");
            return instance;
        }

        // Each option is read back from the same 'AIBeaconManager.info.' key that init wrote it
        // under, with the same default init would use.
        AIBeaconManager.init(context, appId, apiKey, new HashMap<String, Object>() {{

            if (sharedPref != null) {
                put(AIBeaconManagerInitOption.Keys.WillReceiveNotificationDefaultReturnValue,
                        sharedPref.getBoolean("AIBeaconManager.info." +
                                        AIBeaconManagerInitOption.Keys.WillReceiveNotificationDefaultReturnValue,
                                AIBeaconManagerInitOption.Defaults.WillReceiveNotificationDefaultReturnValue));

                put(AIBeaconManagerInitOption.Keys.WillShowNotificationMessageDefaultReturnValue,
                        sharedPref.getBoolean("AIBeaconManager.info." +
                                        AIBeaconManagerInitOption.Keys.WillShowNotificationMessageDefaultReturnValue,
                                AIBeaconManagerInitOption.Defaults.WillShowNotificationMessageDefaultReturnValue));

                put(AIBeaconManagerInitOption.Keys.DisplayNotificationOnlyWhenMonitoringStarted,
                        sharedPref.getBoolean("AIBeaconManager.info." +
                                        AIBeaconManagerInitOption.Keys.DisplayNotificationOnlyWhenMonitoringStarted,
                                AIBeaconManagerInitOption.Defaults.DisplayNotificationOnlyWhenMonitoringStarted));
                put(AIBeaconManagerInitOption.Keys.AutoServiceRegistrationEnabled,
                        sharedPref.getBoolean("AIBeaconManager.info." +
                                        AIBeaconManagerInitOption.Keys.AutoServiceRegistrationEnabled,
                                AIBeaconManagerInitOption.Defaults.AutoServiceRegistrationEnabled));
                put(AIBeaconManagerInitOption.Keys.AiBeaconScanOperationType,
                        sharedPref.getInt("AIBeaconManager.info." +
                                        AIBeaconManagerInitOption.Keys.AiBeaconScanOperationType,
                                AIBeaconManagerInitOption.Defaults.AiBeaconScanOperationType));
                put(AIBeaconManagerInitOption.Keys.PushNotificationEnabled,
                        sharedPref.getBoolean("AIBeaconManager.info." +
                                        AIBeaconManagerInitOption.Keys.PushNotificationEnabled,
                                AIBeaconManagerInitOption.Defaults.PushNotificationEnabled));
                put(AIBeaconManagerInitOption.Keys.DebugEnabled,
                        sharedPref.getBoolean("AIBeaconManager.info." +
                                        AIBeaconManagerInitOption.Keys.DebugEnabled,
                                AIBeaconManagerInitOption.Defaults.DebugEnabled));
                put(AIBeaconManagerInitOption.Keys.NotifyAllContactInformation,
                        sharedPref.getBoolean("AIBeaconManager.info." +
                                        AIBeaconManagerInitOption.Keys.NotifyAllContactInformation,
                                AIBeaconManagerInitOption.Defaults.NotifyAllContactInformation));
            }
        }});

        AIBeaconManager manager = AIBeaconManager.sharedInstance();

        int notificationSmallIconId = 0;
        if (sharedPref != null) {
            notificationSmallIconId = sharedPref.getInt("AIBeaconManager.info.notificationSmallIconId", 0);
        }
        AILog.d("notificationSmallIconId = " + notificationSmallIconId);
        manager.notificationSmallIconId = notificationSmallIconId;

        String notificationOpenActivityName = "";
        if (sharedPref != null) {
            notificationOpenActivityName = sharedPref.getString("AIBeaconManager.info.notificationOpenActivityName", "");
        }
        AILog.d("notificationOpenActivityName = " + notificationOpenActivityName);
        manager.notificationOpenActivityName = notificationOpenActivityName;

        // stopAiBeaconMonitoring(false) leaves the stored status unchanged, so a stop of that kind
        // does not keep monitoring off after a restore.
        boolean isAiBeaconMonitoringStarted = manager.getAiBeaconMonitoringStatus().equals(AIBeaconMonitoringStatus.Started);

        if (isAiBeaconMonitoringStarted) {
            AILog.d("restart AIBeacon monitoring");
            manager.startAiBeaconMonitoring();
        }

        AILog.d("AIBeaconManager.sharedInstance = " + manager);

        // Set after init returns, so the init call above ran as a normal call.
        manager.isInitializedByRestoration = true;

        AILog.d("AIBeaconManager restoration finished");

        return manager;
    }

    /**
     * Schedules job id 1 to run AIBeaconJobService at the shortest period and flex the platform
     * allows. Scheduling again with the same id replaces the earlier job, so repeated calls keep
     * one job. A null context falls back to the manager context, and with neither nothing is
     * scheduled.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void schedulePeriodicJob(Context activityContext) {
        AILog.d("invoke");

        if (activityContext == null) {
            AILog.d("use AIBeaconManager context");

            activityContext = context;

            if (activityContext == null) {
                AILog.d("context is null");
                return;
            }
        }

        // Fixed id; any other job in the app scheduled with id 1 would replace this one, or be
        // replaced by it.
        int jobId = 1;
        AILog.d("jobId = " + jobId);

        long periodicInterval = JobInfo.getMinPeriodMillis();
        long periodicFlex = JobInfo.getMinFlexMillis();
        AILog.d("periodicInterval = " + periodicInterval);
        AILog.d("periodicFlex = " + periodicFlex);

        JobScheduler jobScheduler = (JobScheduler) activityContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        String message;

        if (jobScheduler == null) {
            message = "jobScheduler is null";
        } else {
            ComponentName componentName = new ComponentName(activityContext, AIBeaconJobService.class);
            AILog.d("componentName = " + componentName);

            JobInfo jobInfo = new JobInfo
                    .Builder(jobId, componentName)
                    .setPeriodic(periodicInterval, periodicFlex)
                    .build();
            AILog.d("jobInfo = " + jobInfo);

            jobScheduler.schedule(jobInfo);

            message = "scheduled periodic job";
        }

        AILog.d(message);
    }

    /**
     * The reply still passes through onContactInfoSent and can trigger notification detail
     * requests, even with no callback.
     */
    private static void sendContactInfo(AIContactInfo contactInfo) {
        sendContactInfo(contactInfo, null);
    }

    /**
     * Captures the shared instance at call time for handling the reply.
     */
    private static void sendContactInfo(AIContactInfo contactInfo, AICallbacks.WithBoolean callback) {
        AILog.d("invoke");

        AIBeaconManager manager = AIBeaconManager.sharedInstance();

        AILog.d("contactInfo = " + contactInfo);

        AIAPIRequest.sendContactInfo(contactInfo, (data, error) -> {
            onContactInfoSent(callback, manager, contactInfo, data, error);
        });
    }

    /**
     * Keeps one manager across AIBeaconApplication and this class: the first call publishes
     * instance there, and later calls adopt the published one. If init has already run but the
     * adopted manager has no context, it is restored from the application context before being
     * returned.
     */
    @PublicAPI(since = "1.0.0")
    public static AIBeaconManager sharedInstance() {
        if (AIBeaconApplication.aiBeaconManagerInstance == null) {
            AIBeaconApplication.aiBeaconManagerInstance = instance;
        } else {
            instance = AIBeaconApplication.aiBeaconManagerInstance;

            // Restore the registered functions of AIBeaconManager using shared object.
            if (isInitialized() && (instance.context == null)) {
                restore(AIBeaconApplication.applicationContext);
            }
        }

        return instance;
    }

    /**
     * Posts a status bar notification from the options bundle when willReceiveNotification allows
     * it. It picks a title, builds a tap action, which on Android 12+ opens the app's activity
     * with an encoded token and below that goes through AINotificationService, then applies sound
     * and vibration from the stored flags and notifies on the push channel. A null context only
     * logs.
     */
    static void showNotificationBar(Context context, Bundle options) {
        AILog.d("invoke");

        String message;

        if (context == null) {
            message = "context is null";
        } else {

            AILog.d("options = " + options);

            Bundle optionsSafe = options != null ? options : new Bundle();

            AIBeaconManager manager = AIBeaconManager.sharedInstance();

            // title may stay null here; it is replaced by the app name, with 'AIBeacon' as
            // fallback, once display is approved.
            String title = AIUtils.objectToString(optionsSafe.get("title"));
            AILog.d("title = " + title);
            String aMessage = AIUtils.objectToNonNullString(optionsSafe.get("message"));
            AILog.d("message = " + aMessage);
            int smallIconId = AIUtils.objectToInt(optionsSafe.get("smallIconId"), 0);
            AILog.d("smallIconId = " + smallIconId);
            Bitmap largeIconBitmap = AIUtils.objectToBitmap(optionsSafe.get("largeIconBitmap"));
            AILog.d("largeIconBitmap = " + largeIconBitmap);

            String placeId = AIUtils.objectToString(optionsSafe.get("placeId"));
            AILog.d("placeId = " + placeId);
            Integer num = AIUtils.objectToBoxedInt(optionsSafe.get("num"));
            AILog.d("num = " + num);

            // create AINotificationData from args

            AINotificationData notificationData = new AINotificationData();
            // The listener sees the message text as the notification's title.
            notificationData.title = aMessage;

            // A refusal from willReceiveNotification means no notification is built.
            if (!manager.willReceiveNotification(notificationData)) {
                message = "is not displayed on notification bar";

            } else {
                AILog.d("is displayed on notification bar");

                int flags = manager.getAIBeaconPushNotificationFlags();

                if (title == null) {
                    AILog.d("title is null");
                    title = AIUtils.getAppName(context, "AIBeacon");
                    AILog.d("title = " + title);
                }
                // Millisecond time modulo Integer.MAX_VALUE always fits an int; it serves as both
                // the notification id and the PendingIntent request code, so each notification
                // gets its own intent instead of FLAG_UPDATE_CURRENT rewriting a shared one.
                int identifier = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
                AILog.d("identifier = " + identifier);

                String channelId = "aibeacon_push";
                String channelName = "プッシュ通知";
                AILog.d("channelId = " + channelId);
                AILog.d("channelName = " + channelName);

                // extras for the notification service intent
                Bundle extras = new Bundle();

                AIUtils.putToBundle(extras, "placeId", placeId);
                AIUtils.putToBundle(extras, "num", num);

                // Android 12+ requires every PendingIntent to declare its mutability, so
                // FLAG_MUTABLE is added there.
                int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntentFlags |= PendingIntent.FLAG_MUTABLE;
                }

                PendingIntent contentIntent = null;

                // On Android 12+ the tap opens the configured activity directly; below that it
                // goes through AINotificationService with plain extras.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                    if (!AIUtils.isEmpty(manager.notificationOpenActivityName)) {
                        try {
                            Class openActivityClass = Class.forName(manager.notificationOpenActivityName);
                            Intent openActivityIntent = new Intent(context, openActivityClass);
                            openActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            AILog.d("openActivityIntent = " + openActivityIntent);

                            try {
                                // Example: placeId '12' and num 3 become a JSON object, which is
                                // Base64 encoded and then has characters 2 to 11 reversed;
                                // onResume reverses the same range, which undoes it, before
                                // decoding.
                                JSONObject notificationToken = new JSONObject() {{
                                    put("placeId", placeId);
                                    put("num", num);
                                }};
                                String notificationTokenJson = notificationToken.toString();
                                String data = Base64.encodeToString(notificationTokenJson.getBytes(), Base64.DEFAULT);

                                // characters 2..11 are reversed; onResume restores them
                                if (data.length() > 12) {
                                    // Strings of 12 characters or fewer are left as they are, and
                                    // onResume applies the same length test.
                                    data = data.substring(0, 2) + new StringBuilder(
                                            data.substring(2, 12)).reverse() + data.substring(12);
                                }
                                AILog.d("token = " + data);

                                Bundle tokenExtras = new Bundle();
                                AIUtils.putToBundle(tokenExtras, NOTIFICATION_TOKEN_KEY, data);
                                openActivityIntent.putExtras(tokenExtras);
                            } catch (JSONException e) {
                                AILog.d("JSONException: message = " + e.getMessage());
                            }

                            AILog.d("extras = " + openActivityIntent.getExtras());

                            // With no configured name or an unloadable class, contentIntent stays
                            // null and the notification has no tap action.
                            contentIntent = PendingIntent.getActivity(context, identifier, openActivityIntent, pendingIntentFlags);
                        } catch (ClassNotFoundException ignored) {

                        }
                    }
                } else {
                    Intent notificationIntent =
                            new Intent(context, AINotificationService.class);
                    notificationIntent.setAction(AINotificationService.ACTION_SHOW_DETAIL);

                    AILog.d("notificationIntent = " + notificationIntent);

                    notificationIntent.putExtras(extras);

                    AILog.d("extras = " + notificationIntent.getExtras());

                    // The extras carry placeId and num for AINotificationService's
                    // ACTION_SHOW_DETAIL.
                    contentIntent =
                            PendingIntent.getService(context, identifier, notificationIntent, pendingIntentFlags);
                }

                // custom notification sound file (not set)
                String noticeSoundFilePath = "";

                File file = new File(noticeSoundFilePath);
                boolean isNoticeSoundFileExists = file.exists();
                AILog.d("noticeSoundFilePath = " + noticeSoundFilePath);
                AILog.d("noticeSoundFileExists = " + isNoticeSoundFileExists);

                Notification pushNotification = createNotification(context, title, aMessage, smallIconId,
                        largeIconBitmap, contentIntent, channelId);

                pushNotification.flags = Notification.FLAG_AUTO_CANCEL;

                // NOTIFICATION SOUND
                if ((flags & 1) > 0) {
                    // Bit 1 of the stored flags enables sound; the default 0xFF has it set.
                    AILog.d("sound enabled");

                    if (isNoticeSoundFileExists) {
                        pushNotification.sound = Uri.parse(noticeSoundFilePath);
                    }
                    //default sound
                    pushNotification.defaults |= Notification.DEFAULT_SOUND;

                } else {
                    AILog.d("sound disabled");
                }

                // VIBRATION
                if ((flags & 2) > 0) {
                    // Bit 2 enables vibration with the pattern: wait 0 ms, vibrate 100, pause 50,
                    // vibrate 100.
                    AILog.d("vibrate enabled");
                    pushNotification.vibrate = new long[]{0, 100, 50, 100};
                } else {
                    AILog.d("vibrate disabled");
                }

                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                AILog.d("notificationManager = " + notificationManager);

                if (notificationManager == null) {
                    message = "notificationManager is null";

                } else {
                    // The channel must exist before notify on Android 8.0+; the call changes
                    // nothing when it already exists.
                    createNotificationChannel(notificationManager, channelId, channelName);

                    // message notification
                    AILog.d("notification = " + pushNotification);

                    try {
                        // Any exception from notify ends the method without the final log line.
                        notificationManager.notify(identifier, pushNotification);

                        message = "notification finished";

                    } catch (Exception e) {
                        return;
                    }
                }
            }
        }

        AILog.d(message);
    }

    /**
     * Shows the in-app window for fetched notification content. It requires a result of 1, a
     * non-empty minSdkVer that this SDK meets, and a context. The listener's
     * willShowNotificationMessage, or the init default, decides display, gated by the
     * only-when-started option. In the background with an open activity configured, that activity
     * starts first and the window follows 100 ms later; otherwise the window starts directly.
     */
    private void showNotificationWindow(HashMap<String, Object> notificationDetailData) {
        AILog.d("invoke");

        String message;

        if (notificationDetailData == null) {
            message = "notificationDetailData is null";
        } else {

            // A result other than 1 means the server returned no usable content.
            int result = AIUtils.objectToInt(notificationDetailData.get("result"), 0);
            AILog.d("result = " + result);
            if (result != 1) {
                String reason = "could not get data";
                AILog.d(reason);
                if (this.isDebugEnabled) {
                    String debugMessage = "[DEBUG] Could not get push notification contents.";
                    AILog.e(debugMessage, -1);
                }

                return;
            }

            String minSdkVer = AIUtils.objectToNonNullString(notificationDetailData.get("minSdkVer"));
            AILog.d("minSdkVer = " + minSdkVer);

            // minimum SDK version required to process the contents
            if (AIUtils.isEmpty(minSdkVer)) {
                message = "minSdkVer is empty";
            } else {
                String sdkVer = this.sdkVersion();
                // Negative when this SDK is older than the required version, as the log below
                // states; with 1.11.0 here and 1.12.0 required, the method stops.
                int comp = AIUtils.compareVersion(sdkVer, minSdkVer);

                if (comp < 0) {
                    String reason = "SDK version is old (current version is " + sdkVer + ", required version is " + minSdkVer + ")";
                    AILog.d(reason);
                    if (this.isDebugEnabled) {
                        String debugMessage = "[DEBUG] Push notification contents can not be processed because the SDK version is old. (required: " + minSdkVer + ", current: " + sdkVer + ")";
                        AILog.w(debugMessage, -1);
                    }

                    return;
                }

                AILog.d("is supported");

                if (this.context == null) {
                    message = "context is null";
                } else {

                    Bundle options = new Bundle();
                    // title
                    AIUtils.putToBundle(options, "title", notificationDetailData.get("title"));
                    // message
                    AIUtils.putToBundle(options, "message", notificationDetailData.get("message"));
                    // type
                    AIUtils.putToBundle(options, "type", notificationDetailData.get("type"));
                    // url
                    AIUtils.putToBundle(options, "url", notificationDetailData.get("url"));

                    AILog.d("data = " + options);

                    Intent windowIntent = AINotificationWindow.createIntent(context, options);

                    AILog.d("isDisplayNotificationOnlyWhenMonitoringStarted = " + this.isDisplayNotificationOnlyWhenMonitoringStarted);
                    AILog.d("isAiBeaconMonitoringStarted = " + this.isAiBeaconMonitoringStarted);

                    // Equivalent to !onlyWhenStarted || monitoringStarted: with the option off,
                    // messages are allowed whatever the monitoring state.
                    boolean allowedShowMessage = !this.isDisplayNotificationOnlyWhenMonitoringStarted ||
                            (this.isDisplayNotificationOnlyWhenMonitoringStarted && this.isAiBeaconMonitoringStarted);

                    AILog.d("allowedShowMessage = " + allowedShowMessage);

                    // returnValue
                    boolean willShowNotificationMessage =
                            this.defaultReturnValueOfWillShowNotificationMessage;

                    willShowNotificationMessage = willShowNotificationMessage && allowedShowMessage;

                    AILog.d("isShowMessage = " + willShowNotificationMessage + " (default)");

                    if (this.listener != null) {
                        AINotificationData data = new AINotificationData();

                        data.title = AIUtils.objectToString(options.get("title"));
                        data.message = AIUtils.objectToString(options.get("message"));

                        // url
                        try {
                            // An empty or malformed url leaves data.url unset and the listener is
                            // still asked.
                            String url = AIUtils.objectToNonNullString(options.get("url"));
                            if (!url.isEmpty()) {
                                data.url = new URL(url);
                            } else {
                                AILog.d("url is empty");
                            }

                        } catch (MalformedURLException e) {
                        }

                        // the listener's answer replaces the default value
                        willShowNotificationMessage = this.listener.willShowNotificationMessage(data) && allowedShowMessage;
                    }

                    AILog.d("isShowMessage = " + willShowNotificationMessage);

                    // With no activity configured, or with the app in the foreground, the code
                    // falls through and starts the window directly from the manager context.
                    if (AIUtils.isEmpty(this.notificationOpenActivityName)) {
                        AILog.d("notificationOpenActivityName is empty");

                        if (this.isDebugEnabled) {
                            String debugMessage = "[DEBUG] AIBeaconManager.notificationOpenActivityName is not set.";
                            AILog.w(debugMessage, -1);
                        }

                    } else {
                        // notificationOpenActivityName can be set by public method 'setNotificationOpenActivityName'

                        AILog.d("open " + this.notificationOpenActivityName);

                        AIBeaconApplication.AppStatus beaconAppStatus = AIBeaconApplication.getAppStatus();
                        AILog.d("appStatus = " + beaconAppStatus);

                        // In the background the app's activity is started first, so the window
                        // opens over it; a class that cannot be loaded ends the method with
                        // nothing shown.
                        if (beaconAppStatus == AIBeaconApplication.AppStatus.BACKGROUND) {
                            Class openActivityClass = null;
                            try {
                                openActivityClass = Class.forName(this.notificationOpenActivityName);
                            } catch (LinkageError | ClassNotFoundException e) {
                                return;
                            }

                            Intent openActivityIntent = new Intent(this.context, openActivityClass);
                            // NEW_TASK is required when starting an activity from a non-activity
                            // context; CLEAR_TOP clears any activities above an existing instance
                            // of it.
                            openActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            this.context.startActivity(openActivityIntent);

                            // The no-argument Handler below binds to the calling thread's Looper,
                            // so this branch needs a thread that has one, such as the main thread.
                            if (willShowNotificationMessage) {
                                AILog.d("show notification message");
                                AILog.d("delayed");

                                // display message with delay after the activity has been opened
                                new Handler().postDelayed(() -> startNotificationWindowActivity(this, windowIntent), 100);

                            } else {
                                AILog.d("not show notification message");
                            }

                            return;
                        } else {
                            AILog.d("is foreground");
                        }
                    }

                    // Reached in the foreground, or when no open activity is configured.
                    if (willShowNotificationMessage) {
                        AILog.d("show notification message");
                        this.context.startActivity(windowIntent);

                    } else {
                        AILog.d("not show notification message");
                    }

                    return;
                }
            }
        }

        AILog.d(message);
    }

    /**
     * Starts the timer and the BLE scan once; a second call while running only logs. insideBeacons
     * is replaced by an empty list, so entries from an earlier run do not carry over.
     */
    private void startAiBeaconDetection() {
        AILog.d("invoke");

        if (!this.isAiBeaconDetectionStarted) {
            AILog.d("starting");

            this.isAiBeaconDetectionStarted = true;

            this.insideBeacons = new ArrayList<>();

            // floor(1000 * 1.0) = 1000 ms per tick. The first tick runs immediately, on a daemon
            // Timer thread that hands it to the main thread.
            long restartTime = (long) Math.floor(1000 * this.rangingInterval);
            AIBeaconManager self = this;

            this.aiBeaconDetectionTimer = new Timer(true);
            this.aiBeaconDetectionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runAiBeaconDetection(self);
                }
            }, 0, restartTime);

            AILog.d("timer started");

            // The scan starts after the timer, so the first tick can run before any result
            // arrives; with no entries that tick does nothing.
            this.startBleScan();
        } else {
            AILog.d("already started");
        }
    }

    static void startAiBeaconService(boolean isRestoreAiBeaconManager) {
        startAiBeaconService(isRestoreAiBeaconManager, null);
    }

    /**
     * Starts AIBeaconService only below Android 8.0. With the WhenInUse scan type, or with no
     * application context, it returns before storing or running the completion. On 8.0+ it may
     * restore the manager and then runs the completion at once; below that, a service started
     * earlier also runs the completion at once, while a fresh start leaves it stored until
     * performAiBeaconServiceRunCompletion is called.
     */
    @SuppressLint("ApplySharedPref")
    static void startAiBeaconService(boolean isRestoreAiBeaconManager,
                                     AICallbacks.Callable serviceRunCompletion) {
        AILog.d("invoke");

        if (AIBeaconApplication.applicationContext == null) {
            AILog.d("applicationContext is null");
            return;
        }

        AILog.d("applicationContext = " + AIBeaconApplication.applicationContext);

        AIBeaconManager manager = AIBeaconManager.sharedInstance();

        if (manager.aiBeaconScanOperationType == AIBeaconScanOperationType.WhenInUse) {
            AILog.d("service is not started because AIBeaconScanOperationType is WhenInUse");
            return;
        }

        // The nested call of a restore (init) passes none and keeps the caller's completion.
        if (serviceRunCompletion != null) {
            manager.serviceRunCompletion = serviceRunCompletion;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AILog.d("AIBeaconService is not started because to not display foreground service notifications on Android 8.0 or above");

            if (isRestoreAiBeaconManager) {
                AILog.d("restore AIBeaconManager");
                restore(AIBeaconApplication.applicationContext);
            }

            manager.performAiBeaconServiceRunCompletion();

            return;
        }

        // serviceIntent is only ever assigned in this class, so once set it marks the service as
        // started for the rest of the process.
        if (manager.serviceIntent != null) {
            AILog.d("AIBeaconService is already running");

            manager.performAiBeaconServiceRunCompletion();

            return;
        }

        // Create an Intent to start the Service.
        manager.serviceIntent = new Intent(AIBeaconApplication.applicationContext, AIBeaconService.class);
        manager.serviceIntent.putExtra("isRestoreAiBeaconManager", isRestoreAiBeaconManager);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Workaround for background execution limits on Android 8.0
            AILog.d("background execution limits workaround");

            SharedPreferences sharedPref = AIUtils.getSharedPreference(manager.context);
            if (sharedPref != null) {
                sharedPref.edit().putBoolean("isForegroundService", true).commit();
            }

            AILog.d("start foreground service");
            AIBeaconApplication.applicationContext.startForegroundService(manager.serviceIntent);

        } else {
            AIBeaconApplication.applicationContext.startService(manager.serviceIntent);
        }
        AILog.d("AIBeaconService started");
    }

    /**
     * Starts scanning with the shared filters, settings and callback after checking the context,
     * the adapter, that Bluetooth is on and, on Android 12+, the BLUETOOTH_SCAN permission. A
     * missing permission or an exception from startScan ends the call with at most a debug log.
     */
    private void startBleScan() {
        AILog.d("invoke");

        String message = "";

        if (this.context == null) {
            message = "context is null";
        } else if (bluetoothAdapter == null) {
            message = "BluetoothAdapter is not initialized";
        } else if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) { // STATE_ON = 12
            message = "Bluetooth is disabled";
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12 (S) or higher:
                if (!AIUtils.checkPermission(context, Manifest.permission.BLUETOOTH_SCAN)) {
                    if (this.isDebugEnabled) {
                        String errorMessage = "[DEBUG] Failed to start BLE scan: 'BLUETOOTH_SCAN' permission not granted.";
                        AILog.e(errorMessage, -1);
                    }
                    return;
                }
            }

            if (bluetoothLeScanner != null) {
                try {
                    AILog.d("starting BLE scan");
                    bluetoothLeScanner.startScan(bleScanFilters, bleScanSettings, bleScanCallback);
                } catch (Exception e) {
                    return;
                }

                AILog.d("BLE scan started");
                if (this.isDebugEnabled) {
                    String infoMessage = "[DEBUG] AIBeacon scan started.";
                    AILog.i(infoMessage, -1);
                }
                return;
            } else {
                message = "BluetoothLeScanner is not initialized";
            }
        }

        AILog.d(message);
    }

    /**
     * Begins one cycle of 1,805,000 ms (the 30-minute maximum plus 5 s): it removes any pending
     * restart, posts a runnable that calls this method again, and stops and starts detection at
     * once. So the scan restarts about every 30 minutes and 5 seconds until
     * stopCycleAiBeaconDetection removes the runnable. The Handler takes the calling thread's
     * Looper when it is first created.
     */
    private void startCycleAiBeaconDetection() {
        AILog.d("invoke");

        if (cycleAiBeaconDetectionHandler == null) {
            cycleAiBeaconDetectionHandler = new Handler();
        }
        if (cycleAiBeaconDetectionRunnable != null) {
            cycleAiBeaconDetectionHandler.removeCallbacks(cycleAiBeaconDetectionRunnable);
            cycleAiBeaconDetectionRunnable = null;
        }

        this.cycleAiBeaconDetectionRunnable = new Runnable() {
            @Override
            public void run() {
                AILog.d("restart next BLE Scan cycle.");
                // The runnable clears its own reference before re-entering, so the re-entry does
                // not try to remove a runnable that is already running.
                cycleAiBeaconDetectionHandler.removeCallbacks(this);
                cycleAiBeaconDetectionRunnable = null;
                startCycleAiBeaconDetection();
            }
        };

        // restart the detection shortly after the maximum scan duration
        long timeMillis = AIBeaconManager.ANDROID_MAX_SCAN_DURATION_MILLIS + 5000 /* 5sec */;

        AILog.d("auto restart after " + timeMillis + " ms");

        cycleAiBeaconDetectionHandler.postDelayed(cycleAiBeaconDetectionRunnable, timeMillis);

        // stop -> start BLEScan
        this.restartAiBeaconDetection();
    }

    /**
     * Uses the same checks as startBleScan; pending batched results are flushed to the callback
     * before the scan stops, so they are delivered first. A missing permission or an exception
     * ends the call with at most a debug log.
     */
    private void stopBleScan() {
        AILog.d("invoke");

        String message = "";

        if (this.context == null) {
            message = "context is null";
        } else if (bluetoothAdapter == null) {
            message = "BluetoothAdapter is not initialized";
        } else if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) { // STATE_ON = 12
            message = "Bluetooth is disabled";
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12 (S) or higher:
                if (!AIUtils.checkPermission(context, Manifest.permission.BLUETOOTH_SCAN)) {
                    if (this.isDebugEnabled) {
                        String errorMessage = "[DEBUG] Failed to stop BLE scan: 'BLUETOOTH_SCAN' permission not granted.";
                        AILog.e(errorMessage, -1);
                    }
                    return;
                }
            }

            if (bluetoothLeScanner != null) {
                try {
                    AILog.d("stopping BLE scan");
                    bluetoothLeScanner.flushPendingScanResults(bleScanCallback);
                    bluetoothLeScanner.stopScan(bleScanCallback);
                } catch (Exception e) {
                    return;
                }

                AILog.d("BLE scan stopped");
                if (this.isDebugEnabled) {
                    String infoMessage = "[DEBUG] AIBeacon scan stopped.";
                    AILog.i(infoMessage, -1);
                }
                return;
            } else {
                message = "BluetoothLeScanner is not initialized";
            }
        }

        AILog.d(message);
    }

    /**
     * Keeps the service UUID in encrypted preferences. Every call first removes the old keys from
     * the plain preferences. Then, with no UUID given and nothing stored, it writes the default
     * value shown; with a UUID that differs from the stored one, it stores the trimmed UUID and
     * updates aibeaconUUID; otherwise it leaves storage alone.
     */
    @SuppressLint("ApplySharedPref")
    private void updateAIBeaconUUID(String uuid) {
        AILog.d("invoke");

        if (this.context == null) {
            AILog.d("context is null");
        } else {
            AILog.d("uuid = " + uuid);

            SharedPreferences sharedPref = AIUtils.getSharedPreference(context);
            AILog.d("sharedPref = " + sharedPref);

            // Removal of old data from the unencrypted SharedPreferences
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove("J3YapbdT6QDyPj9r");
                editor.remove("HALJBP4jAKeQ6RteFEh7e3mtMagbLDw6");
                editor.remove("4fY9ax7JNMjy6zpQ2gztjDKGTmwukQfR");
                editor.remove("gVLYZ3a2Yf6ZbEM6GE6dxwmeCS7Sak5p");
                editor.remove("WKsCyGr2mU4xmMBBpeXd23GBj9TzxccQ");
                editor.commit();
                AILog.d("old data removed");
            }

            SharedPreferences encSharedPref = AIUtils.getEncryptedSharedPreference(context);
            AILog.d("encSharedPref = " + encSharedPref);

            // Presence decides initialization: any stored string counts, whatever its value.
            boolean isInitialized = (encSharedPref != null
                    ? encSharedPref.getString("J3YapbdT6QDyPj9r", null) : null) != null;
            AILog.d("isInitialized = " + isInitialized);

            if (AIUtils.isEmpty(uuid) && !isInitialized) {
                AILog.d("initialize UUID");

                if (encSharedPref != null) {
                    String defaultUuid = "00000000-0000-0000-0000-000000000000";
                    AILog.d("defaultUuid = " + defaultUuid);

                    encSharedPref.edit().putString("J3YapbdT6QDyPj9r", defaultUuid).commit();
                }

                if (this.isDebugEnabled) {
                    String infoMessage = "[DEBUG] Service UUID update completed.";
                    AILog.i(infoMessage, -1);
                }

                return;

            } else {
                boolean isNotUpdate;

                if (AIUtils.isEmpty(uuid)) {
                    isNotUpdate = true;

                } else {
                    String currentUuid = encSharedPref != null
                            ? encSharedPref.getString("J3YapbdT6QDyPj9r", "").trim()
                            : "";
                    AILog.d("currentUuid = " + currentUuid);
                    AILog.d("uuid = " + uuid);

                    // comparison of uuid
                    if (!currentUuid.equals(uuid)) {
                        AILog.d("update UUID");

                        String newUuid = uuid.trim();
                        AILog.d("newUuid = " + newUuid);

                        if (encSharedPref != null) {
                            encSharedPref.edit().putString("J3YapbdT6QDyPj9r", newUuid).commit();
                        }

                        // update local uuid data
                        this.aibeaconUUID = uuid;

                        if (this.isDebugEnabled) {
                            String infoMessage = "[DEBUG] Service UUID update completed.";
                            AILog.i(infoMessage, -1);
                        }

                        return;

                    } else {
                        AILog.d("UUID no changed");

                        isNotUpdate = true;
                    }
                }

                if (isNotUpdate) {
                    AILog.d("UUID no update");
                }
            }

            if (this.isDebugEnabled) {
                String infoMessage = "[DEBUG] Service UUID update completed.";
                AILog.i(infoMessage, -1);
            }

        }
    }

    /**
     * Replaces the first entry whose beaconId matches with a copy carrying the given properties;
     * no match means no change.
     */
    private void updateInsideBeacon(String beaconId, HashMap<String, Object> properties) {
        for (int i = 0; i < this.insideBeacons.size(); i++) {
            AIContactInfo contactInfo = this.insideBeacons.get(i);
            if (beaconId.equals(contactInfo.beaconId)) {
                // create new instance with the given properties
                AIContactInfo newContactInfo = AIContactInfo.make(contactInfo);
                newContactInfo.setProperties(properties);
                this.insideBeacons.set(i, newContactInfo);
                break;
            }
        }
    }

    /**
     * Called from the Timer thread once per tick by the task scheduled in startAiBeaconDetection.
     */
    static void runAiBeaconDetection(AIBeaconManager manager) {
        // The tick works on the main thread, where scan results and API replies change the same
        // lists, so none of them sees another half done.
        AIUtils.performOnMainThread(() -> manager.aiBeaconDetection());
    }

    /**
     * Decides whether a status bar notification is shown: the listener's answer, or the init
     * default when there is no listener, ANDed with the only-when-started gate. With the option on
     * and monitoring stopped the result is false whatever the listener says.
     */
    private boolean willReceiveNotification(AINotificationData notificationData) {
        AILog.d("invoke");

        AILog.d("isDisplayNotificationOnlyWhenMonitoringStarted = " + this.isDisplayNotificationOnlyWhenMonitoringStarted);
        AILog.d("isAiBeaconMonitoringStarted = " + this.isAiBeaconMonitoringStarted);

        boolean allowedPublishLocalNotification = !this.isDisplayNotificationOnlyWhenMonitoringStarted ||
                (this.isDisplayNotificationOnlyWhenMonitoringStarted && this.isAiBeaconMonitoringStarted);

        AILog.d("allowedPublishLocalNotification = " + allowedPublishLocalNotification);

        // returnValue
        boolean isDisplayedOnNotificationBar =
                this.defaultReturnValueOfWillReceiveNotification;

        isDisplayedOnNotificationBar = isDisplayedOnNotificationBar && allowedPublishLocalNotification;

        AILog.d("isDisplayedOnNotificationBar = " + isDisplayedOnNotificationBar + " (default)");

        if (this.listener != null) {
            // the listener's answer replaces the default value
            isDisplayedOnNotificationBar = this.listener.willReceiveNotification(notificationData);

            isDisplayedOnNotificationBar = isDisplayedOnNotificationBar && allowedPublishLocalNotification;
        }

        AILog.d("isDisplayedOnNotificationBar = " + isDisplayedOnNotificationBar);

        return isDisplayedOnNotificationBar;
    }

    /**
     * Copies the current list into a new array, so later ticks do not change what the caller
     * holds; the elements themselves are shared.
     */
    @PublicAPI(since = "1.4.0")
    public AIContactInfo[] aiBeacons() {
        AIContactInfo[] ret = new AIContactInfo[this.aiBeacons.size()];
        for (int i = 0; i < this.aiBeacons.size(); i++) {
            ret[i] = this.aiBeacons.get(i);
        }
        return ret;
    }

    public String apiKey() {
        return this.apiKey;
    }

    public String appId() {
        return this.appId;
    }

    /**
     * Turns one advertisement into an inside-beacon update. It accepts only payloads of at least
     * 30 bytes with the expected header bytes at indexes 5 to 8 and a proximity UUID equal to the
     * service UUID. A known unit id refreshes its entry; a new one adds an entry, records the unit
     * and reports it to the API, whose reply decides app notification. In both cases the beacon's
     * miss counter returns to 0.
     */
    void bleScanResult(BluetoothDevice device, int rssi, byte[] scanData) {

        // Scan results received while the detection is stopped are ignored.

        if (this.isAiBeaconDetectionStarted == false) {
            return;
        }

        if (this.context == null) {
            return;
        }

        // iBeacon advertising data:
        //   5-6: company ID (0x004C, Apple)
        //   7: type (0x02), 8: remaining data size (0x15)
        //   9-24: proximity UUID
        //   25-26: major, 27-28: minor
        //   29: measured power

        boolean isAiBeacon = false;

        // Thirty bytes covers index 29, the last byte read below.
        if (scanData.length >= 30) {
            if (scanData[5] == 0x4C /* Organization: Apple, Inc. */ &&
                    scanData[6] == 0x00 &&
                    scanData[7] == 0x02 /* Type: 0x0215 iBeacon */ &&
                    scanData[8] == 0x15 /* Size (remaining data size) */) {
                isAiBeacon = true;
            }
        }

        if (!isAiBeacon) {
            return;
        }

        // Bytes 9 to 24 form the UUID text in 8-4-4-4-12 hex groups, upper-cased to match the
        // stored UUID.
        String proximityUUID = (AIUtils.int2twoDigitHex(scanData[9] & 0xFF) + AIUtils.int2twoDigitHex(scanData[10] & 0xFF) +
                AIUtils.int2twoDigitHex(scanData[11] & 0xFF) + AIUtils.int2twoDigitHex(scanData[12] & 0xFF) + "-" +
                AIUtils.int2twoDigitHex(scanData[13] & 0xFF) + AIUtils.int2twoDigitHex(scanData[14] & 0xFF) + "-" +
                AIUtils.int2twoDigitHex(scanData[15] & 0xFF) + AIUtils.int2twoDigitHex(scanData[16] & 0xFF) + "-" +
                AIUtils.int2twoDigitHex(scanData[17] & 0xFF) + AIUtils.int2twoDigitHex(scanData[18] & 0xFF) + "-" +
                AIUtils.int2twoDigitHex(scanData[19] & 0xFF) + AIUtils.int2twoDigitHex(scanData[20] & 0xFF) + AIUtils.int2twoDigitHex(scanData[21] & 0xFF) +
                AIUtils.int2twoDigitHex(scanData[22] & 0xFF) + AIUtils.int2twoDigitHex(scanData[23] & 0xFF) + AIUtils.int2twoDigitHex(scanData[24] & 0xFF)).toUpperCase();

        List<String> acceptedProximityUUIDs = new ArrayList<>();
        // keep consistency of uppercase
        acceptedProximityUUIDs.add(this.aibeaconUUID.toUpperCase());

        if (acceptedProximityUUIDs.contains(proximityUUID)) {
            // Big-endian 16-bit values; bytes 0x01 and 0x02 give 258.
            int major = ((scanData[25] & 0xFF) << 8) | (scanData[26] & 0xFF);
            String majorHex = AIUtils.int2twoDigitHex(scanData[25] & 0xFF) + AIUtils.int2twoDigitHex(scanData[26] & 0xFF);

            int minor = ((scanData[27] & 0xFF) << 8) | (scanData[28] & 0xFF);
            String minorHex = AIUtils.int2twoDigitHex(scanData[27] & 0xFF) + AIUtils.int2twoDigitHex(scanData[28] & 0xFF);

            // The unit id joins the major and minor hex texts, so major bytes 00 01 and minor
            // bytes 00 02 give 00010002; it also serves as the beaconId.
            String unitId = majorHex + minorHex;
            // Distance estimate from measured power and RSSI: the byte is read as signed by
            // subtracting 256, so 197 gives -59 dBm; with rssi -65 the exponent is (-59 + 65) / 20
            // = 0.3, and accuracy is 10^0.3, about 1.995.
            double accuracy = Math.pow(10, ((scanData[29] & 0xFF) - 256 - rssi) / 20.0);

            // Buckets: below 1.0 gives 1, from 1.0 up to below 2.0 stays 2, and 2.0 or more gives
            // 3. The 1.995 from the example above gives 2.
            int nowProximity = 2;
            if (accuracy > 0 && accuracy < 1.0) {
                // immediate
                nowProximity = 1;
            } else if (!(accuracy < 2.0)) {
                if (accuracy >= 2.0) {
                    // far
                    nowProximity = 3;
                } else {
                    nowProximity = 0;
                }
            }

            // Ring buffer slot; the 101st sample overwrites slot 0.
            int deviationIndex = (int) (this.deviationDataCounter % AIBeaconManager.numberOfDeviationData);

            this.deviationDataList[deviationIndex] = accuracy;

            // standard deviation of the last values (-1 until enough data is collected)
            double deviation = -1.0;

            // From the 100th sample on (counter 99), the sample standard deviation of the last 100
            // estimates, with divisor 99, becomes the entry's accuracy; before that it is -1.
            if (this.deviationDataCounter >= AIBeaconManager.numberOfDeviationData - 1) {
                double average;
                double result;

                result = 0;
                for (int i = 0; i < AIBeaconManager.numberOfDeviationData; i++) {
                    result += this.deviationDataList[i];
                }
                average = result / AIBeaconManager.numberOfDeviationData;

                result = 0;
                for (int i = 0; i < AIBeaconManager.numberOfDeviationData; i++) {
                    result += Math.pow((this.deviationDataList[i] - average), 2);
                }
                deviation = Math.sqrt(result / (AIBeaconManager.numberOfDeviationData - 1));
            }

            this.deviationDataCounter++;
            // Reducing to the remainder keeps the slot sequence unbroken, since the remainder
            // equals the slot the counter pointed at.
            if (this.deviationDataCounter == Long.MAX_VALUE) {
                this.deviationDataCounter %= AIBeaconManager.numberOfDeviationData;
            }

            // On the update path the entry's proximity becomes lastProximity, except that a stored
            // 0 keeps the older lastProximity, and the entry is replaced by an updated copy.
            if (this.managementUnits.contains(unitId)) {
                // update
                for (int i = 0; i < this.insideBeacons.size(); i++) {
                    AIContactInfo contactInfo = this.insideBeacons.get(i);
                    if (unitId.equals(contactInfo.beaconId)) {
                        int updatePrevProximity = contactInfo.proximity;
                        if (updatePrevProximity == 0) {
                            updatePrevProximity = contactInfo.lastProximity;
                        }
                        long currentTime = AIUtils.getUnixTime();
                        long stayedTime = 0;
                        long enteredTime = contactInfo.enteredTime;
                        if (currentTime > 0 && enteredTime > 0) {
                            stayedTime = currentTime - enteredTime;
                        }
                        // create copy instance and update values
                        AIContactInfo newContactInfo = AIContactInfo.make(contactInfo);
                        newContactInfo.proximity = nowProximity;
                        newContactInfo.lastProximity = updatePrevProximity;
                        newContactInfo.accuracy = deviation;
                        newContactInfo.rssi = rssi;
                        newContactInfo.stayedTime = stayedTime;
                        this.insideBeacons.set(i, newContactInfo);
                        break;
                    }
                }
            } else {
                // add
                // copies with names that are not hidden by the fields of AIContactInfo
                String detectedProximityUUID = proximityUUID;
                int detectedMajor = major;
                int detectedMinor = minor;
                double detectedAccuracy = deviation;
                String detectedUnitId = unitId;
                int detectedProximity = nowProximity;
                int detectedRssi = rssi;

                AIContactInfo contactInfo = new AIContactInfo() {{
                    this.proximityUUID = detectedProximityUUID;
                    this.major = detectedMajor;
                    this.minor = detectedMinor;
                    this.accuracy = detectedAccuracy;
                    this.unitId = detectedUnitId;
                    this.proximity = detectedProximity;
                    this.lastProximity = 0;
                    this.rssi = detectedRssi;
                    // enteredTime is set only here; later sightings keep it, so stayedTime grows
                    // from the first sighting.
                    this.enteredTime = AIUtils.getUnixTime();
                    this.exitedTime = 0;
                    this.stayedTime = 0;
                    this.beaconId = detectedUnitId;
                }};

                // Both collections hold the unit before the API reply arrives, so sightings during
                // the request take the update path.
                this.insideBeacons.add(contactInfo);
                this.managementUnits.add(unitId);

                // send entered contact information

                AIBeaconManager.sendContactInfo(contactInfo, (isNotificationSendToApp) -> {
                    // Runs when the reply arrives; the entry may have been replaced by then, which
                    // updateInsideBeacon handles by matching on beaconId.
                    updateInsideBeaconAndNotify(this, unitId, contactInfo, isNotificationSendToApp);
                });

            }

            // Every accepted sighting, new or known, resets the miss counter.
            this.exitCounter.put(unitId, 0);
        }

    }

    /**
     * deinit runs even when the superclass finalizer throws.
     */
    @Override
    protected void finalize() throws Throwable {
        AILog.d("invoke");
        try {
            super.finalize();
        } finally {
            this.deinit();
        }
    }

    /**
     * Reads the saved status, defaulting to Stopped when there is no context, no preferences or no
     * stored value.
     */
    String getAiBeaconMonitoringStatus() {
        AILog.d("invoke");

        String status = AIBeaconMonitoringStatus.Stopped;

        if (this.context == null) {
            AILog.d("context is null");
        } else {
            SharedPreferences sharedPref = AIUtils.getSharedPreference(context);
            if (sharedPref != null) {
                status = sharedPref.getString("AiBeaconMonitoringStatus", AIBeaconMonitoringStatus.Stopped);
            }
        }

        AILog.d("status = " + status);

        return status;
    }

    /**
     * Public read of the AndroidUUID preference; an unset value comes back as an empty string.
     */
    public String getAndroidUUID() {
        AILog.d("invoke");

        SharedPreferences sharedPref = AIUtils.getSharedPreference(this.context);

        String uuid = "";

        if (sharedPref != null) {
            uuid = sharedPref.getString("AndroidUUID", "");
        }

        AILog.d("uuid = " + uuid);

        return uuid;
    }

    /**
     * A placeId that does not parse as an int ends the call; otherwise the detail reply goes to
     * onNotificationDetailReceived and from there to the in-app window.
     */
    void getNotificationDetail(String placeId, int num) {
        AILog.d("invoke");

        AILog.d("placeId = " + placeId + ", num = " + num);

        int placeIdInt;
        try {
            placeIdInt = Integer.parseInt(placeId);
        } catch (NumberFormatException e) {
            AILog.d("NumberFormatException: message = " + e.getMessage());
            return;
        }

        AILog.d("placeIdInt = " + placeIdInt);

        AIAPIRequest.getPushNotificationDetail(placeIdInt, num,
                (data, error) -> onNotificationDetailReceived(this, data, error));
    }

    @PublicAPI(since = "1.5.0")
    public Activity getRequestPermissionsTargetActivity() {
        return this.requestPermissionsTargetActivity;
    }

    @PublicAPI(since = "1.7.0")
    public boolean isDebugEnabled() {
        return this.isDebugEnabled;
    }

    public String moduleName() {
        return "AIBeaconSDK";
    }

    /**
     * Size of the list built by the last detection tick that had entries.
     */
    @PublicAPI(since = "1.4.0")
    public int numberOfAiBeacons() {
        return this.aiBeacons.size();
    }

    /**
     * Takes the intent of the activity being resumed. On Android 12+ it looks for the token stored
     * by showNotificationBar, restores the reversed characters, Base64-decodes the JSON and
     * fetches the detail for its placeId and num; a JSON error is only logged. The extra is then
     * removed from the intent, so a later resume with the same intent does not fetch again.
     */
    public void onResume(Intent intent) {
        AILog.d("intent = " + intent);

        if (intent == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        AILog.d("extras = " + extras);

        if (extras == null) {
            return;
        }

        for (String k : extras.keySet()) {
            Object obj = extras.get(k);
            AILog.d("extra: " + k + " = " + obj);

            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) &&
                    k.equals(AIBeaconManager.NOTIFICATION_TOKEN_KEY)) {

                String data = obj.toString();
                AILog.d("token = " + data);

                // restore the reversed characters 2..11
                if (data.length() > 12) {
                    // Reversing the same ten characters a second time restores the Base64 text.
                    data = data.substring(0, 2) + new StringBuilder(
                            data.substring(2, 12)).reverse() + data.substring(12);
                }
                String json = new String(Base64.decode(data, Base64.DEFAULT));
                AILog.d("json = " + json);

                try {
                    JSONObject notificationToken = new JSONObject(json);
                    String placeId = notificationToken.getString("placeId");
                    int num = notificationToken.getInt("num");
                    AILog.d("placeId = " + placeId);
                    AILog.d("num = " + num);

                    this.getNotificationDetail(placeId, num);
                } catch (JSONException e) {
                    AILog.d("JSONException: message = " + e.getMessage());
                }

                intent.removeExtra(AIBeaconManager.NOTIFICATION_TOKEN_KEY);
            }
        }
    }

    /**
     * Runs the stored completion at most once: it is cleared right after the call, so a second
     * call only logs.
     */
    void performAiBeaconServiceRunCompletion() {
        AILog.d("invoke");

        if (this.serviceRunCompletion != null) {
            AILog.d("perform serviceRunCompletion");

            this.serviceRunCompletion.call();
            this.serviceRunCompletion = null;
        } else {
            AILog.d("serviceRunCompletion is null");
        }
    }

    /**
     * Registers the device with the stored FCM token when both the push feature flag and the push
     * option are on, and with an empty token otherwise. With auto registration on, a call whose
     * caller meta-info does not start with the transferRegisterService prefix is logged as a user
     * call but still goes ahead.
     */
    @PublicAPI(since = "1.0.0")
    public void registerService() {
        AILog.d("invoke");

        String metaInfo = AIUtils.getCallerMetaInfo();
        AILog.d("called from " + metaInfo);

        // TAG is the simple class name, so the prefix is
        // 'AIBeaconManager#transferRegisterService:' and matches calls made from
        // transferRegisterService.
        String prefix = AIBeaconManager.TAG + "#" + "transferRegisterService" + ":";
        if (isAutoServiceRegistrationEnabled && !metaInfo.startsWith(prefix)) {
            AILog.d("should not be called by user when automatic service registration is enabled");

            if (isDebugEnabled) {
                String message = "[DEBUG] This method should not be called by user when automatic service registration is enabled.";
                AILog.w(message, -1);
            }
        }
        boolean isPushNotificationFeatureAvailable = AIUtils.getPushNotificationEnabled();
        AILog.d("isPushNotificationEnabled = " + isPushNotificationFeatureAvailable);

        String fcmRegistrationToken = "";

        // Is the Push Notification feature enabled?
        if (isPushNotificationFeatureAvailable && isPushNotificationEnabled) {
            fcmRegistrationToken = AIUtils.getStoredFcmRegistrationToken();

        } else {
            AILog.d("push notification is disabled");
        }

        this.registerService(fcmRegistrationToken);
    }

    /**
     * Throttled registration. It may first send the weekly active-user report. A request is then
     * allowed when 86400 s have passed since the stored time, when that time lies in the future,
     * or when no response has arrived yet in this process; an unset time (-1) blocks it. An
     * allowed request is still skipped when the OS level, the SDK version and a non-empty token
     * all equal the last saved ones, and only one request runs at a time.
     */
    @PublicAPI(since = "1.4.0")
    @SuppressLint("ApplySharedPref")
    public void registerService(String registrationToken) {
        AILog.d("invoke");

        AILog.d("registrationToken = " + registrationToken);
        if (this.isDebugEnabled) {
            String infoMessage = "[DEBUG] Registration Token: " + registrationToken;
            AILog.i(infoMessage, -1);
        }

        if (this.context == null) {
            AILog.d("context is null");

            if (this.isDebugEnabled) {
                String errorMessage = "[DEBUG] Device registration failure. (Unexpected error)";
                AILog.e(errorMessage, -1);
            }

            return;
        }

        // Check whether it is okay to send User Active
        this.checkActiveUser();

        // SharedPreferences
        SharedPreferences sharedPref = AIUtils.getSharedPreference(this.context);

        // oldOsVersion
        int oldOsVersion = 0;
        if (sharedPref != null) {
            oldOsVersion = sharedPref.getInt("OldOsVersion", 0);
        }
        AILog.d("oldOsVersion = " + oldOsVersion);

        // oldSdkVersion
        // oldRegistrationToken
        // lastRequestTime
        String oldSdkVersion = "";
        if (sharedPref != null) {
            oldSdkVersion = sharedPref.getString("OldSdkVersion", "");
        }
        AILog.d("oldSdkVersion = " + oldSdkVersion);

        String oldRegistrationToken = "";
        if (sharedPref != null) {
            oldRegistrationToken = sharedPref.getString("OldRegistrationToken", "");
        }
        AILog.d("oldRegistrationToken = " + oldRegistrationToken);

        long lastRequestTime = -1;
        if (sharedPref != null) {
            lastRequestTime = sharedPref.getLong("RegisterServiceApiLastRequestTime", -1);
        }
        AILog.d("lastRequestTime = " + lastRequestTime);
        boolean isInitializedLastRequestTime = lastRequestTime >= 0;
        AILog.d("isInitializedLastRequestTime = " + isInitializedLastRequestTime);

        // currentTime
        // requestTime
        long currentTime = AIUtils.getUnixTime();
        AILog.d("requestTime = " + currentTime);

        // canRequest
        // isUpdate
        boolean canRequest = true;
        boolean isUpdate;

        if (isInitializedLastRequestTime) {
            // request at most once every 24 hours
            if (currentTime >= lastRequestTime) {
                // Example: a last time of 100,000 and a current time of 150,000 give a next time
                // of 186,400, so 36,400 s remain and the request waits unless no response has
                // arrived yet.
                long seconds = 86400;  // 24 * 60 * 60 = 86400 seconds
                long nextRequestTime = lastRequestTime + seconds;
                AILog.d("nextRequestTime = " + nextRequestTime);

                if (currentTime < nextRequestTime) {
                    AILog.d("wait for next time (" + (nextRequestTime - currentTime) + ")");
                    canRequest = false;
                }
            } else {
                AILog.d("lastUpdatedTime is future time");
            }
        } else {
            AILog.e("lastRequestTime is not initialized (maybe not saved in SharedPreferences)");
            canRequest = false;
        }

        // The first-response exemption applies only when a time is stored, so an unset time still
        // blocks.
        if (isInitializedLastRequestTime && !canRequest && !this.isFirstRequestedRegisterServiceApi) {
            AILog.d("RegisterService API first request is not yet");
            canRequest = true;
        }

        // Not only period passage check, but also version check or token difference check
        if (canRequest &&
                (oldOsVersion != 0 && oldOsVersion == Build.VERSION.SDK_INT) &&
                (oldSdkVersion.equals(this.sdkVersion())) &&
                (!oldRegistrationToken.isEmpty() && oldRegistrationToken.equals(registrationToken))) {
            // All three values must match for a skip; an empty token never matches, so
            // registrations without a token are sent whenever they are allowed.
            AILog.d("no data change");
            isUpdate = false;
        } else {
            isUpdate = canRequest;
        }
        AILog.d("isUpdate = " + isUpdate);

        if (!isUpdate) {
            AILog.d("no update");
            return;
        }

        // A call made while a request is pending only logs; nothing is queued.
        if (!this.isRequestingRegisterServiceApi) {
            this.isRequestingRegisterServiceApi = true;

            AILog.d("starting RegisterService API request ...");
            AILog.d("update");

            AIAPIRequest.registerService(registrationToken, error
                    -> onRegisterServiceResponse(this, sharedPref, registrationToken, currentTime, error));
        } else {
            AILog.d("already requesting RegisterService API");
        }
    }

    /**
     * Stopping forces every inside beacon out, so a restart reports their exits and then finds the
     * same beacons again as new entries.
     */
    void restartAiBeaconDetection() {
        AILog.d("invoke");

        this.stopAiBeaconDetection();
        this.startAiBeaconDetection();
    }

    /**
     * Restarts only when the app started monitoring in this process, and goes through
     * startAiBeaconMonitoring with its throttles.
     */
    void restartAiBeaconMonitoring() {
        AILog.d("invoke");

        if (!this.isAiBeaconMonitoringStarted) {
            AILog.d("AIBeacon monitoring is not started by user");
            return;
        }

        this.startAiBeaconMonitoring();
    }

    @PublicAPI(since = "1.2.2")
    public void restartGlobalNotification() {
        AILog.d("invoke");

        AIAPIRequest.restartGlobalNotification((error) -> {
            logRestartGlobalNotificationResult(error);
        });
    }

    public String sdkVersion() {
        return "1.11.0";
    }

    /**
     * Wraps the pair in a one-entry map and passes it to setCustomParameters.
     */
    @PublicAPI(since = "1.3.0")
    public void setCustomParameter(String key, Object value) {
        AILog.d("invoke");

        AILog.d("key = " + key + ", value = " + value);

        // send to API incrementally
        this.setCustomParameters(new HashMap<String, Object>() {{
            put(key, value);
        }});
    }

    /**
     * Merges params into customParameters, a new value replacing the old one under the same key,
     * then sends a request after every call; the result is only logged.
     */
    @PublicAPI(since = "1.3.0")
    public void setCustomParameters(Map<String, Object> params) {
        AILog.d("invoke");

        AILog.d("params = " + params);

        // add/update to custom parameters instance

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            AILog.d("set param: " + key + " = " + value);

            this.customParameters.put(key, value);
        }

        // send to API incrementally

        AIAPIRequest.sendCustomParameters((error) -> {
            logSetCustomParametersResult(error);
        });
    }

    @PublicAPI(since = "1.7.0")
    public void setDebugEnabled(boolean isDebugEnabled) {
        this.isDebugEnabled = isDebugEnabled;
    }

    /**
     * Each call site checks the listener for null before posting, so null turns all listener
     * callbacks off.
     */
    @PublicAPI(since = "1.0.0")
    public void setListener(AIBeaconListener listener) {
        this.listener = listener;
    }

    /**
     * Kept on the instance even without a context, but saved for restore only when a context
     * exists.
     */
    @PublicAPI(since = "1.0.0")
    @SuppressLint("ApplySharedPref")
    public void setNotificationOpenActivityName(String activityName) {
        AILog.d("invoke");

        AILog.d("activityName = " + activityName);

        this.notificationOpenActivityName = activityName;

        if (this.context == null) {
            AILog.d("context is null");
            return;
        }

        AILog.d("save AIBeaconManager info");

        SharedPreferences sharedPref = AIUtils.getSharedPreference(this.context);
        if (sharedPref != null) {
            sharedPref.edit().putString("AIBeaconManager.info.notificationOpenActivityName", activityName).commit();
        }
    }

    /**
     * Kept on the instance even without a context, but saved for restore only when a context
     * exists.
     */
    @PublicAPI(since = "1.0.0")
    @SuppressLint("ApplySharedPref")
    public void setNotificationSmallIconId(int smallIconId) {
        AILog.d("invoke");

        AILog.d("smallIconId = " + smallIconId);

        this.notificationSmallIconId = smallIconId;

        if (this.context == null) {
            AILog.d("context is null");
            return;
        }

        AILog.d("saving AIBeaconManager info");

        SharedPreferences sharedPref = AIUtils.getSharedPreference(this.context);
        if (sharedPref != null) {
            sharedPref.edit().putInt("AIBeaconManager.info.notificationSmallIconId", smallIconId).commit();
        }
    }

    /**
     * Only a change from off to on fetches the FCM token and then, on success with auto
     * registration on, registers again; turning it off only changes the flag read by later
     * registrations and contact replies.
     */
    @PublicAPI(since = "1.4.0")
    public void setPushNotificationEnabled(boolean enabled) {
        AILog.d("invoke");

        AILog.d("enabled = " + enabled);

        boolean isChangedToEnable = !this.isPushNotificationEnabled && enabled;

        AILog.d("isChangedToEnable = " + isChangedToEnable);

        this.isPushNotificationEnabled = enabled;

        if (isChangedToEnable) {
            this.initPushNotification((error) -> {
                onPushNotificationEnabledInitialized(this, error);
            });
        }
    }

    @PublicAPI(since = "1.5.0")
    public void setRequestPermissionsTargetActivity(Activity targetActivity) {
        this.requestPermissionsTargetActivity = targetActivity;
    }

    @PublicAPI(since = "1.6.0")
    public void setServerTransmissionCycleForContactInfo(int value) {
        AILog.d("invoke");
        AIContactInfoManager.sharedInstance().setServerTransmissionCycle(value);
    }

    /**
     * Public start of scanning. It saves the status Starting, requests permissions and ends with
     * Stopped when required permissions are missing, unless the saved status was already Started.
     * On Android 8.0+ with push enabled it creates the push channel. It then fetches the service
     * UUID from the API, at most once per 3600 s unless the SDK version differs from the last
     * registered one; between fetches it prepares scanning with the stored UUID.
     */
    @PublicAPI(since = "1.1.0")
    @SuppressLint("ApplySharedPref")
    public void startAiBeaconMonitoring() {
        AILog.d("invoke");

        String currentAiBeaconMonitoringStatus = this.getAiBeaconMonitoringStatus();
        AILog.d("currentAiBeaconMonitoringStatus = " + currentAiBeaconMonitoringStatus);

        // Later steps replace this with Stopped, or, through prepareUseAiBeacon, with Started or
        // Stopped.
        this.updateAiBeaconMonitoringStatus(AIBeaconMonitoringStatus.Starting);

        if (this.context == null) {
            AILog.d("error: context is null");
            this.updateAiBeaconMonitoringStatus(AIBeaconMonitoringStatus.Stopped);
            return;
        }

        this.isAiBeaconMonitoringStarted = true;

        try {
            boolean isAllGranted = AIBeaconPermissions.requestPermission(
                    this.getRequestPermissionsTargetActivityContext(), 0);
            AILog.d("isAllGranted = " + isAllGranted);

            boolean isAllRequiredGranted =
                    AIBeaconPermissions.checkRequiredPermissions(this.context, 0);
            AILog.d("isAllRequiredGranted = " + isAllRequiredGranted);

            // Missing required permissions end the start only when the saved status is not already
            // Started.
            if (!isAllRequiredGranted &&
                    !currentAiBeaconMonitoringStatus.equals(AIBeaconMonitoringStatus.Started)) {
                String permissions = Arrays.toString(AIBeaconPermissions.get(0));
                AILog.d("need following permissions: " + permissions);

                if (this.isDebugEnabled) {
                    String message = "[DEBUG] Missing permissions: " + permissions + ".";
                    AILog.w(message, -1);
                }

                this.updateAiBeaconMonitoringStatus(AIBeaconMonitoringStatus.Stopped);

                return;
            }

            boolean isSettingNotificationChannel = false;

            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && isPushNotificationEnabled) {
                isSettingNotificationChannel = true;
            }

            if (isSettingNotificationChannel) {
                try {
                    NotificationManager notificationManager = context
                            .getSystemService(NotificationManager.class);
                    String channelId = "aibeacon_push";
                    String channelName = "プッシュ通知";
                    NotificationChannel channel =
                            new NotificationChannel(channelId, channelName,
                                    NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);

                } catch (Exception e) {
                    AILog.d("Exception: " + e.getClass().getName());
                    AILog.d("Exception: message = " + e.getMessage());
                }
            }

            // SharedPreferences
            SharedPreferences sharedPref = AIUtils.getSharedPreference(context);

            // lastUpdatedTime
            long lastUpdatedTime = 0; // 1970-01-01 00:00:00 UNIX time
            if (sharedPref != null) {
                lastUpdatedTime = sharedPref.getLong("AiBeaconServiceUuidLastUpdatedTime", 0);
            }
            AILog.d("lastUpdatedTime = " + lastUpdatedTime);

            // currentTime
            // requestTime
            long currentTime = AIUtils.getUnixTime();
            AILog.d("requestTime = " + currentTime);

            // oldSdkVersion
            // sdkVersion
            String oldSdkVersion = "";
            if (sharedPref != null) {
                oldSdkVersion = sharedPref.getString("OldSdkVersion", "");
            }
            AILog.d("oldSdkVersion = " + oldSdkVersion);
            String sdkVersion = this.sdkVersion();
            AILog.d("sdkVersion = " + sdkVersion);

            boolean canRequest = true;

            // Example: a last update at 10,000 and a current time of 12,000 give a next time of
            // 13,600, so the stored UUID is used; at 13,600 or later, or with a stored time in the
            // future, the API is asked.
            if (!oldSdkVersion.equals(sdkVersion)) {
                canRequest = true;
                AILog.d("forced request because SDK version updated");
            } else {
                if (currentTime >= lastUpdatedTime) {
                    long seconds = 3600;  // == 1 hours
                    long nextRequestTime = lastUpdatedTime + seconds;
                    AILog.d("nextRequestTime = " + nextRequestTime);

                    if (currentTime < nextRequestTime) {
                        AILog.d("wait for next time (" + (nextRequestTime - currentTime) + ")");
                        canRequest = false;
                    }
                } else {
                    AILog.d("lastUpdatedTime is future time");
                }
            }

            // Skipping the fetch follows the same steps as a successful reply, except that
            // location collection starts with the argument false.
            if (!canRequest) {
                // skip update
                this.prepareUseAiBeacon();

                // start sending contact information periodically
                AIContactInfoManager.sharedInstance().startCollectionOfContactInfo();

                AILocationManager.sharedInstance().startCollectingLocationInformation(false);
                AILocationManager.sharedInstance().restartAibeaconMonitoringAtUpdateLocation();
                return;
            }

            // A pending fetch makes this call return without preparing the scan; the pending reply
            // does that when it arrives.
            if (this.isRequestingGetInfoApi) {
                AILog.d("already requesting GetInfo API");
                return;
            }

            this.isRequestingGetInfoApi = true;

            AILog.d("starting GetInfo API request ...");

            AIAPIRequest.getAIBeaconServiceUUID((data) -> {
                onAiBeaconServiceUuidReceived(this, sharedPref, data);
            });
        } catch (Exception e) {
            AILog.d("Exception: " + e.getClass().getName());
            AILog.d("Exception: message = " + e.getMessage());

            this.isRequestingGetInfoApi = false;
        }
    }

    /**
     * Cancels the timer so no further tick is scheduled, clears the running flag and stops the
     * scan. Then it clears the reported list and runs a forced exit pass, which removes every
     * inside beacon and reports each exit to the API and, where allowed, to the listener.
     */
    void stopAiBeaconDetection() {
        AILog.d("invoke");

        if (this.isAiBeaconDetectionStarted) {
            AILog.d("stopping");

            if (this.aiBeaconDetectionTimer != null) {
                this.aiBeaconDetectionTimer.cancel();
                this.aiBeaconDetectionTimer = null;
            }
            AILog.d("timer stopped");

            this.isAiBeaconDetectionStarted = false;

            this.stopBleScan();

            this.aiBeacons = new ArrayList<>();

            // Runs directly on the caller's thread, not through the main-thread hand-off the timer
            // uses.
            this.aiBeaconDetection(true);
        } else {
            AILog.d("not started");
        }
    }

    /**
     * Public stop; it saves Stopping and then Stopped, so a later restore does not restart
     * monitoring.
     */
    @PublicAPI(since = "1.10.1")
    public void stopAiBeaconMonitoring() {
        AILog.d("invoke");
        this.stopAiBeaconMonitoring(true);
    }

    /**
     * With isManually false, scanning stops but the saved status is untouched, so a saved Started
     * still makes restore restart monitoring.
     */
    void stopAiBeaconMonitoring(boolean isManually) {
        AILog.d("invoke");
        AILog.d("isManually = " + isManually);

        if (isManually) {
            this.updateAiBeaconMonitoringStatus(AIBeaconMonitoringStatus.Stopping);
        }

        this.isAiBeaconMonitoringStarted = false;

        this.stopCycleAiBeaconDetection();

        if (isManually) {
            this.updateAiBeaconMonitoringStatus(AIBeaconMonitoringStatus.Stopped);
        }
    }

    /**
     * Removes the pending restart and drops the Handler before stopping detection, so the cycle
     * cannot start scanning again.
     */
    void stopCycleAiBeaconDetection() {
        AILog.d("invoke");

        if (cycleAiBeaconDetectionHandler != null) {
            cycleAiBeaconDetectionHandler.removeCallbacks(cycleAiBeaconDetectionRunnable);

            cycleAiBeaconDetectionHandler = null;
            cycleAiBeaconDetectionRunnable = null;
        }

        this.stopAiBeaconDetection();
    }

    /**
     * Passes the interval to the API unchanged; the result is only logged.
     */
    @PublicAPI(since = "1.2.2")
    public void stopGlobalNotification(long timeInterval) {
        AILog.d("timeInterval = " + timeInterval);

        AIAPIRequest.stopGlobalNotification(timeInterval, (error) -> {
            logStopGlobalNotificationResult(error);
        });
    }

    /**
     * Called from init and the push paths; registerService compares its caller's meta-info with
     * this method's name, so renaming it changes that check.
     */
    void transferRegisterService() {
        AILog.d("invoke");

        this.registerService();
    }

    /**
     * Saves the status with commit; getAiBeaconMonitoringStatus and restore read it back. Without
     * a context nothing is saved.
     */
    @SuppressLint("ApplySharedPref")
    void updateAiBeaconMonitoringStatus(String status) {
        AILog.d("invoke");

        AILog.d("status = " + status);

        if (this.context == null) {
            AILog.d("context is null");
        } else {
            SharedPreferences sharedPref = AIUtils.getSharedPreference(context);
            if (sharedPref != null) {
                sharedPref.edit().putString("AiBeaconMonitoringStatus", status).commit();
            }
        }
    }
}

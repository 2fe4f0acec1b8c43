/*
 * An Application subclass that sets up the app's SDKs and trackers at process start and answers
 * the beacon SDK's callbacks. In onCreate it registers itself with the beacon SDK, starts the
 * trackers, location tracking and the Flutter bridge, and then inits the PP SDK. The beacon SDK
 * itself is initialized later, through setupEventReceivers. Its settings come from manifest
 * metadata read by readMetaData, which prefers a locale-specific entry. State shared across calls
 * lives in the companion: instance, which onCreate sets and which initAiBeacon and
 * setupEventReceivers pass on, and aiBeaconInitialized, which prevents a second init after a
 * success. The callbacks allow contact notifications only when the stored push preference allows
 * them, and record the date of each shown notification.
 */
package jp.co.quarotia

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.work.Configuration
import io.flutter.app.FlutterApplication
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import jp.co.bradavio.AIBeaconSDK.AIBeaconApplication
import jp.co.bradavio.AIBeaconSDK.AIBeaconListener
import jp.co.bradavio.AIBeaconSDK.AIBeaconManager
import jp.co.bradavio.AIBeaconSDK.AIBeaconManagerInitOption
import jp.co.bradavio.AIBeaconSDK.AIContactInfo
import jp.co.bradavio.AIBeaconSDK.AINotificationData
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.quarotia.activity.MainActivity
import deeplink.DeepLinkReceiver
import app.integration.FlutterBridge
import app.integration.LocationTracker
import app.integration.NewsIdManager
import analytics.AppTracker
import prefs.AppPrefs
import sg.co.akindo_quarotia.sushiroapp.R


class QuarotiaFlutterApplication : FlutterApplication(), AIBeaconListener, Configuration.Provider {
    companion object {
        var instance : QuarotiaFlutterApplication? = null
        private val TAG = "MockFlutterApplication"

        private val ENGINE_ID_KEY = "my_engine_id"
        private val DISABLE_AIBEACON_KEY = "disable_aibeacon"
        private val APP_ID_KEY = "aibeacon_appid"
        private val API_KEY_KEY = "aibeacon_apikey"

        /**
         * Looks up "<key>_<locale>" first; for example, key aibeacon_appid with stored locale "en"
         * reads aibeacon_appid_en. It falls back to the plain key when no locale is stored or the
         * localized entry is missing or blank. Any failure is caught and yields an empty string,
         * including a null context, because the !! throws inside the try.
         */
        fun readMetaData(context: Context?, key: String): String {

            var metaVal = ""
            try {
                val appInfo = context!!.packageManager.getApplicationInfo(
                        context.packageName,
                        PackageManager.GET_META_DATA)
                val local =  AppPrefs.loadLocale(context)
                if (local != null && local != "") {
                    // A missing metadata entry reads as empty.
                    metaVal = (appInfo.metaData.get(String.format("%s_%s", key, local)) ?: "").toString().trim()
                }
                // Without a localized value, the value stored under the plain key is used
                if (metaVal == "") {
                    metaVal = (appInfo.metaData.get(key) ?: "").toString().trim()
                }
                // Only the API key is masked in the log; every other value is logged as read.
                val loggedVal = if (key == API_KEY_KEY) "***" else metaVal
                Log.d(TAG,  "@@ MetaVal : [${loggedVal}], local [${ AppPrefs.loadLocale(context)}], key:[${key}]:[${String.format("%s_%s", key, local)}]")
            } catch (throwable :Throwable) {
                Log.e(TAG, "error occured.", throwable)
            }
            return metaVal
        }
        /**
         * Reads the app id and API key from metadata and initializes the SDK with automatic
         * service registration and push notifications on. Notifications use push_ico and open
         * MainActivity. The flag becomes true only when every step succeeds, so a failure leaves
         * it false and the next setupEventReceivers call retries. When the SDK is disabled, it
         * returns without touching the flag.
         */
        fun initAiBeacon(context: Context) {
            Log.d(TAG, "debug aibeacon initAIBeacon")
            //disabled aibeacon
            if(isAiBeaconDisabled(context)) {
                Log.d(TAG, "<<< disabled AIBEACON!")
                return
            } else {
                Log.d(TAG, "<<< enable AIBEACON!")
            }
            try {
                val appId= readMetaData(context, APP_ID_KEY)
                val apiKey = readMetaData(context, API_KEY_KEY)

                // Passes the companion's instance, which is still null if called before onCreate
                // runs.
                AIBeaconApplication.setup(instance)
                val options = mutableMapOf<String, Any>()
                options[AIBeaconManagerInitOption.Keys.AutoServiceRegistrationEnabled] = true
                options[AIBeaconManagerInitOption.Keys.PushNotificationEnabled] = true
                Log.d(TAG, " AIBEACON init appId:[${appId}],apiKey:[***]")
                AIBeaconManager.init(context, appId,apiKey, options)
                AIBeaconManager.sharedInstance().setNotificationSmallIconId(R.drawable.push_ico)
                AIBeaconManager.sharedInstance().setNotificationOpenActivityName(MainActivity::class.java.name)
                aiBeaconInitialized = true
                Log.d(TAG, "<<< AIBEACON initialized...")
            } catch(throwable: Throwable) {
                aiBeaconInitialized = false
                Log.e(TAG, "error occured,", throwable)
            }
        }

        /**
         * The SDK counts as disabled only when the metadata value, possibly a locale-specific one,
         * is exactly "1". A null context counts as enabled.
         */
        fun isAiBeaconDisabled(context: Context?): Boolean {
            Log.d(TAG, "@####@ disableAIBeacon")

            context?.let {
                val flg = readMetaData(it, DISABLE_AIBEACON_KEY)
                return flg == "1"
            } ?: return false
        }

        var aiBeaconInitialized = false

        /**
         * Starts the beacon SDK once Flutter has started the app, with this application as the
         * listener of its events.
         */
        fun setupEventReceivers(context: Context) {
            if (!aiBeaconInitialized) initAiBeacon(context)
            // Checked again because initAiBeacon may have returned early or failed. The listener
            // is attached only to an SDK that was initialized.
            if (aiBeaconInitialized) AIBeaconManager.sharedInstance().setListener(instance)
        }
    }

    /**
     * DummyNotificationReceiverActivity reads this to pass notification extras to a running
     * activity. When it is null, the extras reach MainActivity only through the launch intent.
     */
    public var mainActivity : MainActivity? = null

    var flutterReady =  false
    var pushEnabled =  false

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "@####@ start create app")
        flutterReady = false

        // Must be set before setupEventReceivers or initAiBeacon run, since both hand instance to
        // the SDK.
        instance = this

        // The beacon SDK gets the application at process start, so that it can restore itself and
        // tell the foreground before Flutter starts the app; initAiBeacon inits it later.
        if (!isAiBeaconDisabled(this)) AIBeaconApplication.setup(this)

        AppTracker.initializeTrackers(this)

        // NewsIdManagerの初期化
        NewsIdManager.initializePreferences(this)

        Log.d(TAG, "@@@ url-schme:[${DeepLinkReceiver.URL_SCHEME}]")

        LocationTracker.getInstance(this).startTracking()
        FlutterBridge.getInstance(this)

        // Set before the PP SDK init, so a failure there does not affect it.
        appStarted = true

        // A PP SDK init failure is only logged and does not stop app startup.
        try {
            Log.d(TAG, "ppsdk start application")
            PPSDKManager.init(this)
        } catch (e: Exception) {
            Log.e(TAG, "ERROR ppsdk start $e")
            e.printStackTrace()
        }
        Log.d(TAG, "@####@ complete create app")

    }



    /** WorkManager's JobScheduler ids start above 1, the beacon SDK's restore job (AIBeaconManager). */
    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder().setJobSchedulerJobIdRange(2, Int.MAX_VALUE).build()

    override fun didEnterRegionOfAiBeacon(info: AIContactInfo?) {
        Log.d(TAG, "AIBeacon enterRegion: unitId = ${info?.unitId() ?: ""}")
    }

    override fun didExitRegionOfAiBeacon(info: AIContactInfo?) {
        Log.d(TAG, "AIBeacon exitRegion: unitId = ${info?.unitId() ?: ""}")
    }

    /**
     * Ranging results are ignored.
     */
    override fun didRangeAiBeacons(infos: ArrayList<AIContactInfo>?) {
    }

    override fun registerServiceFailed(errorDetails: String?) {
        Log.d(TAG, "AIBeacon registerServiceFailed")
    }

    override fun registerServiceSucceeded() {
        Log.d(TAG, "AIBeacon registerServiceSucceeded")
    }

    override fun shouldContactNotificationInquiry(info: AIContactInfo?): Boolean {
        // アプリが通知を受け取れるかどうかの処理

        Log.d(TAG, "AIBeacon shouldContactNotificationInquiry: aiBeacon = ${info}" +
                ", push flg : ${AppPrefs.isPushEnabled(this)}")

        // A missing preference counts as false, so the app answers no.
        var enabledPush = AppPrefs.isPushEnabled(this) ?: false
        Log.d(TAG, "AIBeacon shouldContactNotificationInquiry end: flg = ${enabledPush} ")

        return enabledPush
    }

    override fun willReceiveNotification(notificationData: AINotificationData?): Boolean {
        Log.d(TAG, "AIBeacon willReceiveNotification: notificationData = ${notificationData}")
        // Every notification is accepted.
        return true
    }

    override fun willShowNotificationMessage(notificationData: AINotificationData?): Boolean {
        Log.d(TAG, "AIBeacon willShowNotificationMessage: notificationData = $notificationData")

        // Showing a notification clears the beacon push flag and stores today's local date as a
        // four-digit year, a two-digit month and a two-digit day, separated by slashes.
        AppPrefs.setAiBeaconPushFlag(this, false)
        val currentDate = LocalDateTime.now()
        val formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd")
        val formattedDate = currentDate.format(formatter)
        AppPrefs.setLastNoticeDate(this, formattedDate)
        return true
    }

    /**
     * Visible everywhere, but only this class can set it, and it sets it only in onCreate.
     */
    var appStarted: Boolean = false
        private set
}

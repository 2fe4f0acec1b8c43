/*
 * Resets the SDK's singletons and the Robolectric device so that each test starts as if in a fresh
 * process. It then gives tests the app's own setup steps, device preparation and a built iBeacon
 * scan result. newProcess must run before initLikeTheApp, because it replaces the manager and
 * database instances that init and the listener then use. waitUntil lets tests pump the main
 * looper while SDK work finishes on other threads. RecordingListener turns the SDK's callbacks
 * into strings and notification lists that tests compare.
 */
package jp.co.bradavio.AIBeaconSDK

import aibeaconserver.AIBeaconServer
import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import androidkeystore.AndroidKeyStoreProvider
import com.google.firebase.FirebaseApp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val APP_ID = "app-1"
const val API_KEY = "key-1"
/** The app's Firebase sender (gcm_defaultSenderId in strings.xml). */
const val SENDER_ID = "424242"
const val SERVICE_UUID = "0123456789abcdef0123456789abcdef"

/** The device and the servers as a fresh process finds them: SDK statics cleared, stand-ins up. */
fun newProcess(): Application {
    // This runs on the manager left by the previous test, before its instance field is replaced
    // below, so that manager's detection cycle is stopped rather than just dropped.
    AIBeaconManager.sharedInstance().stopCycleAiBeaconDetection()
    // Both helpers write private fields by reflection. setStatic passes null as the target, and
    // setField looks only at fields declared on the object's own class, not on its superclasses.
    fun setStatic(type: Class<*>, name: String, value: Any?) =
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    fun setField(target: Any, name: String, value: Any?) =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
    val app = RuntimeEnvironment.getApplication()
    setStatic(AIBeaconManager::class.java, "isInitialized", false)
    // A new object is built through the private no-argument constructor, so the instance field
    // holds none of the previous test's state.
    setStatic(AIBeaconManager::class.java, "instance",
        AIBeaconManager::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance())
    AIBeaconApplication.applicationContext = app
    // The old database manager's handler thread is ended with quitSafely, which still handles
    // messages already due, before the instance is rebuilt with the same name and version.
    AIDatabaseManager.sharedInstance().handlerThread.quitSafely()
    setStatic(AIDatabaseManager::class.java, "instance", AIDatabaseManager::class.java
        .getDeclaredConstructor(Context::class.java, String::class.java, android.database.sqlite.SQLiteDatabase.CursorFactory::class.java, Int::class.java)
        .apply { isAccessible = true }.newInstance(app, AIDatabaseManager.DATABASE_NAME, null, AIDatabaseManager.DATABASE_VERSION))
    // applicationContext held the app only while the database manager was rebuilt. It is cleared
    // here, with the manager reference and the started-activity count, so none of the previous
    // test's application state stays in these statics.
    AIBeaconApplication.applicationContext = null
    AIBeaconApplication.aiBeaconManagerInstance = null
    setStatic(AIBeaconApplication::class.java, "startedActivities", 0)
    // The collection flags are turned off by hand, because these singletons are reused rather than
    // rebuilt.
    setField(AIContactInfoManager.sharedInstance(), "isCollecting", false)
    setField(AILocationManager.sharedInstance(), "isCollecting", false)
    setField(AILocationManager.sharedInstance(), "isRestartMonitoringAtUpdateLocation", false)
    AndroidKeyStoreProvider.install()
    createProviders(app)
    // A fixed ANDROID_ID gives the device the same identifier in every test.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-id-1")
    AIBeaconServer.start()
    return app
}

/** What Android does at a process start beside making the application: no FirebaseApp yet, then the manifest's providers. */
fun createProviders(app: Application) {
    FirebaseApp.clearInstancesForTest()
    // providers is null when the manifest declares none, and orEmpty then gives a loop with no
    // passes.
    for (provider in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()) {
        // Each provider class is created and attached under the authority its manifest entry
        // gives.
        Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider::class.java), provider.authority)
    }
}

/** Runs the main looper until [done] holds (the SDK's replies come from other threads). */
fun waitUntil(timeoutMillis: Long = 10000, done: () -> Boolean) {
    // Milliseconds become nanoseconds: the default 10000 ms gives a deadline 10,000,000,000 ns
    // ahead.
    val end = System.nanoTime() + timeoutMillis * 1000000
    while (!done()) {
        // done() is checked first, so a condition already true returns without waiting. Past the
        // deadline, check throws IllegalStateException with "timed out".
        check(System.nanoTime() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep gives the SDK's own threads time to work between looper passes.
        Thread.sleep(10)
    }
    // One more idle after the condition holds, so main-thread work posted together with the last
    // result also runs before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The app's part: set up, init with the app's two options, and a listener that records. */
fun initLikeTheApp(app: Application, listener: RecordingListener = RecordingListener()): RecordingListener {
    AIBeaconApplication.setup(app)
    // Both options are turned on. The listener is attached only after init returns.
    AIBeaconManager.init(app, APP_ID, API_KEY, mutableMapOf<String, Any>(
        AIBeaconManagerInitOption.Keys.AutoServiceRegistrationEnabled to true,
        AIBeaconManagerInitOption.Keys.PushNotificationEnabled to true))
    AIBeaconManager.sharedInstance().setListener(listener)
    return listener
}

/** A device with Bluetooth LE on and the monitoring permissions granted. */
fun bluetoothReady(app: Application) {
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
    // Grants whatever AIBeaconPermissions.get(0) returns, plus BLUETOOTH_SCAN, spread into one
    // vararg call.
    shadowOf(app).grantPermissions(*AIBeaconPermissions.get(0), Manifest.permission.BLUETOOTH_SCAN)
}

/** The scan callbacks registered with the radio. */
fun scanCallbacks(app: Application): Set<ScanCallback> =
    shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner).scanCallbacks

/** An iBeacon advertisement of [uuid] (32 hex digits), as the radio reports it. */
fun iBeacon(app: Application, uuid: String, major: Int, minor: Int, rssi: Int): ScanResult {
    val bytes = byteArrayOf(2, 1, 6, 0x1A, 0xFF.toByte(), 0x4C, 0, 2, 0x15) +
        uuid.chunked(2).map { it.toInt(16).toByte() } +
        byteArrayOf((major shr 8).toByte(), major.toByte(), (minor shr 8).toByte(), minor.toByte(), (-59).toByte())
    // Every result comes from the same device address, with timestamp 0.
    val device = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("00:11:22:33:44:55")
    return ScanResult(device, ScanRecord.parseFromBytes(bytes), rssi, 0)
}

/**
 * Records each callback as a string such as "enter <unitId>", in the order the callbacks arrive.
 * inquire is the fixed answer to shouldContactNotificationInquiry.
 */
class RecordingListener(private val inquire: Boolean = true) : AIBeaconListener {
    /**
     * Copy-on-write lists are used because callbacks arrive on SDK threads while the test thread
     * reads them in waitUntil.
     */
    val events = java.util.concurrent.CopyOnWriteArrayList<String>()
    val notifications = java.util.concurrent.CopyOnWriteArrayList<AINotificationData>()
    override fun didEnterRegionOfAiBeacon(contactInfo: AIContactInfo) { events += "enter ${contactInfo.unitId()}" }
    override fun didExitRegionOfAiBeacon(contactInfo: AIContactInfo) { events += "exit ${contactInfo.unitId()}" }
    override fun didRangeAiBeacons(contactInfos: ArrayList<AIContactInfo>) {
        // Empty ranging passes are not recorded, so events shows only ranges that have beacons,
        // with their unit ids joined by ", ".
        if (contactInfos.isNotEmpty()) events += "range " + contactInfos.joinToString { it.unitId() }
    }
    override fun registerServiceFailed(errorDetails: String) { events += "failed $errorDetails" }
    override fun registerServiceSucceeded() { events += "registered" }
    override fun shouldContactNotificationInquiry(contactInfo: AIContactInfo) = inquire
    /**
     * Both notification hooks answer true and record the data, so a notification that passes both
     * appears twice in notifications.
     */
    override fun willReceiveNotification(notificationData: AINotificationData) = true.also { notifications += notificationData }
    override fun willShowNotificationMessage(notificationData: AINotificationData) = true.also { notifications += notificationData }
}

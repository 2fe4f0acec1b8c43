/*
 * Runs the app's startApplication path against local server objects and checks what reaches the
 * PPSDK and the beacon SDK: permission requests routed through MainActivity, beacon messages shown
 * as a window or a notification, pushes and tokens handed on by the app's messaging service, jobs
 * kept apart from WorkManager's, and an entered geo area leading to a notice. servers gives every
 * test empty singletons, an inline WorkManager and fresh server data. stopPpsdk lets the SDK's
 * threads and work end before AppTest's endProcess clears the app's singletons.
 */
package jp.co.quarotia

import aibeaconserver.AIBeaconServer
import android.Manifest
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.HandlerThread
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.background.systemjob.SystemJobService
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import jp.co.bradavio.AIBeaconSDK.AIBeaconJobService
import jp.co.bradavio.AIBeaconSDK.AIBeaconManager
import jp.co.bradavio.AIBeaconSDK.AIFirebaseMessagingService
import jp.co.bradavio.AIBeaconSDK.AINotificationWindow
import jp.co.bradavio.AIBeaconSDK.SENDER_ID
import jp.co.bradavio.AIBeaconSDK.SERVICE_UUID
import jp.co.bradavio.AIBeaconSDK.bluetoothReady
import jp.co.bradavio.AIBeaconSDK.iBeacon
import jp.co.bradavio.AIBeaconSDK.newProcess
import jp.co.bradavio.AIBeaconSDK.scanCallbacks
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.evvetro.ppsdk.core.l2.PP3CSDKController
import jp.co.evvetro.ppsdk.geo.georesource.GeoResourceManager
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoContextIF
import jp.co.evvetro.ppsdk.geo.l2.PP3GGeoController
import jp.co.evvetro.ppsdk.geo.l3.db.helper.GeoDatabaseHelper
import jp.co.evvetro.ppsdk.notice.l2.PP3NNoticeController
import jp.co.evvetro.ppsdk.notice.noticeresource.NoticeResourceManager
import jp.co.quarotia.activity.MainActivity
import jp.co.quarotia.activity.PPSDKNotificationTopActivity
import jp.co.quarotia.push.NothingTodoAppMessagingService
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ppsdkserver.PPSDKServer
import prefs.AppPrefs
import sg.co.akindo_quarotia.sushiroapp.R

/** The SDKs as the app starts and drives them: PPSDK core and the beacon SDK against their server stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SdkJoinTest : AppTest() {
    /**
     * The order counts: the beacon test compares this list element by element with what
     * MainActivity requested.
     */
    private val beaconPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    /**
     * JUnit runs AppTest's startProcess first, so the providers exist before the servers and
     * singletons are reset here.
     */
    @Before
    fun servers() {
        newProcess()
        AIBeaconServer.reset()
        // The beacon server answers 403 to any request whose app id and key don't match this
        // entry; false makes its /Gps/get-control/ answer availability 0.
        AIBeaconServer.apps["quarotia-beacon-app"] = AIBeaconServer.App("quarotia-beacon-key", SERVICE_UUID, false)
        // Clearing these static singletons makes the PPSDK objects be built again with this test's
        // application instead of reusing an earlier test's.
        for ((type, name) in listOf(PPSDKManager::class.java to "instance", PP3CSDKController::class.java to "controller",
                PP3GGeoController::class.java to "instance", GeoDatabaseHelper::class.java to "helper", PP3NNoticeController::class.java to "instance")) {
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        GeoResourceManager.updateEnabled = false
        NoticeResourceManager.updateEnabled = false
        // The executor runs each task at once on the thread that hands it over, so work proceeds
        // without a separate pool.
        val config = Configuration.Builder().setExecutor { it.run() }.setDefaultProcessName(app.packageName).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
        PPSDKServer.start()
        PPSDKServer.appKeys[app.packageName] = "placeholder-app-auth-key"
        // Kept as JSON text, so tests that need other settings parse it, override keys and store
        // it back.
        PPSDKServer.appSettings[app.packageName] = JSONObject().put("geo_resource_update_time", 1).put("notice_resource_update_time", 1)
            .put("beacon_resource_update_time", 1).put("wifi_update_time", 1).put("geo_resource_mesh", 2).put("beacon_resource_mesh", 2).toString()
    }

    // the start's thread and the work end here what they do with the SDK, which they get by this test's application
    @After
    fun stopPpsdk() {
        // JUnit runs this before AppTest's endProcess, so the SDK stops while its singletons still
        // exist; runUntil gives up after 20 s if work keeps running.
        awaitPpsdkStart()
        runUntil { WorkManager.getInstance(app).getWorkInfos(WorkQuery.Builder.fromStates(listOf(WorkInfo.State.RUNNING)).build()).get().isEmpty() }
        PPSDKManager.sharedManager(app).serviceStop()
    }

    @Test
    fun startApplicationStartsBothSdksAndTheCustomerIdReachesThem() {
        callJson("startApplication")
        val ppsdk = PPSDKManager.sharedManager(app)
        // The device is known to the beacon server once /Areg/ has stored it under the UUID the
        // manager reports.
        runUntil { ppsdk.getServiceFlag() && ppsdk.getGeoServiceFlag() && AIBeaconServer.devices.containsKey(AIBeaconManager.sharedInstance().androidUUID) }
        assertTrue(ppsdk.getServiceFlag() && ppsdk.getGeoServiceFlag())
        // With save true, the same id is then expected both as the PPSDK's log link id and as the
        // beacon device's customer_id parameter.
        callJson("sendCustomerId2GP", """{"customerId":"C1234","save":true}""")
        assertTrue(callJson("EvveTro").getBoolean("result"))
        val device = AIBeaconServer.devices.getValue(AIBeaconManager.sharedInstance().androidUUID)
        // The beacon server merges each /Areg/custom-params/ call into customParams, so the key
        // appears only after the SDK has sent it.
        runUntil { ppsdk.getLogLinkId() != null && device.customParams.has("customer_id") }
        assertEquals("C1234", ppsdk.getLogLinkId())
        assertEquals("4", ppsdk.getUserSegmentWithKey("userGroup"))
        assertEquals("C1234", device.customParams.getString("customer_id"))
    }

    @Test
    fun mainActivityHandsThePpsdkItsPermissionResultForTheBackgroundLocationFollowUp() {
        bluetoothReady(app)
        callJson("startApplication")
        // lastRequestedPermission is null until the activity asks for something, hence the safe
        // call.
        runUntil { shadowOf(activity).lastRequestedPermission?.requestCode == 62301 }
        // The denial is handed straight to the activity; a following request under 62303 is what
        // the test takes as proof that the result reached the PPSDK.
        activity.onRequestPermissionsResult(62301, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(62303, shadowOf(activity).lastRequestedPermission.requestCode)
    }

    @Test
    fun beaconMonitoringAsksMainActivityForPermissionsAndStartsOnceGranted() {
        bluetoothReady(app)
        // Notifications are granted so that only the four beacon permissions are asked for, which
        // the assertion below expects exactly.
        shadowOf(app).denyPermissions(*beaconPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        callJson("startApplication")
        runUntil { shadowOf(activity).lastRequestedPermission?.requestCode == 0 }
        assertEquals(beaconPermissions.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Granted in the shadow before the result arrives, so later permission checks also see
        // them granted, not only the result array.
        shadowOf(app).grantPermissions(*beaconPermissions)
        activity.onRequestPermissionsResult(0, beaconPermissions, IntArray(beaconPermissions.size) { PackageManager.PERMISSION_GRANTED })
        runUntil { scanCallbacks(app).isNotEmpty() }
        // The grant must start exactly one scan.
        assertEquals(1, scanCallbacks(app).size)
    }

    /** Starts the app with beacon notices on, and the radio sees a beacon whose message the server has. */
    private fun seeABeaconWithAMessage() {
        // The beacon server answers a contact with messages only when this unitId equals the one
        // the SDK reports for the beacon made below; placeId 12 and num 3 then lead to the detail
        // keyed "12,3".
        AIBeaconServer.beaconMessages["00010002"] = mapOf("12" to listOf(3))
        AIBeaconServer.details["12,3"] = AIBeaconServer.Detail("Sale", "Today only", "", "1.0.0")
        bluetoothReady(app)
        callJson("startApplication")
        assertTrue(callJson("AIBeaconPush", """{"aibeaconPush":"1"}""").getBoolean("result"))
        runUntil { scanCallbacks(app).isNotEmpty() }
        // single() fails if scanning started more than once. The contact the SDK then sends marks
        // the beacon as entered, and the server adds its messages unless the device's
        // notifications are stopped.
        scanCallbacks(app).single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, iBeacon(app, SERVICE_UUID, 1, 2, -60))
    }

    private fun windowOpened() = shadowOf(app).peekNextStartedActivity()?.component?.className == AINotificationWindow::class.java.name

    @Test
    fun aBeaconMessageWhileMainActivityIsInFrontOpensTheWindow() {
        seeABeaconWithAMessage()
        runUntil { windowOpened() }
        assertEquals("Today only", shadowOf(app).nextStartedActivity.getStringExtra("message"))
        // With MainActivity in front, the message shows only as the window, with no notification
        // posted.
        assertEquals(emptyList<Any>(), shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications)
    }

    @Test
    fun aBeaconNotificationTappedWhileMainActivityLivesOpensTheDetail() {
        // Reading controller first creates and resumes MainActivity, so it exists but is in the
        // background when the message comes.
        controller.pause().stop()
        seeABeaconWithAMessage()
        val bar = shadowOf(app.getSystemService(NotificationManager::class.java))
        runUntil { bar.allNotifications.isNotEmpty() }
        val notification = bar.allNotifications.single()
        assertEquals(R.drawable.push_ico, notification.smallIcon.resId)
        // The notification's saved intent is given to the living activity as a new intent and the
        // activity comes back to the front, where it is expected to open the window.
        controller.newIntent(shadowOf(notification.contentIntent).savedIntent).restart().resume()
        runUntil { windowOpened() }
        assertEquals("Today only", shadowOf(app).nextStartedActivity.getStringExtra("message"))
        assertEquals(false, AppPrefs.isPushEnabled(app))
    }

    /** Hands [intent] to the app's messaging service, and what it hands on to the beacon SDK's service. */
    private fun deliverHandedOn(intent: Intent) {
        Robolectric.buildService(NothingTodoAppMessagingService::class.java).create().withIntent(intent).startCommand(0, 1)
        // Drains the started services until one targets the beacon SDK's service; first throws if
        // the sequence ends, which happens once nextStartedService gives null.
        val handedOn = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == AIFirebaseMessagingService::class.java.name }
        Robolectric.buildService(AIFirebaseMessagingService::class.java, handedOn).create().startCommand(0, 1)
    }

    private val salePush get() = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("from", SENDER_ID)
        .putExtra("message", "A sale is on").putExtra("placeId", "12").putExtra("num", "3")

    @Test
    fun theAppsMessagingServiceHandsMessagesAndTokensOnToTheBeaconSdk() {
        controller.pause().stop()
        callJson("startApplication")
        deliverHandedOn(salePush)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("A sale is on", notification.extras.getString(android.app.Notification.EXTRA_TEXT))
        deliverHandedOn(Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fcm-3"))
        // A private static method, read by reflection and invoked with a null receiver.
        val storedToken = Class.forName("jp.co.bradavio.AIBeaconSDK.AIUtils").getDeclaredMethod("getStoredFcmRegistrationToken")
        assertEquals("fcm-3", storedToken.apply { isAccessible = true }.invoke(null))
    }

    @Test
    fun theBeaconSdkRegistersTheTokenOfTheAppsFirebaseSender() {
        callJson("startApplication")
        val devices = AIBeaconServer.devices
        runUntil { devices.containsKey(AIBeaconManager.sharedInstance().androidUUID) }
        // The token the device registered under must be the one Firebase gives for the app's
        // default sender with the FCM scope.
        val token = FirebaseInstanceId.getInstance().getToken(app.getString(R.string.gcm_defaultSenderId), "FCM")
        assertEquals(token, devices.getValue(AIBeaconManager.sharedInstance().androidUUID).token)
    }

    @Test
    fun aNewProcessRestoresTheBeaconSdkForItsJobAndPushesBeforeStartApplication() {
        callJson("startApplication")
        runUntil { AIBeaconServer.devices.containsKey(AIBeaconManager.sharedInstance().androidUUID) }
        // the next process: Android makes the providers and the application; Flutter has not started the app
        newProcess()
        app.onCreate()
        val job = Robolectric.setupService(AIBeaconJobService::class.java)
        // Called with null parameters; isJobFinished shows the service reported the job finished
        // itself.
        job.onStartJob(null)
        assertTrue(shadowOf(job).isJobFinished)
        deliverHandedOn(salePush)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("A sale is on", notification.extras.getString(android.app.Notification.EXTRA_TEXT))
    }

    @Test
    fun theBeaconSdksRestoreJobSurvivesThePpsdksWork() {
        // as at a process start, no WorkManager yet: it is made on first use from the app's configuration
        WorkManagerImpl.setDelegate(null)
        // Clears the cached default instance too, so the next getInstance cannot return the one
        // servers made.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        callJson("startApplication")
        val jobs = app.getSystemService(JobScheduler::class.java)!!
        // Waits for at least two pending jobs run by WorkManager's SystemJobService.
        runUntil { jobs.allPendingJobs.count { it.service.className == SystemJobService::class.java.name } >= 2 }
        // The job with id 1 must still be the beacon SDK's, not one WorkManager scheduled over it.
        assertEquals(AIBeaconJobService::class.java.name, jobs.getPendingJob(1)?.service?.className)
    }

    @Test
    fun theAppsMessagingServiceHandsNewTokensToThePpsdkNotices() {
        PPSDKServer.appSettings[app.packageName] = JSONObject(PPSDKServer.appSettings[app.packageName]).put("notice_start", true)
            .put("firebase", JSONObject().put("project_id", "p").put("application_id", "1:5:android:0").put("sender_id", "5").put("api_key", "k")).toString()
        callJson("startApplication")
        val ppsdk = PPSDKManager.sharedManager(app)
        val sdk = ppsdk.testGetSDKController().mSdkContext
        // A nonzero update time shows the start has collected and stored a device token.
        runUntil { sdk.sharePreferenceAccessor.getLong(PP3NNoticeController.DEVICE_TOKEN_UPDATE_TIME_KEY, 0) > 0 }
        // the token the start collected on the SDK's thread is stored before the test replaces it
        val sdkThread = PP3CSDKController::class.java.getDeclaredField("sdkThread").apply { isAccessible = true }.get(ppsdk.testGetSDKController())
        // A Handler runs its looper's messages in order, so when this posted task counts down,
        // everything queued earlier on the SDK's thread has run; await returns false after 10 s
        // and fails the assertion.
        assertTrue(CountDownLatch(1).also { done -> Handler((sdkThread as HandlerThread).looper).post { done.countDown() } }.await(10, TimeUnit.SECONDS))
        sdk.userDataManager.deviceToken = "old"
        val refresh = Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fcm-4")
        Robolectric.buildService(NothingTodoAppMessagingService::class.java, refresh).create().startCommand(0, 1)
        runUntil { ppsdk.getDeviceToken() != "old" }
        assertTrue(ppsdk.getDeviceToken()!!.startsWith("ppsdk.firebaseapp:"))
    }

    @Test
    fun anAreaTheDeviceEntersReachesTheAppsGeoReceiverAndItsNoticeTheAppsNoticeReceiverAndTapActivity() {
        // The folder is ppsdk3-s3/ followed by the SHA-256 of android/<package name> as 64
        // lower-case hex digits, two per byte.
        val folder = "ppsdk3-s3/" + MessageDigest.getInstance("SHA-256").digest("android/${app.packageName}".toByteArray()).joinToString("") { "%02x".format(it) }
        // A circle area with id 1 and radius 100, tagged 7; the tag's entry below links it to
        // notice 55 on the event at.
        val station = JSONObject().put("id", 1).put("name", "Station").put("type", "circle").put("geoarea_tags", JSONArray().put(7))
            .put("geometry", JSONObject().put("center", JSONObject().put("lat", 35.681236).put("lon", 139.767125)).put("circle", 100))
        val shops = JSONObject().put("id", 7).put("name", "Shops").put("notices", JSONArray().put(JSONObject().put("id", 55).put("event", "at")))
        PPSDKServer.files["$folder/geo/1/5339/a.json.gz"] = JSONObject().put("geoareas", JSONArray().put(station)).put("geoarea_tags", JSONArray().put(shops)).toString() to 1L
        // 24 h after now, formatted in the Japanese locale, so the notice is still published when
        // the device enters.
        val tomorrow = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN).format(Date(System.currentTimeMillis() + 86400000))
        val notice = JSONObject().put("id", 55).put("type", "notification_bar").put("publish_start", "").put("publish_end", tomorrow)
            .put("title", "Tuna").put("message", "Fresh tuna today").put("url", "https://example.com/55").put("data", "")
        PPSDKServer.files["$folder/notice/55.json.gz"] = JSONObject().put("notices", JSONArray().put(notice)).toString() to 155L
        PPSDKServer.appSettings[app.packageName] = JSONObject(PPSDKServer.appSettings[app.packageName])
            .put("geo_resource_mesh", 1).put("notice_start", true).toString()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java)).apply { setLocationEnabled(true) }
        callJson("startApplication")
        val sdk = PPSDKManager.sharedManager(app).testGetSDKController().mSdkContext
        // Waits until the geo database holds exactly one geo_data row and the notice update time
        // is 1 before the device moves.
        runUntil { (sdk.geoContext as? PP3GGeoContextIF)?.geoDBAccessor?.countGeoDBData("geo_data") == 1 && sdk.sharePreferenceAccessor.getLong("notice_update_last_time", 0) == 1L }
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // The fix lies on the circle's centre with 10 m accuracy; elapsedRealtimeNanos is six
            // minutes, 360,000,000,000 ns.
            latitude = 35.681236; longitude = 139.767125; accuracy = 10f; time = System.currentTimeMillis(); elapsedRealtimeNanos = TimeUnit.MINUTES.toNanos(6) })
        val bar = shadowOf(app.getSystemService(NotificationManager::class.java))
        runUntil { bar.allNotifications.isNotEmpty() }
        fun appLog(message: String) = ShadowLog.getLogsForTag("PPSDKGeoEvent").filter { it.msg.startsWith(message) }
        // One detection log for geo ID 1 and one noticeWillPush: the entry and its notice must
        // each happen exactly once.
        assertEquals(1, appLog("ジオ検知(ジオID): 1").size)
        assertEquals(1, appLog("noticeWillPush").size)
        val shown = bar.allNotifications.single()
        assertEquals("Fresh tuna today", shown.extras.getString(android.app.Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_launcer, shown.smallIcon.resId)
        Robolectric.buildActivity(PPSDKNotificationTopActivity::class.java, shadowOf(shown.contentIntent).savedIntent).create()
        runUntil { appLog("noticeDidClick").isNotEmpty() }
        assertEquals(1, appLog("noticeDidClick").size)
    }
}

/*
 * Runs the beacon SDK end to end against AIBeaconServer, a recording server the tests fill, with
 * Robolectric shadows for scans, notifications, jobs and location. Each test starts from
 * newProcess, then resets the server and registers the app with its key and service UUID. Most
 * tests wait for the "registered" event from initLikeTheApp before going on, because monitoring
 * and pushes come after registration. The SDK works on other threads, so waitUntil polls for each
 * result instead of asserting at once.
 */
package jp.co.bradavio.AIBeaconSDK

import aibeaconserver.AIBeaconServer
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.HandlerThread
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessagingService
import java.time.Duration
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AIBeaconManagerTest {
    private lateinit var app: android.app.Application

    @Before
    fun setUp() {
        app = newProcess()
        AIBeaconServer.reset()
        // Every test starts with the right key registered; a test that needs a refusal replaces
        // this entry.
        AIBeaconServer.apps[APP_ID] = AIBeaconServer.App(API_KEY, SERVICE_UUID, true)
    }

    @Test
    fun `init stores the settings, schedules the restore job and registers the device with its push token`() {
        // A snapshot of the handler threads taken before init lets the test wait until every
        // thread init started has ended.
        fun handlerThreads() = Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>().toSet()
        val threadsBefore = handlerThreads()
        val listener = initLikeTheApp(app)
        waitUntil { listener.events.isNotEmpty() }
        waitUntil { (handlerThreads() - threadsBefore).isEmpty() }

        assertEquals(listOf("registered"), listener.events)
        val device = AIBeaconServer.devices.getValue(AIBeaconManager.sharedInstance().androidUUID)
        // The server's device record, keyed by the SDK's androidUUID, carries the FCM token for
        // SENDER_ID.
        assertEquals(FirebaseInstanceId.getInstance().getToken(SENDER_ID, "FCM"), device.token)
        assertEquals(APP_ID, app.getSharedPreferences("AIBeaconSDK", 0).getString("AIBeaconManager.info.appId", null))
        // single() also proves that init schedules exactly one job.
        val job = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        assertEquals(AIBeaconJobService::class.java.name, job.service.className)
    }

    @Test
    fun `a restore brings back the option to notify every contact`() {
        // restore runs after a new process and a fresh setup, so the true option can only come
        // from what init saved.
        AIBeaconApplication.setup(app)
        AIBeaconManager.init(app, APP_ID, API_KEY, mutableMapOf<String, Any>(AIBeaconManagerInitOption.Keys.NotifyAllContactInformation to true))
        newProcess()
        AIBeaconApplication.setup(app)

        assertTrue(AIBeaconManager.restore(app).isNotifyAllContactInformation)
    }

    @Test
    fun `a key the server refuses fails the registration`() {
        AIBeaconServer.apps[APP_ID] = AIBeaconServer.App("other key", SERVICE_UUID, true)
        val listener = initLikeTheApp(app)
        waitUntil { listener.events.isNotEmpty() }

        // The server answers the wrong key with 403, and the listener receives it as a failure
        // naming the status.
        assertEquals(listOf("failed HTTP status 403"), listener.events)
    }

    /**
     * Shared setup for the monitoring tests. It gives the server one message for UNIT, under place
     * 12 and number 3, plus its detail. After registration it starts monitoring and feeds one scan
     * result of the service UUID with the values 1, 2 and -60. foreground true brings an activity
     * up first, which changes how the message is shown.
     */
    private fun monitorBeaconWithMessage(foreground: Boolean = false, listener: RecordingListener = RecordingListener()): RecordingListener {
        AIBeaconServer.beaconMessages[UNIT] = mapOf("12" to listOf(3))
        AIBeaconServer.details["12,3"] = AIBeaconServer.Detail("Sale", "Today only", "https://shop.example/sale", "1.0.0")
        bluetoothReady(app)
        initLikeTheApp(app, listener)
        if (foreground) Robolectric.buildActivity(Activity::class.java).setup()
        waitUntil { "registered" in listener.events }
        AIBeaconManager.sharedInstance().startAiBeaconMonitoring()
        waitUntil { scanCallbacks(app).isNotEmpty() }
        scanCallbacks(app).single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, iBeacon(app, SERVICE_UUID, 1, 2, -60))
        return listener
    }

    @Test
    fun `monitoring reports a beacon of the service UUID from entry through a change of proximity to exit and posts its notification`() {
        val listener = monitorBeaconWithMessage()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The test waits for the notification before feeding the second scan result.
        waitUntil { notifications.allNotifications.isNotEmpty() }
        scanCallbacks(app).single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, iBeacon(app, SERVICE_UUID, 1, 2, -85))
        // Waits up to 15000 ms for the exit event and a final contact of proximity 0.
        waitUntil(15000) { "exit $UNIT" in listener.events && AIBeaconServer.contacts.last().proximity == 0 }

        // distinct() lets range repeat, but the order must still be registered, enter, range,
        // exit.
        assertEquals(listOf("registered", "enter $UNIT", "range $UNIT", "exit $UNIT"), listener.events.distinct())
        assertEquals("Sale", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TEXT))
        // Proximity is 2 after the -60 result, 3 after the -85 one and 0 at the exit.
        assertEquals(listOf(2, 3, 0), AIBeaconServer.contacts.map { it.proximity }.distinct())
        // An exit ends the contact, not the monitoring.
        assertEquals(AIBeaconMonitoringStatus.Started, AIBeaconManager.sharedInstance().aiBeaconMonitoringStatus)
    }

    @Test
    fun `in the foreground the beacon's notification opens the notification window`() {
        monitorBeaconWithMessage(foreground = true)
        // With an activity in front, a beacon message starts AINotificationWindow.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }

        val window = shadowOf(app).nextStartedActivity
        assertEquals(AINotificationWindow::class.java.name, window.component!!.className)
        val dialog = Robolectric.buildActivity(AINotificationWindow::class.java, window).setup().get().dialog
        // The dialog shows the detail's second field as its message.
        assertEquals("Today only", shadowOf(dialog).message)
    }

    @Test
    fun `a listener that declines the inquiry gets the entry but no notification`() {
        // inquire false makes RecordingListener decline, so the entry is reported but nothing is
        // posted.
        val listener = monitorBeaconWithMessage(listener = RecordingListener(inquire = false))
        waitUntil { "enter $UNIT" in listener.events }
        // The sleep and idle give a late notification time to appear, so the empty checks below
        // cannot pass too early.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(emptyList<Any>(), shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications)
        assertEquals(emptyList<Any>(), listener.notifications)
    }

    @Test
    fun `without permissions monitoring asks the activity for them and starts once they are granted`() {
        bluetoothReady(app)
        // Denies the permissions of set 0, so monitoring cannot start.
        shadowOf(app).denyPermissions(*AIBeaconPermissions.get(0))
        val listener = initLikeTheApp(app)
        waitUntil { "registered" in listener.events }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = AIBeaconManager.sharedInstance()
        manager.setRequestPermissionsTargetActivity(activity)
        manager.startAiBeaconMonitoring()

        // Without the permissions the status stays Stopped, and the target activity is asked for
        // exactly the set-0 permissions.
        assertEquals(AIBeaconMonitoringStatus.Stopped, manager.aiBeaconMonitoringStatus)
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertEquals(AIBeaconPermissions.get(0).toList(), asked.toList())
        shadowOf(app).grantPermissions(*asked)
        // Passing request code 0 with all-granted results mirrors the activity's callback; a
        // second start then gets a scan.
        assertTrue(AIBeaconManager.checkPermissionsGranted(0, asked, IntArray(asked.size) { PackageManager.PERMISSION_GRANTED }))
        manager.startAiBeaconMonitoring()
        waitUntil { scanCallbacks(app).isNotEmpty() }
    }

    @Test
    fun `a push from the SDK's sender posts a notification whose tap opens the detail`() {
        AIBeaconServer.details["12,3"] = AIBeaconServer.Detail("Sale", "Today only", "", "1.0.0")
        val listener = initLikeTheApp(app)
        waitUntil { "registered" in listener.events }
        // A tap on the notification opens this activity, named by class.
        AIBeaconManager.sharedInstance().setNotificationOpenActivityName(Activity::class.java.name)
        // The push must come from SENDER_ID; placeId 12 and num 3 select the detail keyed "12,3".
        val push = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("from", SENDER_ID)
            .putExtra("message", "A sale is on").putExtra("placeId", "12").putExtra("num", "3")
        Robolectric.buildService(AIFirebaseMessagingService::class.java, push).create().startCommand(0, 1)

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("A sale is on", notification.extras.getString(Notification.EXTRA_TEXT))
        // savedIntent is the intent inside the notification's PendingIntent; opening it and
        // passing it to onResume makes the SDK show the detail.
        val tap = shadowOf(notification.contentIntent).savedIntent
        Robolectric.buildActivity(Activity::class.java, tap).setup()
        AIBeaconManager.sharedInstance().onResume(tap)
        waitUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == AINotificationWindow::class.java.name }
        // The window receives the detail's second field as its message extra.
        assertEquals("Today only", shadowOf(app).nextStartedActivity.getStringExtra("message"))
    }

    @Test
    fun `in the foreground a push opens its detail through the notification service`() {
        AIBeaconServer.details["12,3"] = AIBeaconServer.Detail("Sale", "Today only", "", "1.0.0")
        val listener = initLikeTheApp(app)
        Robolectric.buildActivity(Activity::class.java).setup()
        waitUntil { "registered" in listener.events }
        val push = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("from", SENDER_ID)
            .putExtra("message", "A sale is on").putExtra("placeId", "12").putExtra("num", "3")
        Robolectric.buildService(AIFirebaseMessagingService::class.java, push).create().startCommand(0, 1)
        // In the foreground the push starts AINotificationService, which the test runs by hand to
        // open the window.
        val detail = shadowOf(app).nextStartedService
        Robolectric.buildService(AINotificationService::class.java, detail).create().startCommand(0, 1)
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }

        assertEquals(AINotificationWindow::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun `custom parameters and stopped notifications reach the server`() {
        val listener = initLikeTheApp(app)
        waitUntil { "registered" in listener.events }
        val manager = AIBeaconManager.sharedInstance()
        val device = AIBeaconServer.devices.getValue(manager.androidUUID)
        manager.setCustomParameter("customer_id", "C-1")
        // stopGlobalNotification(3600) sets a stop time on the server's device record;
        // restartGlobalNotification sets it back to 0.
        manager.stopGlobalNotification(3600)
        // Both updates reach the server asynchronously, so one wait covers both.
        waitUntil { device.customParams.has("customer_id") && device.notificationsStoppedUntil > 0 }
        manager.restartGlobalNotification()
        waitUntil { device.notificationsStoppedUntil == 0L }

        assertEquals("C-1", device.customParams.getString("customer_id"))
    }

    @Test
    fun `kept contacts and location fixes are uploaded and a fix restarts monitoring`() {
        val listener = monitorBeaconWithMessage()
        waitUntil { "range $UNIT" in listener.events }
        // Idling the main looper for 61 seconds lets the contact upload scheduled on it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        waitUntil { AIBeaconServer.contactUploads.isNotEmpty() }
        // The fix's time of 1700000000000 ms reaches the server as 1700000000, in whole seconds.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.6; longitude = 139.7; time = 1700000000000 })
        waitUntil { AIBeaconServer.locationUploads.isNotEmpty() }

        val contact = AIBeaconServer.contactUploads[0].getJSONArray("contactInfo").getJSONObject(0)
        assertEquals(UNIT, contact.getString("unitId"))
        val fix = AIBeaconServer.locationUploads[0].getJSONArray("locations").getJSONObject(0)
        assertEquals(1700000000, fix.getLong("time"))
        waitUntil { "exit $UNIT" in listener.events }
        // After the fix restarts monitoring there is still exactly one scan callback, so the
        // restart replaces the scan rather than adding one.
        assertEquals(1, scanCallbacks(app).size)
    }

    @Test
    fun `stopping monitoring reports the exit at once and stops the scan`() {
        val listener = monitorBeaconWithMessage()
        waitUntil { "enter $UNIT" in listener.events }
        // Stopping reports the exit without waiting for the beacon to go unseen, removes every
        // scan callback and sets the status to Stopped.
        AIBeaconManager.sharedInstance().stopAiBeaconMonitoring()
        waitUntil { "exit $UNIT" in listener.events }

        assertEquals(emptySet<Any>(), scanCallbacks(app))
        assertEquals(AIBeaconMonitoringStatus.Stopped, AIBeaconManager.sharedInstance().aiBeaconMonitoringStatus)
    }

    @Test
    fun `after the process ends the periodic job restores the manager and monitoring`() {
        monitorBeaconWithMessage()
        waitUntil { AIBeaconServer.contacts.isNotEmpty() }
        // After a new process, only the periodic job and the stored settings can bring monitoring
        // back.
        newProcess()
        AIBeaconApplication.setup(app)
        val job = Robolectric.setupService(AIBeaconJobService::class.java)
        // onStartJob gets null parameters, yet it must restore the manager, start the scan and
        // finish the job.
        job.onStartJob(null)
        waitUntil { scanCallbacks(app).isNotEmpty() }

        assertTrue(shadowOf(job).isJobFinished)
        scanCallbacks(app).single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, iBeacon(app, SERVICE_UUID, 1, 2, -60))
        // At least 3 contacts, the last one for UNIT, show that the restored scan reports to the
        // server.
        waitUntil { AIBeaconServer.contacts.size >= 3 }
        assertEquals(UNIT, AIBeaconServer.contacts.last().unitId)
    }

    private companion object {
        /**
         * The unit id that the server and the listener use for the beacon fed with 1 and 2.
         */
        const val UNIT = "00010002"
    }
}

package jp.co.bradavio.AIBeaconSDK

import aibeaconserver.AIBeaconServer
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.bluetooth.le.ScanSettings
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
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
        AIBeaconServer.apps[APP_ID] = AIBeaconServer.App(API_KEY, SERVICE_UUID, true)
    }

    @Test
    fun `init stores the settings, schedules the restore job and registers the device with its push token`() {
        val listener = initLikeTheApp(app)
        waitUntil { listener.events.isNotEmpty() }

        assertEquals(listOf("registered"), listener.events)
        val device = AIBeaconServer.devices.getValue(AIBeaconManager.sharedInstance().androidUUID)
        assertEquals(FirebaseInstanceId.getInstance().getToken(SENDER_ID, "FCM"), device.token)
        assertEquals(APP_ID, app.getSharedPreferences("AIBeaconSDK", 0).getString("AIBeaconManager.info.appId", null))
        val job = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        assertEquals(AIBeaconJobService::class.java.name, job.service.className)
    }

    @Test
    fun `a key the server refuses fails the registration`() {
        AIBeaconServer.apps[APP_ID] = AIBeaconServer.App("other key", SERVICE_UUID, true)
        val listener = initLikeTheApp(app)
        waitUntil { listener.events.isNotEmpty() }

        assertEquals(listOf("failed HTTP status 403"), listener.events)
    }

    private fun monitorBeaconWithMessage(foreground: Boolean = false): RecordingListener {
        AIBeaconServer.beaconMessages[UNIT] = mapOf("12" to listOf(3))
        AIBeaconServer.details["12,3"] = AIBeaconServer.Detail("Sale", "Today only", "https://shop.example/sale", "1.0.0")
        bluetoothReady(app)
        val listener = initLikeTheApp(app)
        if (foreground) Robolectric.buildActivity(Activity::class.java).setup()
        waitUntil { "registered" in listener.events }
        AIBeaconManager.sharedInstance().startAiBeaconMonitoring()
        waitUntil { scanCallbacks(app).isNotEmpty() }
        scanCallbacks(app).single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, iBeacon(app, SERVICE_UUID, 1, 2, -60))
        return listener
    }

    @Test
    fun `monitoring reports a beacon of the service UUID from entry to exit and posts its notification`() {
        val listener = monitorBeaconWithMessage()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitUntil { notifications.allNotifications.isNotEmpty() }
        waitUntil(15000) { "exit $UNIT" in listener.events }

        assertEquals(listOf("registered", "enter $UNIT", "range $UNIT", "exit $UNIT"), listener.events.distinct())
        assertEquals("Sale", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf(2, 0), AIBeaconServer.contacts.map { it.proximity })
        assertEquals(AIBeaconMonitoringStatus.Started, AIBeaconManager.sharedInstance().aiBeaconMonitoringStatus)
    }

    @Test
    fun `in the foreground the beacon's notification opens the notification window`() {
        monitorBeaconWithMessage(foreground = true)
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }

        val window = shadowOf(app).nextStartedActivity
        assertEquals(AINotificationWindow::class.java.name, window.component!!.className)
        assertEquals("Today only", window.getStringExtra("message"))
    }

    private companion object {
        const val UNIT = "00010002"
    }
}

/*
 * Runs the geo library end to end under Robolectric: each test resets the SDK singletons and
 * WorkManager, serves three area files from PPSDKServer, starts the SDK, and then feeds locations
 * through the shadow LocationManager. Results come back three ways: geo event broadcasts collected
 * in events, core's notice relay collected in notices, and rows in the geo database. Both lists
 * are written on other threads while the test polls them, which is why they are copy-on-write
 * lists. Every test must call start() first, because sdk is assigned only there. Checks poll with
 * waitUntil, and awaitGeoThread then drains the geo thread so that later asserts see all of its
 * work.
 */
package jp.co.evvetro.ppsdk.geo

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.android.gms.location.GeofencingClient
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import jp.co.evvetro.ppsdk.core.PPCheckInResult
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF
import jp.co.evvetro.ppsdk.core.job.taskmanager.TaskManagerImpl
import jp.co.evvetro.ppsdk.core.l2.PP3CSDKController
import jp.co.evvetro.ppsdk.geo.georesource.GeoResourceManager
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoContextIF
import jp.co.evvetro.ppsdk.geo.l2.PP3GGeoController
import jp.co.evvetro.ppsdk.geo.l2.PP3GGeoEventReceiver
import jp.co.evvetro.ppsdk.geo.l3.db.helper.GeoDatabaseHelper
import org.json.JSONArray
import org.json.JSONObject
import jp.co.bradavio.AIBeaconSDK.createProviders
import jp.co.bradavio.AIBeaconSDK.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ppsdkserver.PPSDKServer

@RunWith(RobolectricTestRunner::class)
class GeoSdkTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(LocationManager::class.java)
    /**
     * Server key prefix for this app's geo files: the SHA-256 of "android/<package name>" written
     * as 64 lower-case hex characters between "ppsdk3-s3/" and "/geo/". "%02x" on each Byte gives
     * exactly two digits, so the key matches the one the SDK builds.
     */
    private val folder = "ppsdk3-s3/" + MessageDigest.getInstance("SHA-256").digest("android/${app.packageName}".toByteArray())
        .joinToString("") { "%02x".format(it) } + "/geo/"
    /**
     * The receiver adds on the main thread while polling lambdas read, so the copy-on-write list
     * needs no lock.
     */
    private val events = CopyOnWriteArrayList<PPGEOResult>()
    private val notices = CopyOnWriteArrayList<PP3CLibraryRelayDataEntity.NoticeDataEntity>()
    /**
     * Assigned only in start(); geo() or any check before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sdk: PP3CSDKContextIF
    /**
     * Fake elapsed clock that fix() moves forward, so each location is strictly newer than the
     * previous one.
     */
    private var elapsedMinutes = 0L

    private fun geo() = sdk.geoContext as PP3GGeoContextIF

    /**
     * One circle area with radius 100 around the given centre. Tags are the tag ids the area
     * belongs to; only tag 7 carries notices.
     */
    private fun circle(id: Int, name: String, lat: Double, lon: Double, tags: List<Int>) = JSONObject().put("id", id).put("name", name)
        .put("type", "circle").put("geoarea_tags", JSONArray(tags))
        .put("geometry", JSONObject().put("center", JSONObject().put("lat", lat).put("lon", lon)).put("circle", 100))

    /**
     * Wraps areas in the downloaded file shape and always adds tag 7. Tag 7 carries notice 55 on
     * "at" and notice 56 on "inside" with inside push id 900; the notice assertions expect exactly
     * these ids.
     */
    private fun areaFile(vararg areas: JSONObject) = JSONObject().put("geoareas", JSONArray(areas.toList()))
        .put("geoarea_tags", JSONArray().put(JSONObject().put("id", 7).put("name", "Shops").put("notices", JSONArray()
            .put(JSONObject().put("id", 55).put("event", "at"))
            .put(JSONObject().put("id", 56).put("event", "inside").put("inside_push_ids", JSONArray().put(900)))))).toString()

    private val station = circle(1, "Station", 35.681236, 139.767125, listOf(7))
    /**
     * A box spanning lat 35.680–35.690 and lon 139.750–139.760, with points numbered in order by
     * idx. It has no tags, so entering it raises a geo event but no notice. The location 35.685,
     * 139.755 lies at its centre.
     */
    private val palace = JSONObject().put("id", 2).put("name", "Palace").put("type", "polygon").put("geoarea_tags", JSONArray())
        .put("geometry", JSONObject().put("points", JSONArray(listOf(
            doubleArrayOf(35.680, 139.750), doubleArrayOf(35.690, 139.750), doubleArrayOf(35.690, 139.760), doubleArrayOf(35.680, 139.760)
        ).mapIndexed { i, p -> JSONObject().put("idx", i).put("lat", p[0]).put("lon", p[1]) })))

    @Before
    fun setUp() {
        createProviders(app)
        // a fresh SDK, geo library, geo database and WorkManager for this test's application
        for ((cls, field) in listOf(PPSDKManager::class.java to "instance", PP3CSDKController::class.java to "controller",
                PP3GGeoController::class.java to "instance", GeoDatabaseHelper::class.java to "helper")) {
            // Clears each static singleton field by reflection, so the next getInstance builds an
            // object bound to this test's application. A renamed field makes getDeclaredField
            // throw, and setUp fails for every test.
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        GeoResourceManager.updateEnabled = false
        val config = Configuration.Builder().setDefaultProcessName(app.packageName).build()
        // WorkManager.getInstance returns this delegate, so the SDK's work runs on a new queue
        // built for this application instead of one left by an earlier test.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
        PPSDKServer.start()
        val metaData = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
        // The server accepts only the key from the manifest meta-data; the !! fails setUp if that
        // entry is missing.
        PPSDKServer.appKeys[app.packageName] = metaData.getString("ppsdk3_app_auth_key")!!
        // The geo resource update time starts at 1; the download test raises the local setting to
        // 2 before it resyncs.
        PPSDKServer.appSettings[app.packageName] = JSONObject().put("geo_resource_update_time", 1).put("notice_resource_update_time", 1)
            .put("beacon_resource_update_time", 1).put("wifi_update_time", 1).put("geo_resource_mesh", 1).put("beacon_resource_mesh", 1)
            .put("geo_start", true).toString()
        // Every file is served with update time 1. Files a and c both contain area 1, so the three
        // files hold four distinct areas: 1, 2, 3 and 5.
        PPSDKServer.files[folder + "1/5339/a.json.gz"] = areaFile(station, palace) to 1L
        PPSDKServer.files[folder + "1/5339/b.json.gz"] = areaFile(circle(3, "Far", 35.70, 139.70, listOf())) to 1L
        PPSDKServer.files[folder + "1/5339/c.json.gz"] = areaFile(station, circle(5, "Gone", 35.69, 139.71, listOf())) to 1L
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(locationManager).setLocationEnabled(true)
        // Registered for the SDK's geo event action and not exported. onGeoEvent returns the
        // result of add, which is always true for this list.
        app.registerReceiver(object : PPGEOReceiver() {
            override fun onGeoEvent(context: Context?, geoInfo: PPGEOResult): Boolean = events.add(geoInfo)
        }, IntentFilter("jp.evvetro.android.geo.event"), Context.RECEIVER_NOT_EXPORTED)
    }

    // the work (the boot worker, the task queues) and the geo thread end here what they do with the SDK, which they get by
    // this test's application: after the next test's reset they would build it anew on this application and its prefs
    @After
    fun tearDown() {
        // Waits up to 15 s until no work item is in the RUNNING state.
        waitUntil(15000) { WorkManager.getInstance(app).getWorkInfos(WorkQuery.Builder.fromStates(listOf(WorkInfo.State.RUNNING)).build()).get().isEmpty() }
        // Runs pending main-looper messages, such as broadcast deliveries, before the geo thread
        // is drained.
        shadowOf(Looper.getMainLooper()).idle()
        awaitGeoThread()
    }

    /** Starts the SDK as the app does and waits until the geo area files are stored. */
    private fun start() {
        val done = CountDownLatch(1)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // isRequestLocationPermit "false" keeps the permission request out of the flow. The
        // callback counts down whatever result it receives.
        PPSDKManager.sharedManager(app).serviceStart(activity, hashMapOf("isRequestLocationPermit" to "false")) { _, _ -> done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        // The geo controller is created during serviceStart, so its context is available only
        // after the latch releases.
        sdk = PP3GGeoController.getInstance().mSdkContext!!
        // The !! assumes that every notice event carries a noticeDataEntity.
        sdk.detectNoticeManager.setEvent(PP3CLibraryRelayDataEntity.EventType.notice) { notices.add(it.noticeDataEntity!!) }
        // The count is 4 because area 1 is stored once even though two files contain it.
        waitUntil(15000) { geo().geoDBAccessor.countGeoDBData("geo_data") == 4 }
        awaitGeoThread()
    }

    /**
     * Posts a marker to the geo thread's looper and waits for it to run. A Looper handles messages
     * in order, so everything posted earlier has finished by then.
     */
    private fun awaitGeoThread() {
        val idle = CountDownLatch(1)
        Handler(geo().geoThread.looper).post { idle.countDown() }
        waitUntil(15000) { idle.count == 0L }
    }

    /**
     * A GPS location with accuracy 10 and the current wall time. The first call gives elapsed time
     * 6 min (360,000,000,000 ns), the second 12 min, and so on.
     */
    private fun fix(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; accuracy = 10f; time = System.currentTimeMillis()
        elapsedMinutes += 6
        elapsedRealtimeNanos = TimeUnit.MINUTES.toNanos(elapsedMinutes)
    }

    /**
     * Null until a matching event has arrived; the polls wait for a non-null result.
     */
    private fun event(geoId: Int, event: PPGEOEvent) = events.firstOrNull { it.geoId == geoId && it.geoEvent == event }

    @Test
    fun downloadStoresNewAndChangedAreaFilesAndRemovesGoneOnes() {
        start()
        val paths = listOf("a", "b", "c").map { folder + "1/5339/$it.json.gz" }
        // After start, all three files are stored, in the order a, b, c.
        assertEquals(paths, geo().geoDBAccessor.getGeoS3FilePathDataList(null, 10)!!.map { it.geoS3FilePath })

        // b changes, c goes (its area 1 stays, file a still has it), a stays as it is
        PPSDKServer.files[paths[1]] = areaFile(circle(3, "Far West", 35.70, 139.70, listOf()), circle(4, "Kiosk", 35.6813, 139.7671, listOf())) to 2L
        PPSDKServer.files.remove(paths[2])
        // Changes the stored update time so that doUpdateS3Resource treats the resources as due.
        sdk.appSettingAccessor.geoResourceUpdateTime = 2
        // after new data the detection is reset from the device's last position
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(35.681236, 139.767125))
        // The last known location is set before this call so the detection reset that follows new
        // data has a position to start from.
        sdk.s3ResourceManager.doUpdateS3Resource()

        val stored = geo().geoDBAccessor.getGeoDataListByGeoIDList(arrayListOf(1, 2, 3, 4, 5))!!
        // Area 5 existed only in c and is deleted, area 1 survives through a, and area 4 arrives
        // with the new b.
        assertEquals(listOf(1, 2, 3, 4), stored.map { it.geoID }.sorted())
        assertTrue(stored.first { it.geoID == 3 }.geoData.contains("Far West"))
        // The remaining rows are a with time 1 and b with its new time 2; the row for c has been
        // removed.
        assertEquals(listOf("1", "2"), geo().geoDBAccessor.getGeoS3FilePathDataList(null, 10)!!.map { it.lastUpdateTime })
        // The Kiosk centre is about 10 m from the station location, so the reset reports AT for
        // area 4.
        waitUntil(15000) { event(4, PPGEOEvent.AT) != null }
    }

    @Test
    fun locationUpdateReportsEnteredAndLeftAreasWithLogAndNotices() {
        start()
        shadowOf(locationManager).simulateLocation(fix(35.681236, 139.767125))
        waitUntil(15000) { event(1, PPGEOEvent.AT) != null && notices.isNotEmpty() }
        val at = event(1, PPGEOEvent.AT)!!
        assertEquals("Station", at.geoName)
        assertEquals(PPGEOKind.CIRCLE, at.geoKind)
        assertEquals(listOf(7 to PPGEOEvent.AT), at.geoTags.map { it.geoTagId to it.geoTagEvent })
        // Only notice 55 fires, because notice 56 is bound to "inside" rather than "at".
        assertEquals(listOf(55 to PP3CLibraryRelayDataEntity.TriggerEventType.at), notices.map { it.notificationId to it.triggerEvent })
        // Detection also writes a "geo" entry to the SDK's log database.
        assertTrue(sdk.logDBAccessor.existLogType("geo"))

        // into the polygon, 700 m west: the circle is left and the polygon entered
        shadowOf(locationManager).simulateLocation(fix(35.685, 139.755))
        waitUntil(15000) { event(1, PPGEOEvent.LEFT) != null && event(2, PPGEOEvent.AT) != null }
        // Staying in area 1 until it is left must not report AT for it a second time.
        assertEquals(1, events.count { it.geoId == 1 && it.geoEvent == PPGEOEvent.AT })
    }

    @Test
    fun circleFencesAreRegisteredAgainOnReturnFromWhereNoCircleIsNear() {
        start()
        shadowOf(locationManager).simulateLocation(fix(35.681236, 139.767125))
        waitUntil(15000) { event(1, PPGEOEvent.AT) != null }
        // in Osaka no area is near: the station's fence goes; back at the station it is registered again
        shadowOf(locationManager).simulateLocation(fix(34.69, 135.50))
        waitUntil(15000) { event(1, PPGEOEvent.LEFT) != null }
        // LEFT is broadcast before the geo thread has finished updating the fences, so the thread
        // is drained first.
        awaitGeoThread()
        assertFalse(GeofencingClient.fences.containsKey("1"))
        shadowOf(locationManager).simulateLocation(fix(35.681236, 139.767125))
        // A count of 2 means a fresh AT after returning, which the fence removed in Osaka makes
        // possible.
        waitUntil(15000) { events.count { it.geoId == 1 && it.geoEvent == PPGEOEvent.AT } == 2 }
        assertTrue(GeofencingClient.fences.containsKey("1"))
    }

    @Test
    fun insidePushReportsInsideForAreasTheDeviceIsIn() {
        start()
        shadowOf(locationManager).simulateLocation(fix(35.681236, 139.767125))
        waitUntil(15000) { event(1, PPGEOEvent.AT) != null }
        // Drains the geo thread so that a notice from the AT cannot land after the clear.
        awaitGeoThread()
        notices.clear()
        // Id 900 matches the inside_push_ids of notice 56 in tag 7, so the device's current area 1
        // reports INSIDE.
        sdk.detectNoticeManager.triggerEvent(PP3CLibraryRelayDataEntity.EventType.geo,
            PP3CLibraryRelayDataEntity().apply { detectDataEntity = PP3CLibraryRelayDataEntity.DetectDataEntity(900) })
        waitUntil(15000) { event(1, PPGEOEvent.INSIDE) != null && notices.isNotEmpty() }
        assertEquals(listOf(56 to PP3CLibraryRelayDataEntity.TriggerEventType.inside), notices.map { it.notificationId to it.triggerEvent })
    }

    /** Checks in through the SDK at the station, feeding fixes (or none, with a 1 s timeout) until it answers. */
    private fun checkIn(fixes: Boolean = true): Triple<String?, String?, PPCheckInResult?> {
        var result: Triple<String?, String?, PPCheckInResult?>? = null
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Requires one location; timeout is 9, or 1 when no locations are fed.
        val options = hashMapOf("requiredLocationCount" to "1", "timeout" to if (fixes) "9" else "1")
        PPSDKManager.sharedManager(app).updateLocationAndCheckIn(activity, options) { code, message, checkIn ->
            result = Triple(code, message, checkIn)
        }
        var tries = 0
        waitUntil(15000) {
            // Feeds a location on the first poll and every 25th poll after it, so the SDK still
            // gets one if an earlier location arrived before its request was listening.
            if (fixes && tries++ % 25 == 0) shadowOf(locationManager).simulateLocation(fix(35.681236, 139.767125))
            result != null
        }
        return result!!
    }

    @Test
    fun checkInAnswersTheAreasTheDeviceIsIn() {
        start()
        val answer = checkIn()
        assertEquals("0", answer.first)
        // Only area 1 contains the station location; area 4 exists only in the download test.
        assertEquals(listOf(1), answer.third!!.geos.map { it.geoID })

        // a location callback of the host that refuses the fix stops the check-in
        geo().geoDetectManager.addLocationUpdateCallback("host") { false }
        // Once the host callback returns false, the SDK answers with code 1042.
        assertEquals("1042", checkIn().first)
    }

    @Test
    fun checkInAsksAgainWhileRequestsGiveNoFixUntilItTimesOut() {
        start()
        // the position can't be told: each request succeeds without a fix
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // With no locations and a timeout of 1, the answer is code 1044.
        assertEquals("1044", checkIn(fixes = false).first)
    }

    @Test
    fun detectTaskAndBootWorkerResumeDetectionFromTheLastPosition() {
        start()
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(35.681236, 139.767125))
        // Runs the queued reset-geo-detect task directly; first throws NoSuchElementException if
        // start() did not queue it.
        TaskManagerImpl.instance!!.immediateQueue.tasks.first { it.mTaskId == PP3CTaskManagerIF.JOB_RESET_GEO_DETECT }.doTask(app)
        waitUntil(15000) { event(1, PPGEOEvent.AT) != null }

        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(35.70, 139.80))
        // The explicit component delivers the boot broadcast to the SDK's receiver, which resumes
        // detection from the new last position outside area 1.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, PP3GGeoEventReceiver::class.java))
        waitUntil(15000) { event(1, PPGEOEvent.LEFT) != null }
    }
}

/*
 * Checks the app's start on top of AppTest: the main activity's init, one shared messaging token
 * handed to the push and analytics SDKs, replies on the Dart method channel, location tracking
 * across pause and resume, and messages sent from native code to Dart. Checks that depend on
 * asynchronous work poll with runUntil before asserting.
 */
package jp.co.quarotia

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import app.integration.LocationTracker
import android.content.res.Configuration
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessagingService
import jp.co.quarotia.push.NothingTodoAppMessagingService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import growthpush.GrowthPush
import io.repro.android.Repro
import jp.co.quarotia.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import prefs.AppPrefs
import supcolo.SupcoloSdk

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {
    @Test
    fun startMakesGuidTokenAndGrowthPushAndRegistersTheChannels() {
        assertSame(activity, app.mainActivity)
        // Init completes asynchronously, so the test polls until the state reaches initComplete.
        runUntil { activity.getInitState() == MainActivity.InitState.initComplete }
        assertEquals(MainActivity.InitState.initComplete, activity.getInitState())
        val token = AppPrefs.getFcmToken(app)
        assertNotNull(AppPrefs.getGuid(app))
        // Every push consumer must receive the same token stored in AppPrefs.
        assertEquals(token, GrowthPush.getInstance().token)
        assertEquals(listOf("Launch"), GrowthPush.getInstance().events.takeLast(1))
        assertEquals(token, Repro.pushRegistrationId)
        assertEquals(0, call("testMethod"))
        // An unknown method is answered with "<not implemented>", and only after the answer has
        // arrived.
        assertEquals("<not implemented>", dart.callFromDart("sample-dev/fenlalin", "unknown").also { runUntil { it.answers.isNotEmpty() } }.value)
        assertTrue(activity.flutterEngine!!.platformViewRegistry.factories.containsKey("plugins.quarotia.views/exwebview"))
    }

    @Test
    fun startApplicationRepliesOnceAfterInitAndStartsTheServices() {
        val reply = dart.callFromDart(CHANNEL, "startApplication", null)
        runUntil { reply.answers.isNotEmpty() }
        // Runs the main looper for 3 s more so that a second reply would show up before the count
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        println("startApplication -> ${reply.value}")
        assertEquals(1, reply.answers.size)
        val json = org.json.JSONObject(reply.value as String)
        assertTrue(json.getBoolean("result"))
        assertTrue(json.getBoolean("isInitialized"))
        assertEquals(AppPrefs.getGuid(app), json.getString("guid"))
        assertEquals(AppPrefs.getFcmToken(app), json.getString("gcmregid"))
        // A fresh install has read no campaigns.
        assertEquals("[]", json.getString("readIdList.Campaign"))
        assertTrue(app.flutterReady)
        assertTrue(QuarotiaFlutterApplication.aiBeaconInitialized)
        assertEquals("quarotia-media", SupcoloSdk.mediaId)
    }

    @Test
    fun locationTrackingPausesAndResumesWithMainActivity() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        LocationTracker.requireInstance().startTracking()
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        fun fix(lat: Double) = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = 103.8; time = System.currentTimeMillis() }
        // While the activity is paused, the location at 1.1 is delivered; after resume, the
        // location at 1.3 must end up as the current location.
        controller.pause()
        locations.simulateLocation(fix(1.1))
        controller.resume()
        locations.simulateLocation(fix(1.3))
        runUntil { LocationTracker.requireInstance().getCurrentLocation()["lat"] == 1.3 }
        assertEquals(1.3, LocationTracker.requireInstance().getCurrentLocation()["lat"])
    }

    @Test
    fun nativeSendsTheNewTokenAndConfigurationChangesToDart() {
        call("testMethod")
        // Marks Flutter ready so native code sends to Dart right away.
        app.flutterReady = true
        val refresh = Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "new-token")
        // A token refresh delivered through the messaging service.
        Robolectric.buildService(NothingTodoAppMessagingService::class.java, refresh).create().startCommand(0, 1)
        // Passes an unchanged copy of the configuration; Dart still receives exactly one change.
        activity.onConfigurationChanged(Configuration(activity.resources.configuration))
        runUntil { sentToDart("applyNewDeviceToken").isNotEmpty() }
        assertEquals("new-token", sentToDart("applyNewDeviceToken").single().argument<String>("gcmregid"))
        assertEquals(1, sentToDart("onConfigurationChanged").size)
    }
}

/*
 * Calls the main channel's device methods under Robolectric shadows and checks both the JSON
 * answer and the device state the shadow records. Most methods answer synchronously through
 * callJson. The permission dialog and the location fix answer later, so those tests poll with
 * runUntil. Each test changes a shadowed system service and then calls the method again to see the
 * answer follow.
 */
package app.bridge

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager.LayoutParams
import io.flutter.embedding.engine.dart.DartExecutor
import jp.co.quarotia.AppTest
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The channel methods that act on the device: screen, settings, location, network. */
@RunWith(RobolectricTestRunner::class)
class BridgeDeviceTest : AppTest() {
    @Test
    fun hasReceiveSrvPushAuthFollowsTheNotificationSetting() {
        // hasAuth is compared with the numeric value of PushPermissionStatus, not read as a
        // boolean.
        assertEquals(PushPermissionStatus.Enabled.value, callJson("hasReceiveSrvPushAuth").getInt("hasAuth"))
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertEquals(PushPermissionStatus.Disabled.value, callJson("hasReceiveSrvPushAuth").getInt("hasAuth"))
    }

    @Test
    fun confirmHasProcForReturnBGHandsOverAPushOnce() {
        // A server push saved in the activity's extras is what afterProcs reports.
        activity.saveExtras(Bundle().apply { putString("received_server_push_data", """{"notification_handler_id":"7"}""") })
        val procs = JSONArray(callJson("confirmHasProcForReturnBG").getString("afterProcs"))
        assertEquals("7", procs.getJSONObject(0).getString("notification_handler_id"))
        // The second call returns an empty array, so the first read consumes the saved push.
        assertEquals("[]", callJson("confirmHasProcForReturnBG").getString("afterProcs"))
    }

    @Test
    fun changeBrightnessLocksAndUnlocksTheScreenLevel() {
        val before = activity.window.attributes.screenBrightness
        // brightnessUp "1" holds the window at full brightness 1.0, "0" restores the level read
        // beforehand, and a call without params answers false.
        assertTrue(callJson("changeBrightness", """{"brightnessUp":"1"}""").getBoolean("result"))
        assertEquals(1.0f, activity.window.attributes.screenBrightness)
        callJson("changeBrightness", """{"brightnessUp":"0"}""")
        assertEquals(before, activity.window.attributes.screenBrightness)
        assertFalse(callJson("changeBrightness").getBoolean("result"))
    }

    @Test
    fun openUrlOnOtherAppStartsAViewOfTheUrl() {
        assertTrue(callJson("openUrlOnOtherApp", """{"targetUrl":"https://quarotia.example/menu"}""").getBoolean("result"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://quarotia.example/menu", started.dataString)
        // An empty target URL is still answered with result true.
        assertTrue(callJson("openUrlOnOtherApp", """{"targetUrl":""}""").getBoolean("result"))
    }

    @Test
    fun changeSoftInputModeSetsTheWindowMode() {
        callJson("changeSoftInputMode", """{"softInputMode":"adjustPan"}""")
        // The mask keeps only the adjust bits, because softInputMode also carries state bits.
        assertEquals(LayoutParams.SOFT_INPUT_ADJUST_PAN, activity.window.attributes.softInputMode and LayoutParams.SOFT_INPUT_MASK_ADJUST)
    }

    @Test
    fun getDeviceLocaleReturnsTheCountryStoredWithItsDateThenLooksItUpByGps() {
        // localeSet 1 stores the country together with its set date. A far-future date keeps that
        // country in use, and startApplication reports it under local.
        callJson("storePreferences", """{"settingParams":{"localeSet":1,"locale":"my","setDate":"2999/01/01 00:00"}}""")
        val locale = callJson("getDeviceLocale")
        assertTrue(locale.getBoolean("result"))
        assertEquals("my", locale.getString("country"))
        assertEquals("my", callJson("startApplication").getString("local"))

        // A day later the country comes from the fix: Alor Setar, Malaysia, inside the wide Thailand box.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // This call comes before the fix is simulated; runUntil then polls until the tracker
        // reports it.
        callJson("getCurrentLocation")
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 6.12; longitude = 100.37; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        runUntil { callJson("getCurrentLocation").optDouble("lat") == 6.12 }
        // A long-past set date makes the stored "sg" stale, so getDeviceLocale answers from the
        // GPS fix and returns "my", not the country of the wide box.
        callJson("storePreferences", """{"settingParams":{"localeSet":1,"locale":"sg","setDate":"2000/01/01 00:00"}}""")
        assertEquals("my", callJson("getDeviceLocale").getString("country"))
    }

    @Test
    fun locationMethodsReportPermissionAndTheLatestFix() {
        // Before any grant, both methods report the missing permission; after grantPermissions,
        // has_auth turns true.
        assertFalse(callJson("getLocationServiceStat").getJSONObject("serviceStatus").getBoolean("has_auth"))
        assertEquals("ERR_CD_NO_PERMISSION", callJson("getCurrentLocation").getString("errorCode"))
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        assertTrue(callJson("getLocationServiceStat").getJSONObject("serviceStatus").getBoolean("has_auth"))
        callJson("getCurrentLocation")
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 1.29; longitude = 103.85; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        runUntil { callJson("getCurrentLocation").optDouble("lat") == 1.29 }
        val location = callJson("getCurrentLocation")
        // A delta of 0.0 demands that the longitude reach the answer unchanged.
        assertEquals(103.85, location.getDouble("lng"), 0.0)
        assertTrue(location.getBoolean("result"))
    }

    @Test
    fun openLocPermissionViewAnswersWithThePermissionResult() {
        // The reply fills only when the activity answers, since the method waits on the permission
        // dialog.
        val granted = dart.callFromDart(CHANNEL, "openLocPermissionView", null)
        runUntil { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        // Granting every requested permission through the activity's callback makes the pending
        // call answer true.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PERMISSION_GRANTED })
        runUntil { granted.answers.isNotEmpty() }
        assertTrue(org.json.JSONObject(granted.value as String).getBoolean("result"))

        val dismissed = dart.callFromDart(CHANNEL, "openLocPermissionView", null)
        // The identity check waits for a fresh request object. The reply reuses the first
        // request's code with empty arrays, which is how an interrupted permission request comes
        // back, and the call answers false.
        runUntil { shadowOf(activity).lastRequestedPermission !== request }
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(), IntArray(0))
        runUntil { dismissed.answers.isNotEmpty() }
        assertFalse(org.json.JSONObject(dismissed.value as String).getBoolean("result"))
    }

    @Test
    fun openAppSettingViewOpensTheAppsSettings() {
        // push opens the app details screen with startActivity, location opens the location source
        // settings with startActivityForResult, and any other settingType answers false.
        assertTrue(callJson("openAppSettingView", """{"settingType":"push"}""").getBoolean("result"))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertTrue(callJson("openAppSettingView", """{"settingType":"location"}""").getBoolean("result"))
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertFalse(callJson("openAppSettingView", """{"settingType":"other"}""").getBoolean("result"))
    }

    @Test
    fun isAvailableNetworkFollowsTheConnection() {
        assertTrue(callJson("isAvailableNetwork").getBoolean("isAvailable"))
        // With no active network, isAvailable turns false.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        assertFalse(callJson("isAvailableNetwork").getBoolean("isAvailable"))
    }

    @Test
    fun appKillLetsGoOfTheActivityAndUnknownMethodsAreNotImplemented() {
        // appKill answers NOT_IMPLEMENTED, the same as an unknown method, yet it still clears the
        // application's mainActivity.
        assertEquals(DartExecutor.NOT_IMPLEMENTED, call("appKill"))
        assertNull(app.mainActivity)
        assertEquals(DartExecutor.NOT_IMPLEMENTED, call("noSuchMethod"))
    }
}

/*
 * Checks that each bridge method forwards its data to the right SDK by reading back what the SDKs
 * recorded and what AppPrefs stored. Calls within a test run in order, because later methods rely
 * on the state earlier ones leave.
 */
package app.bridge

import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import io.repro.android.Repro
import jp.co.quarotia.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import prefs.AppPrefs
import supcolo.SupcoloSdk
import java.util.Date

/** The channel methods that hand on to the analytics, beacon, PPSDK and Supcolo SDKs. */
@RunWith(RobolectricTestRunner::class)
class BridgeSdkTest : AppTest() {
    @Test
    fun trackingEventReachesEachNamedTracker() {
        // Each Tracking section selects one tracker. Firebase logs the event "UX" with btn_name as
        // its value, AppsFlyer names its event by btn_name, and Repro names it by view_name.
        val result = callJson("trackingEvent", """{"class_name":"Menu","event_type":"tap",
            "TrackingByFireBase":{"btn_name":"order"},"TrackingByRepro":{"view_name":"menu","btn_name":"order"},
            "TrackingByAppFlyer":{"view_name":"menu","btn_name":"order"}}""")
        assertTrue(result.getBoolean("result"))
        val firebase = FirebaseAnalytics.getInstance(app).events.last()
        assertEquals("UX", firebase.first)
        assertEquals("order", firebase.second!!.getString(FirebaseAnalytics.Param.VALUE))
        assertEquals("order", AppsFlyerLib.getInstance().events.last().first)
        assertEquals("menu", Repro.events.last().first)
    }

    @Test
    fun sendCustomerIdAndUserProfileReachTheTrackers() {
        // save true also writes the customer id to preferences, besides setting it on Repro and
        // AppsFlyer.
        assertTrue(callJson("sendCustomerId2GP", """{"customerId":"C123","save":true}""").getBoolean("result"))
        assertEquals("C123", AppPrefs.loadCustomerId(app))
        assertEquals("C123", Repro.userId)
        assertEquals("C123", AppsFlyerLib.getInstance().customerId)
        assertTrue(callJson("applyUserProfile", """{"gender":"f","最終予約完了日":"2024-03-05"}""").getBoolean("result"))
        assertEquals("f", Repro.userProfiles["gender"])
        // A plain key keeps its string value, while the date-valued key is turned into a Date.
        assertTrue(Repro.userProfiles["最終予約完了日"] is Date)
    }

    @Test
    fun startedServicesTakeTheBeaconPushFlagThePpsdkUserAndSupcolo() {
        // startApplication runs first so the services these methods reach have been started.
        callJson("startApplication")
        assertTrue(callJson("AIBeaconPush", """{"aibeaconPush":"1"}""").getBoolean("result"))
        assertEquals(true, AppPrefs.isPushEnabled(app))
        // EvveTro is called only after a customer id has been saved with save true.
        callJson("sendCustomerId2GP", """{"customerId":"C124","save":true}""")
        assertTrue(callJson("EvveTro").getBoolean("result"))
        assertTrue(callJson("supcoloWebView", """{"userId":"u1","gender":"f","email":"u1@quarotia.example"}""").getBoolean("result"))
        assertEquals("u1", SupcoloSdk.userId)
        // No log line may contain the email passed to supcoloWebView.
        assertTrue(ShadowLog.getLogs().none { "u1@quarotia.example" in it.msg })
    }
}

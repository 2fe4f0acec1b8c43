/*
 * Drives the app through its bridge and reads what Repro recorded: the stored guid as a profile
 * value, an event named by view_name with renamed fields, and a date profile value. The date check
 * changes the default time zone and restores it in finally, so tests that run afterwards keep
 * their zone.
 */
package analytics

import io.repro.android.Repro
import jp.co.quarotia.AppTest
import jp.co.quarotia.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import prefs.AppPrefs
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/** What the app hands Repro: the guid at start, events with the data they carry, dates at midnight. */
@RunWith(RobolectricTestRunner::class)
class ReproTrackerTest : AppTest() {
    @Test
    fun reproGetsTheGuidTheEventDataAndDatesAtMidnight() {
        runUntil { activity.getInitState() == MainActivity.InitState.initComplete }
        assertEquals(AppPrefs.getGuid(app), Repro.userProfiles["guid"])
        callJson("trackingEvent", """{"class_name":"Menu","event_type":"tap","TrackingByRepro":{"view_name":"menu","btn_name":"order"}}""")
        // class_name, event_type and btn_name arrive as className, event and buttonName; view_name
        // does not appear in the data.
        assertEquals(mapOf("className" to "Menu", "event" to "tap", "buttonName" to "order"), Repro.events.last().second)

        val zone = TimeZone.getDefault()
        // An afternoon hour here, where a 12-hour field set to 0 would read 12:00.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format(14 - ZonedDateTime.now(ZoneOffset.UTC).hour)))
        try {
            callJson("sendCustomerId2GP", """{"customerId":"C1"}""")
            callJson("applyUserProfile", """{"最終受付完了日":"2024-03-05"}""")
            val day = Calendar.getInstance().apply { time = Repro.userProfiles["最終受付完了日"] as Date }
            // HOUR_OF_DAY 0 confirms the date was set to midnight through the 24-hour field.
            assertEquals(0, day[Calendar.HOUR_OF_DAY])
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}

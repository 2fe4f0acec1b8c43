/*
 * Puts the tracker on its LocationManager path with initLegacyProvider and checks two reads. The
 * first is the last known GPS fix, read through the bridge; the second is a live update, read
 * straight from the tracker.
 */
package app.integration

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.Location
import android.location.LocationManager
import jp.co.quarotia.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The tracker's LocationManager path, which Android 10 and older take (SDK 35 here takes the fused one). */
@RunWith(RobolectricTestRunner::class)
class LocationTrackerTest : AppTest() {
    @Test
    fun theLocationManagerPathReadsBackTheLastFixThenUpdates() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // The permission is granted before initLegacyProvider, so the tracker starts with it in
        // place.
        val tracker = LocationTracker.getInstance(app).apply { initLegacyProvider() }
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        fun fix(lat: Double) = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = 103.8; time = System.currentTimeMillis() }
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1.2))
        assertEquals(1.2, callJson("getCurrentLocation").getDouble("lat"), 0.0)
        locations.simulateLocation(fix(1.4))
        // The map read gives 1.4, the simulated fix, which replaces the last known 1.2.
        assertEquals(1.4, tracker.getCurrentLocation()["lat"])
    }
}

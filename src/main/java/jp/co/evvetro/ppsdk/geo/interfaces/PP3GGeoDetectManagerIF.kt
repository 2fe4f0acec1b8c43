/*
 * Geo-detection contract that the controller drives with geofence intents and location fixes; only
 * setup and addLocationUpdateCallback lack empty default bodies.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

import android.content.Intent
import android.location.Location
import android.os.HandlerThread
import org.json.JSONException

interface PP3GGeoDetectManagerIF {
    @Throws(InterruptedException::class, JSONException::class)
    fun detectGeo(intent: Intent){}

    @Throws(InterruptedException::class, JSONException::class)
    fun updateGeo(location: Location?){}

    fun setup()

    fun addLocationUpdateCallback(callBackId: String, locationUpdateCallback: ((Location?) -> Boolean)?)

    fun updateState (sdkThread: HandlerThread){}
}

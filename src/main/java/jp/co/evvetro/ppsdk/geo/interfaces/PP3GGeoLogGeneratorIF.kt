/*
 * Geo log generation contract; both members default to empty bodies, so implementers override only
 * what they need.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

import android.os.HandlerThread
import jp.co.evvetro.ppsdk.geo.PPGEOResult
import org.json.JSONException

interface PP3GGeoLogGeneratorIF {
    @Throws(JSONException::class)
    fun generateGeoLog(geoDetectResult: PPGEOResult, causeLogEnabled: Boolean) {}

    fun updateState (sdkThread: HandlerThread){}
}

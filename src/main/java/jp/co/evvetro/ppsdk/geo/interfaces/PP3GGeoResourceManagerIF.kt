/*
 * Geo resource manager contract whose members all default to empty bodies, plus a shared callback
 * id constant for registering a completion callback under a fixed name.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

import android.os.HandlerThread

interface PP3GGeoResourceManagerIF {

    companion object{
        // callbackName
        const val COMPLETE_CALLBACK_GEO_RESET = "PP3GGeoDetectManager_GeoResetCallback"

    }

    fun addGeoResourceCompleteCallback(callBackId: String, geoResourceCompleteCallback: () -> Unit) {}

    fun setup(){}

    fun updateState (sdkThread: HandlerThread) {}
}

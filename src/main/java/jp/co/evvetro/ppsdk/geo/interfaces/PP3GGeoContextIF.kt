/*
 * Gives geo components one place to reach the geo thread, database, state, resource manager, log
 * generator and detection manager.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

import android.os.HandlerThread

interface PP3GGeoContextIF {
    val geoThread: HandlerThread
    val geoDBAccessor: PP3GGeoDBAccessorIF
    val geoStateAccessor: PP3GGeoStateAccessorIF
    val geoResourceManager: PP3GGeoResourceManagerIF
    val geoLogGenerator: PP3GGeoLogGeneratorIF
    val geoDetectManager: PP3GGeoDetectManagerIF
}

/*
 * Exposes a single flag that says whether geo features may run now.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

interface PP3GGeoStateAccessorIF {
    /** ジオ機能が有効か */
    val geoState: Boolean
}

/*
 * Immutable, Serializable value types that describe one detected geo area event and its per-tag
 * events. Because the nested location and tag objects are Serializable too, the whole result can
 * be carried in an Intent extra.
 */
package jp.co.evvetro.ppsdk.geo

import java.io.Serializable
import java.util.Date

/**
 * ジオ検知結果（ブロードキャストで連携アプリへ渡す）
 */
class PPGEOResult(
    val geoId: Int,
    val geoName: String,
    val geoEvent: PPGEOEvent,
    val geoPresenceTime: Long,
    val geoAtTime: Date?,
    val geoEventTime: Date?,
    val geoKind: PPGEOKind,
    val geoLocation: PPGEOLocation,
    val geoRadius: Double,
    val geoPolygon: ArrayList<PPGEOLocation>,
    val geoTags: ArrayList<PPGEOTagResult>
) : Serializable {

    /**
     * Nested types must also implement Serializable, because every field of a serialized
     * PPGEOResult must be serializable.
     */
    class PPGEOLocation(val lat: Double, val lon: Double) : Serializable

    class PPGEOTagResult(
        val geoTagId: Int,
        val geoTagName: String,
        val geoTagEvent: PPGEOEvent,
        val geoTagPresenceTime: Long,
        val geoTagAtTime: Date?,
        val geoTagEventTime: Date?
    ) : Serializable {
        override fun toString(): String = "PPGEOTagResult(geoTagId=$geoTagId, geoTagName=$geoTagName, geoTagEvent=$geoTagEvent)"
    }
}

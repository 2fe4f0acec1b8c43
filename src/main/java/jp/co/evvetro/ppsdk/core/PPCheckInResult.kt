/*
 * Plain holders for a check-in result. Each geo area carries its in/out state, its update time, a
 * circle or polygon shape and a state per tag.
 */
package jp.co.evvetro.ppsdk.core

import android.location.Location
import java.util.Date

/**
 * Result of updateLocationAndCheckIn: the location checked in at and the geo areas found there.
 */
class PPCheckInResult(val location: Location?, val geos: ArrayList<PPCheckInGeo>)

/**
 * The shape fields are nullable, and nothing here ties which of them are set to geoType, so
 * readers check for null.
 */
class PPCheckInGeo(
    val geoID: Int,
    val geoName: String,
    val checkInState: PPCheckInGeoState,
    val checkInUpdateDate: Date,
    val geoType: PPCheckInGeoKind,
    val geoLocation: PPCheckInGeoLocation?,
    val geoRadius: Double?,
    val geoPolygon: ArrayList<PPCheckInGeoLocation>?,
    val geoTagList: ArrayList<PPCheckInGeoTag>,
)

class PPCheckInGeoTag(val geoTagId: Int, val geoTagName: String, val state: PPCheckInGeoState, val date: Date)

class PPCheckInGeoLocation(val lat: Double, val lon: Double)

enum class PPCheckInGeoKind { CIRCLE, POLYGON }

enum class PPCheckInGeoState { IN, OUT }

/*
 * Turns a PPGEOResult into one JSON record of type "geo" and stores it through the SDK log
 * database.
 */
package jp.co.evvetro.ppsdk.geo.geolog

import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.geo.PPGEOResult
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoLogGeneratorIF
import org.json.JSONArray
import org.json.JSONObject

/**
 * ジオ検知結果をログDBへ登録する（ログ種別 "geo"）
 */
internal class GeoLogGenerator(private val sdkContext: PP3CSDKContextIF) : PP3GGeoLogGeneratorIF {

    override fun generateGeoLog(geoDetectResult: PPGEOResult, causeLogEnabled: Boolean) {
        val tags = JSONArray()
        for (tag in geoDetectResult.geoTags) {
            // Each tag contributes only its ID, event value and presence time. Tag names and
            // timestamps are not logged.
            tags.put(JSONObject().put("geo_tag_id", tag.geoTagId).put("geo_tag_event", tag.geoTagEvent.value)
                .put("geo_tag_presence_time", tag.geoTagPresenceTime))
        }
        val log = JSONObject()
            .put("type", "geo")
            .put("time", System.currentTimeMillis())
            .put("log_idx", sdkContext.sharePreferenceAccessor.getLogIdx())
            .put("geo_id", geoDetectResult.geoId)
            .put("geo_event", geoDetectResult.geoEvent.value)
            .put("geo_presence_time", geoDetectResult.geoPresenceTime)
            .put("geo_tags", tags)
            .put("event_continue", causeLogEnabled)
        sdkContext.logDBAccessor.registerLog("geo", log.toString(), false)
    }
}

/*
 * Logs each geo event the SDK reports to this receiver: the geo ID, name and tags first, then one
 * line naming the event kind. It returns true for every event.
 */
package jp.co.quarotia.ppsdk

import android.content.Context
import android.util.Log
import jp.co.evvetro.ppsdk.geo.PPGEOReceiver
import jp.co.evvetro.ppsdk.geo.PPGEOResult

/**
 * PPジオイベントを通知するレシーバークラスのオーバーライド
 */
class PPSDKGeoReceiver : PPGEOReceiver() {

    companion object {
        private const val TAG = "PPSDKGeoEvent"
    }

    override fun onGeoEvent(context: Context? , geoInfo: PPGEOResult): Boolean {
        Log.d(TAG, "ジオ検知(ジオID): ${geoInfo.geoId}")
        Log.d(TAG, "ジオ検知(ジオ名): ${geoInfo.geoName}")
        Log.d(TAG, "ジオ検知(ジオタグ情報): ${geoInfo.geoTags}")

        // Matching is on the event's string value, so anything other than exactly "inside", "at"
        // or "left" falls to the empty else branch and logs no kind line.
        when (geoInfo.geoEvent.value) {
            "inside" -> {
                Log.d(TAG, "ジオ検知(ジオイベント:inside)")
            }
            "at" -> {
                Log.d(TAG, "ジオ検知(ジオイベント:at)")
            }
            "left" -> {
                Log.d(TAG, "ジオ検知(ジオイベント:left)")
            }
            else -> {
                // do nothing
            }
        }
        return true
    }
}

/*
 * Works out a two-letter country code for the device and returns it in a JSON result along with
 * the system language. handle reuses the code saved in AppPrefs while the stored set date is
 * fresh. Once that date is more than 24 hours old, handle calls getCountryFromGps, which reads the
 * current position from LocationTracker and passes it to findCountryCode. findCountryCode tests
 * the position through isInRegion against the bounding boxes held in the fields, in a fixed order.
 * Whatever code handle settles on is written back with AppPrefs.saveLocale.
 */
package app.bridge

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.Log
import app.integration.LocationTracker
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import logic.BaseLogic
import logic.JsonActionHandler
import org.json.JSONObject
import prefs.AppPrefs

class DeviceLocaleInfoLogic : BaseLogic(), JsonActionHandler {
    companion object {
        private val TAG = "DeviceLocaleInfoLogic"
    }

    /**
     * Each box maps east and west to longitudes and south and north to latitudes, which are
     * compared directly with the tracker's lng and lat. isInRegion treats every edge as inclusive,
     * and these country boxes are only reached after every exclusion box has missed.
     */
    private val japanBounds = mapOf(
            "east" to 153.986389,
            "west" to 122.933611,
            "south" to 20.425278,
            "north" to 45.557186
    )
    /**
     * Its west edge equals sumatraBounds' east edge and its south edge equals javaBounds' north
     * edge. Because "sg" is tested before "id", a point exactly on either shared edge, such as lat
     * 1.165029 and lng 103.8, gets "sg".
     */
    private val singaporeBounds = mapOf(
            "east" to 104.092119,
            "west" to 103.604600,
            "south" to 1.165029,
            "north" to 1.473333
    )
    /**
     * Overlaps penangBounds and kualaLumpurBounds, which are tested earlier. So lat 6.0, lng 102.5
     * lies inside all three boxes and comes out "my", not "th".
     */
    private val thailandBounds = mapOf(
            "east" to 105.738437,
            "west" to 97.235019,
            "south" to 5.524011,
            "north" to 20.525700
    )
    private val hongKongBounds = mapOf(
            "east" to 114.409335,
            "west" to 113.832024,
            "south" to 22.153363,
            "north" to 22.564096
    )
    private val taiwanBounds = mapOf(
            "east" to 122.024617,
            "west" to 119.327014,
            "south" to 21.861493,
            "north" to 25.368310
    )

    // 地域設定上インドネシアの、手動判定地域
    private val sumatraBounds = mapOf(
            "east" to 103.604600,
            "west" to 95.125793,
            "south" to -7.125414,
            "north" to 5.831924
    )
    private val javaBounds = mapOf(
            "east" to 104.092119,
            "west" to 103.6046,
            "south" to -7.125414,
            "north" to 1.165029
    )
    /**
     * Its west edge is singaporeBounds' east edge, and since it is the last box tested it only
     * wins for points that no earlier box contains.
     */
    private val papuaBounds = mapOf(
            "east" to 141.576575,
            "west" to 104.092119,
            "south" to -11.337268,
            "north" to 4.592750
    )

    // 地域設定上マレーシアの、手動判定地域
    private val borneoBounds = mapOf(
            "east" to 115.745186,
            "west" to 109.465013,
            "south" to 0.730839,
            "north" to 3.973387
    )
    private val sabahBounds = mapOf(
            "east" to 119.394216,
            "west" to 112.870862,
            "south" to 3.771856,
            "north" to 7.203241
    )
    private val sarawakBounds = mapOf(
            "east" to 101.250694,
            "west" to 99.571079,
            "south" to 5.729122,
            "north" to 6.837323
    )
    private val penangBounds = mapOf(
            "east" to 103.523965,
            "west" to 99.571079,
            "south" to 2.697015,
            "north" to 6.233142
    )
    private val kualaLumpurBounds = mapOf(
            "east" to 104.42203,
            "west" to 101.279652,
            "south" to 2.812717,
            "north" to 7.203241
    )

    // 国コードを返さない除外地域
    private var thailandSouthBounds = mapOf(
            "east" to 100.658755,
            "west" to 99.620547,
            "south" to 6.132843,
            "north" to 6.787833
    )
    private var thailandDeepSouthBounds = mapOf(
            "east" to 101.120181,
            "west" to 100.658755,
            "south" to 5.559063,
            "north" to 6.564141
    )
    private var thailandCentralBounds = mapOf(
            "east" to 102.141909,
            "west" to 101.120181,
            "south" to 5.559063,
            "north" to 6.263908
    )

    /**
     * The Singapore-named exclusion boxes overlap singaporeBounds. For example, lat 1.35, lng
     * 103.65 is inside both this box and singaporeBounds, and it returns "" rather than "sg".
     */
    private var singaporeWestBounds = mapOf(
            "east" to 103.679451,
            "west" to 103.583429,
            "south" to 1.260330,
            "north" to 1.424901
    )
    private var singaporeCentralBounds = mapOf(
            "east" to 103.898132,
            "west" to 103.657663,
            "south" to 1.425707,
            "north" to 1.484595
    )
    private var singaporeEastBounds = mapOf(
            "east" to 104.099868,
            "west" to 103.878766,
            "south" to 1.407906,
            "north" to 1.449908
    )
    private var singaporeSouthBounds = mapOf(
            "east" to 104.098254,
            "west" to 104.074853,
            "south" to 1.260330,
            "north" to 1.424901
    )

    /**
     * Overlaps borneoBounds. For example, lat 1.5, lng 110.0 falls here first and gives "",
     * although borneoBounds would have reported "my".
     */
    private var riauBounds = mapOf(
            "east" to 110.436379,
            "west" to 109.436379,
            "south" to 0.774174,
            "north" to 2.191478
    )
    private var batamBounds = mapOf(
            "east" to 112.069463,
            "west" to 110.436379,
            "south" to 0.774174,
            "north" to 1.179205
    )
    private var bintanBounds = mapOf(
            "east" to 112.466113,
            "west" to 112.069463,
            "south" to 0.942943,
            "north" to 1.685407
    )
    private var mindanaoBounds = mapOf(
            "east" to 114.972607,
            "west" to 112.466113,
            "south" to 1.179205,
            "north" to 1.685407
    )
    private var visayasBounds = mapOf(
            "east" to 114.972607,
            "west" to 114.609714,
            "south" to 1.347951,
            "north" to 2.486610
    )
    private var luzonBounds = mapOf(
            "east" to 115.487408,
            "west" to 114.972607,
            "south" to 2.225210,
            "north" to 3.144082
    )
    private var palawanBounds = mapOf(
            "east" to 115.782786,
            "west" to 114.955728,
            "south" to 2.924966,
            "north" to 3.144082
    )
    private var manilaBounds = mapOf(
            "east" to 115.782786,
            "west" to 115.487408,
            "south" to 2.924966,
            "north" to 4.474527
    )
    private var cebuBounds = mapOf(
            "east" to 118.019220,
            "west" to 115.487408,
            "south" to 4.095818,
            "north" to 4.474527
    )

    /**
     * TargetApi only suppresses lint's new-API warning for the java.time calls below; it adds no
     * runtime version check.
     */
    @TargetApi(Build.VERSION_CODES.O)
    override fun handle(ctx: Context, payload: JSONObject?): JSONObject {
        val ret = this.createResult()

        try {
            // result stays false if anything below throws, because the catch only adds a cause
            // entry and never calls success.
            ret.put("result", false)
            val locale = Locale.getDefault()
            Log.d(TAG, "kotlin setDate : [${locale.language}]")
            val lang = locale.language
            // This is the country code saved by an earlier call; it is returned as it stands
            // whenever the set date is within the last 24 hours.
            var localValue = AppPrefs.loadLocale(ctx)

            val lastSetDate = AppPrefs.getLastSetDate(ctx)
            // A stored date that does not match this pattern makes LocalDateTime.parse throw,
            // which ends in the catch with result false.
            val formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")

            val now = LocalDateTime.now()

            val halfHourAgo = now.minusMinutes(30)

            // 設定日時が保存されていなければ30分前を設定日時とみなす
            val setTime = if (lastSetDate != null && lastSetDate != "") LocalDateTime.parse(lastSetDate, formatter)
              else halfHourAgo

            // A set date equal to this cutoff is not before it, so the saved locale is still
            // reused at exactly 24 hours.
            val forcheckDate = now.minusHours(24)
            // 設定日時が24時間より前なら位置情報から国を判定し直す
            fun setDate(now: LocalDateTime, setLocal: String?, checkDate: LocalDateTime): String {
                Log.d(TAG, "kotlin setDate : [$now][$setTime][$lastSetDate], setLocal : [$setLocal], checkDate : [$checkDate]")

                Log.d(TAG, "kotlin setDate chk : [${setTime.isBefore(checkDate)}]")
                // setTime comes from the enclosing scope, not a parameter. Only a set date strictly
                // older than 24 hours triggers a new GPS lookup: 25 hours ago re-resolves, 23
                // hours ago keeps setLocal.
                val ret = if (setTime.isBefore(checkDate)) {
                    Log.d(TAG, "kotlin setDate : setting time over")
                    // getCountryFromGps returns "" when permission is missing, when the lookup
                    // fails, when the point hits an exclusion box and when it hits no box at all.
                    // Each of those cases becomes "sg" here.
                    val ret = getCountryFromGps()
                    if (ret != null && ret != "") ret
                    else {
                        "sg"
                    }
                } else {
                    Log.d(TAG, "kotlin setDate : setting time")
                    // With no stored set date, the fallback of 30 minutes ago never passes the
                    // cutoff, so this branch runs. If the saved locale is null, the !! throws and
                    // the outer catch records the cause.
                    setLocal!!
                }
                return ret
            }
            val country = setDate(now, localValue, forcheckDate)

            val local = locale.toString()
            val pickedUpCountryToCompareGps = locale.country.lowercase()

            Log.d(TAG, "kotlin locale:[${local}],language:[${lang}],country:[${country}],locale:[${pickedUpCountryToCompareGps}]")
            ret.put("result", true)
            ret.put("language", lang)
            ret.put("country", country)
            // The chosen code is persisted, so a later call whose set date is still fresh reads it
            // back through loadLocale.
            AppPrefs.saveLocale(ctx, country)
            ret.success()
        } catch(e: Exception) {
            // Only this fixed string is added; the exception itself is neither logged nor
            // returned.
            ret.put("cause", "error occured...")
        }
        return ret
    }

    /**
     * Returns the code of the first box that contains the point, and every exclusion box is
     * checked before any country box. For example, lat 1.3, lng 103.8 misses every exclusion box
     * and the Japan, Taiwan and Hong Kong boxes, then falls inside singaporeBounds and yields
     * "sg".
     */
    fun findCountryCode(loc: Map<String, Double>): String {
        // A missing lng or lat becomes 0.0, and that point lies in none of the boxes, so the
        // result is "".
        val lng = loc.get("lng") ?: 0.0
        val lat = loc.get("lat") ?: 0.0
        // 除外地域に該当すれば国コードは空
        val country = when {
            isInRegion(lng, lat, singaporeWestBounds) -> ""
            isInRegion(lng, lat, singaporeCentralBounds) -> ""
            isInRegion(lng, lat, singaporeEastBounds) -> ""
            isInRegion(lng, lat, singaporeSouthBounds) -> ""
            // For example, lat 6.5, lng 100.0 lies in this box and also in sarawakBounds and
            // thailandBounds, yet it returns "" because exclusions are checked first.
            isInRegion(lng, lat, thailandSouthBounds) -> ""
            isInRegion(lng, lat, thailandDeepSouthBounds) -> ""
            isInRegion(lng, lat, thailandCentralBounds) -> ""
            isInRegion(lng, lat, riauBounds) -> ""
            isInRegion(lng, lat, batamBounds) -> ""
            isInRegion(lng, lat, bintanBounds) -> ""
            isInRegion(lng, lat, mindanaoBounds) -> ""
            isInRegion(lng, lat, visayasBounds) -> ""
            isInRegion(lng, lat, luzonBounds) -> ""
            isInRegion(lng, lat, palawanBounds) -> ""
            isInRegion(lng, lat, manilaBounds) -> ""
            isInRegion(lng, lat, cebuBounds) -> ""

            isInRegion(lng, lat, japanBounds) -> "ja"
            isInRegion(lng, lat, taiwanBounds) -> "tw"
            isInRegion(lng, lat, hongKongBounds) -> "hk"
            isInRegion(lng, lat, singaporeBounds) -> "sg"
            isInRegion(lng, lat, borneoBounds) -> "my"
            isInRegion(lng, lat, sabahBounds) -> "my"
            isInRegion(lng, lat, sarawakBounds) -> "my"
            isInRegion(lng, lat, penangBounds) -> "my"
            isInRegion(lng, lat, kualaLumpurBounds) -> "my"
            isInRegion(lng, lat, thailandBounds) -> "th"
            isInRegion(lng, lat, sumatraBounds) -> "id"
            isInRegion(lng, lat, javaBounds) -> "id"
            isInRegion(lng, lat, papuaBounds) -> "id"
            else -> ""
        }

        return country
    }

    /**
     * A point on an edge counts as inside, and a key missing from either map reads as 0.0. unArea
     * cuts a hole out of loc, and the default empty map means no hole. Example: loc spans lng 100
     * to 102 and unArea spans lng 101 to 102 over the same latitudes, so lng 101.5 returns false
     * and lng 100.5 returns true.
     */
    fun isInRegion(lng:Double, lat:Double, loc: Map<String, Double>, unArea: Map<String, Double> = mapOf()): Boolean {
        val south = loc.get("south") ?: 0.0
        val north = loc.get("north") ?: 0.0
        val west = loc.get("west") ?: 0.0
        val east = loc.get("east") ?: 0.0
        if (south <= lat && lat <= north &&
            west <= lng && lng <= east) {

            // unArea の範囲内であれば対象外とする
            if(unArea.size > 0) {
                val usouth = unArea.get("south") ?: 0.0
                val unorth = unArea.get("north") ?: 0.0
                val uwest = unArea.get("west") ?: 0.0
                val ueast= unArea.get("east") ?: 0.0
                if (usouth <= lat && lat <= unorth &&
                    uwest <= lng && lng <= ueast) {
                    return false
                }
            }

            return true
        } else {
            return false
        }
    }

    fun getCountryFromGps(): String {
        val tracker = LocationTracker.requireInstance()
        // Without fine permission the method returns "" and never touches the location.
        if (tracker.hasFinePermission()) {
            var country: String? = null
            Log.d(TAG, "getCountryByLocation 位置情報取得可")
            try {
                val crd: Map<String, Double> = tracker.getCurrentLocation()
                country = findCountryCode(crd)
                Log.d(TAG,"getCountryByLocation lat:[${crd.get("lat")}],lng:[${crd.get("lng")}], work:[${country}]")
            } catch (e: Throwable) {
                // Any failure from getCurrentLocation or findCountryCode is swallowed and yields
                // ""; it is only logged when the throwable carries a cause.
                if (e.cause != null) Log.e(TAG, "error occured,", e)
            }
            return country ?: ""
        }
        Log.d(TAG, "GPS使用不可")
        return ""
    }

}

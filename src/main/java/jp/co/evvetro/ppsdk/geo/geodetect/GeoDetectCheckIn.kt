/*
 * Answers the core SDK's check-in requests by finding which registered geo areas contain the
 * device's current position. isCheckInAvailable runs a fixed chain of preconditions and returns
 * the first failing code. checkIn reads the requiredLocationCount option and has getBestLocation
 * gather that many fresh high-accuracy fixes, keeping the most accurate one. It then runs the
 * registered location callbacks, pages through the geo entries of that position's mesh in
 * detectGeoAreas, and turns the matching circles and polygons into PPCheckInGeo objects in
 * buildCheckInGeos. The fusedLocationClient field is shared with cancelCheckIn, and the geo state
 * update is posted to the geo thread after the result is built.
 */
package jp.co.evvetro.ppsdk.geo.geodetect

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.content.pm.PackageManager
import android.location.Location
import android.os.Handler

import androidx.core.content.ContextCompat.checkSelfPermission

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Tasks

import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import jp.co.evvetro.ppsdk.core.PPCheckInGeo
import jp.co.evvetro.ppsdk.core.PPCheckInGeoKind
import jp.co.evvetro.ppsdk.core.PPCheckInGeoLocation
import jp.co.evvetro.ppsdk.core.PPCheckInGeoState
import jp.co.evvetro.ppsdk.core.PPCheckInGeoTag
import jp.co.evvetro.ppsdk.core.PPCheckInResult
import jp.co.evvetro.ppsdk.core.interfaces.PP3CCheckInAvailableResult
import jp.co.evvetro.ppsdk.core.interfaces.PP3CCheckInIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoContextIF
import jp.co.evvetro.ppsdk.geo.geodetect.meshcode.MeshCode

import kotlin.math.min

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

import org.json.JSONArray

/**
 * チェックイン用アクセサ
 */
class GeoDetectCheckIn(
    val sdkContext: PP3CSDKContextIF,
    val geoContext: PP3GGeoContextIF,
    val geoLocationUpdateCallbackList: HashMap<String, ((Location?) -> Boolean)?>,
) : PP3CCheckInIF {


    /**
     * チェックイン可能か判定する
     */
    override fun isCheckInAvailable(): PP3CCheckInAvailableResult {
        // The checks run in a fixed order and the first failure decides the code, so with location
        // turned off and permission also missing the caller sees 1035, not 1033.
        if(!sdkContext.appSettingAccessor.geoStart) {
            return PP3CCheckInAvailableResult("1031", "ジオライブラリが起動していない")
        }
        // The remote flag defaults to false, so a missing config value leaves check-in available.
        val isGeoStop = sdkContext.remoteConfigAccessor.getValue("geoarea.geoarea_stop", Boolean::class.java, false)
        if (isGeoStop == true) {
            return PP3CCheckInAvailableResult("1032", "ジオライブラリがリモート停止している")
        }
        val isLocationEnabled = LocationUtils.isLocationEnabled(sdkContext.applicationContext)
        if(!isLocationEnabled) {
            return PP3CCheckInAvailableResult("1035", "端末位置情報がオフになっている")
        }
        // Any result other than PERMISSION_DENIED counts as granted; the separate LocationUtils
        // check below yields 1034 on its own.
        val isLocationPermission = (PackageManager.PERMISSION_DENIED != checkSelfPermission(sdkContext.applicationContext, ACCESS_COARSE_LOCATION))
        if(!isLocationPermission){
            return PP3CCheckInAvailableResult("1033", "位置情報権限がない")
        }
        val isLocationSettingPermission = LocationUtils.hasLocationPermission(sdkContext.applicationContext)
        if(!isLocationSettingPermission){
            return PP3CCheckInAvailableResult("1034", "正確な位置情報権限がない")
        }
        val isGooglePlayServiceAvailable =
            (ConnectionResult.SUCCESS == GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(sdkContext.applicationContext))
        if(!isGooglePlayServiceAvailable){
            return PP3CCheckInAvailableResult("1036", "GooglePlayServiceにアクセスできない")
        }
        // "0" is the only success code this method returns.
        return PP3CCheckInAvailableResult("0", "認証に成功しました。ロードしたライブラリ:")
    }

    /**
     * Set at the start of each getBestLocation call; cancelCheckIn clears it, and the loop then
     * sees a null client on its next round and returns null.
     */
    private var fusedLocationClient: FusedLocationProviderClient? = null

    /**
     * Repeats rounds, each waiting at most 5 s for one fix, until requiredLocationCount fresh
     * fixes are collected, then picks the best of them.
     */
    private suspend fun getBestLocation(requiredLocationCount: Int): Location? {
        try {
            // 位置情報クライアントを準備する
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(sdkContext.applicationContext)
            //　要求地点数が集まるまで繰り替えす
            var loopCount = 0
            val cacheLocationList = ArrayList<Location>()
            // Only accepted fixes raise loopCount, so timeouts, unsuccessful or empty results and
            // fixes outside the time window all repeat the round without counting.
            while (loopCount < requiredLocationCount) {
                try {
                    // 現在地取得要求を行う
                    val currentLocation = fusedLocationClient?.getCurrentLocation(
                        Priority.PRIORITY_HIGH_ACCURACY,
                        null
                    )
                    // 位置情報クライアントがない場合、待機して終了する
                    if (null == currentLocation) {
                        // Reached only when the client was cleared by cancelCheckIn, because a
                        // client that is present returns a task; fixes already collected are
                        // dropped.
                        return null
                    }
                    //位置情報取得を待機する
                    Tasks.await(currentLocation, 5000, TimeUnit.MILLISECONDS)
                    // A success without a fix (the position can't be told yet) is retried too.
                    if(currentLocation.isSuccessful && currentLocation.result != null){
                        val location = currentLocation.result

                        val current = System.currentTimeMillis()
                        val locationTime = location.time
                        // 3秒以上古いか未来の位置情報は使わない
                        if((current -3000) <= locationTime && locationTime <= (current+1000)){
                            // 要求地点数へ加算
                            cacheLocationList.add(location)
                            ++loopCount
                        }
                    }
                } catch (timeOutEx: TimeoutException){
                    // タイムアウトの場合は再試行する
                } finally {
                    // Runs after every round, timeouts included, so requests are at least 100 ms
                    // apart, and it is a suspension point where coroutine cancellation is
                    // observed.
                    delay(100L)
                }
            }
            //　収集された位置情報のうち、最も精度の高いものを後続の処理に使う
            // 収集された位置情報がない場合はnullとなる
            var bestLocation:Location? = null
            for (location in cacheLocationList){
                // 最良位置がない、または位置情報の精度が現在の最良位置よりも高い
                // 最良位置の精度と探索中の位置情報の位置情報が等しい場合、より新しい方を使う
                if((null == bestLocation) || (bestLocation.accuracy > location.accuracy) || ((bestLocation.accuracy == location.accuracy) && (bestLocation.time < location.time))) {
                    bestLocation = location
                }
            }
            return bestLocation
        } catch (ex: CancellationException) {
            // The caller was cancelled (or timed out) while waiting: it stops as cancelled.
            throw ex
        } catch (ex: Exception) {
            // Only TimeoutException is retried inside the loop. A failed task or interrupt from
            // Tasks.await lands here, and all collected fixes are discarded.
            return null
        }
    }

    /**
     * チェックイン用コネクター
     */
    override suspend fun checkIn(options: HashMap<String,String>?): Pair<PP3CCheckInAvailableResult, PPCheckInResult> {
        // Taken once, so every geo and tag in the result carries the same check-in date.
        val callDate = Date()

        // 各種パラメータ設定を取得する
        // 位置情報収集数
        var requiredLocationCount = 3
        try {
            requiredLocationCount = if(null != options) {
                val requiredLocationCountStr = options["requiredLocationCount"]
                // A non-numeric value throws NumberFormatException, which is caught below and
                // gives 3; "0" or "150" also fall back to 3, while "5" gives 5.
                val requiredLocationCountTmp = requiredLocationCountStr?.toInt() ?: 3
                // 取得した値が1以上100以下の場合
                if ((requiredLocationCountTmp in 1..100)) {
                    requiredLocationCountTmp
                } else {
                    // 範囲外の場合
                    3
                }
            } else {
                // 未設定の場合
                3
            }
        } catch(e: Exception){
            requiredLocationCount = 3
        }

        // チェックイン先の現在座標を取得する
        val checkInLocation = getBestLocation(requiredLocationCount)
        if(null == checkInLocation) {
            // Failure results pair the error code with no location and an empty geo list.
            return PP3CCheckInAvailableResult("1043","有効位置情報の取得ができない") to PPCheckInResult(null, arrayListOf())
        }
        // コールバックメソッドが登録されている場合、コールバックを実行する
        for ((id, callback) in geoLocationUpdateCallbackList) {
            // A callback that returns false aborts the check-in with 1042.
            if(callback?.invoke(checkInLocation) == false) {
                // エラー処理
                return PP3CCheckInAvailableResult("1042", "ジオリストの取得ができない") to PPCheckInResult(null, arrayListOf())
            }
        }

        // Gives cancellation a chance to take effect before the database search starts.
        delay(1)

        // チェックイン地点を含むジオエリアを検索する
        val checkInResult = detectGeoAreas(callDate, checkInLocation)

        // チェックイン地点でジオ情報を更新する
        Handler(geoContext.geoThread.looper).post { updateGeoAtCheckIn(this, checkInLocation) }

        return checkInResult
    }

    /**
     * チェックインキャンセル
     */
    override fun cancelCheckIn() {
        // Does not cancel a task already being awaited; getBestLocation stops at its next round.
        fusedLocationClient = null
    }

    /**
     * チェックイン地点を含むジオエリアを検索する
     */
    private suspend fun detectGeoAreas(callDate: Date, checkInLocation: Location): Pair<PP3CCheckInAvailableResult, PPCheckInResult> {
        // The mesh level used to format the search code, so only entries stored under this single
        // mesh code are searched.
        val geoResourceMesh = sdkContext.appSettingAccessor.geoResourceMesh
        val latitude = checkInLocation.latitude
        val longitude = checkInLocation.longitude
        // チェックイン地点のメッシュコードを求める
        val checkInMesh = MeshCode(latitude, longitude)
        // 検索に使うメッシュコードのリストを作成する
        val checkMeshList = arrayListOf<String>(checkInMesh.formatCode(geoResourceMesh))
        var checkGeoList = arrayListOf<GeoDetectEntry>()
        // テーブルを検索する
        var lastGeoId = 0
        // Pages through matching rows 100 at a time, ordered by geo ID after lastGeoId, which
        // starts at 0.
        while(true) {
            // データベースアクセス間隔を空ける
            delay(1)
            // A null page aborts the whole search with 1900, discarding matches already found on
            // earlier pages.
            val geoDataList = geoContext.geoDBAccessor.getGeoDataListByMeshList(checkMeshList, lastGeoId, 100) ?: run {
                return PP3CCheckInAvailableResult("1900", "予期せぬエラー") to PPCheckInResult(null, arrayListOf())
            }
            delay(1)
            val detectList = GeoDetectHelper.parseGeoDetectList(geoDataList)

            if(0 != detectList.size) {
                val circleList = ArrayList<GeoDetectEntry>()
                val polygonList = ArrayList<GeoDetectEntry>()
                // Entries whose type is neither "circle" nor "polygon" are ignored.
                detectList.map {
                    when(it.type) {
                        "circle" -> circleList.add(it)
                        "polygon" -> polygonList.add(it)
                        else -> {}
                    }
                }
                // 円形・多角形別のチェックイン状態を判定する
                val circleCheckInList = circleList.filter { circleDetect ->
                    var containment = Containment.UNKNOWN
                    circleDetect.circle?.let { circleStation ->
                        val circleLatitude = circleStation.lat
                        val circleLongitude = circleStation.lon
                        val circleRadius = circleStation.radius
                        val results = FloatArray(1)
                        Location.distanceBetween(
                            latitude,
                            longitude,
                            circleLatitude,
                            circleLongitude,
                            results
                        )
                        // Distance from the boundary, negative inside: center 300 m away with
                        // radius 500 gives -200, which is IN.
                        val distance = results[0] - circleRadius
                        // Half the radius capped at 1000 m: radius 500 gives 250. At 400 m beyond
                        // the boundary with accuracy 20, 400 > 270 gives OUT; at 100 m beyond it
                        // stays UNKNOWN and is dropped.
                        val judgeRadius = min(circleRadius * 0.5, 1000.0)
                        // 円周からの距離が0以下なら内側、精度+判定距離を超えれば外側
                        containment = when {
                            (0.0f >= distance) -> {
                                Containment.IN
                            }
                            (distance > (checkInLocation.accuracy + judgeRadius)) -> {
                                Containment.OUT
                            }
                            else -> {
                                Containment.UNKNOWN
                            }
                        }
                    }
                    // Only IN is kept. OUT and UNKNOWN are both dropped, and a circle without
                    // circle geometry stays UNKNOWN.
                    Containment.IN == containment
                }
                checkGeoList.addAll(circleCheckInList)

                val polygonCheckInList = polygonList.filter {
                    var containment = Containment.UNKNOWN
                    // A polygon entry without vertices stays UNKNOWN and is dropped.
                    it.polygon?.let { polygonPositions ->
                        containment = GeoDetectHelper.isInsidePolygon(checkInLocation, polygonPositions)
                    }
                    Containment.IN == containment
                }
                checkGeoList.addAll(polygonCheckInList)
            }
            // 検出対象がない、または取得したリストのサイズが指定のサイズ以外の場合処理終了
            if (0 == detectList.size || 100 != geoDataList.size) {
                break
            }
            // Taken from the raw rows, so the next page starts after the last row fetched, parsed
            // or not.
            lastGeoId = geoDataList.last().geoID
        }

        // PPCheckInGeo配列を作成する
        val checkInGeoList = buildCheckInGeos(callDate, checkGeoList)

        // 見つけたチェックインゾーンの情報を返す
        return PP3CCheckInAvailableResult("0", null) to PPCheckInResult(checkInLocation, checkInGeoList)
    }

    /**
     * PPCheckInGeo配列を作成する
     */
    private suspend fun buildCheckInGeos(callDate: Date, geoDetectList: ArrayList<GeoDetectEntry>): ArrayList<PPCheckInGeo> {
        val checkInGeoList = ArrayList<PPCheckInGeo> ()
        geoDetectList.forEach {
            delay(1)
            val geoId = it.geoId
            val geoName = it.name

            // タグの格納
            val tagIdList = it.tagIds ?: JSONArray()
            val geoTagList = ArrayList<PPCheckInGeoTag>()
            for(index in 0 until tagIdList.length()) {
                // Each tag ID is looked up on its own; a tag with no database row gets an empty
                // name but is still listed as IN.
                val geoTagId = tagIdList[index] as Int
                // データベースからタグ名を取得する
                val geoTagName = geoContext.geoDBAccessor.getGeoTagDataListByGeoTagId(geoTagId)?.geoTagName ?: ""
                geoTagList.add(PPCheckInGeoTag(geoTagId, geoTagName, PPCheckInGeoState.IN, callDate))
            }
            // タイプを設定する
            val geoType = if("circle" == it.type) {
                PPCheckInGeoKind.CIRCLE
            } else {
                PPCheckInGeoKind.POLYGON
            }
            // 円形の場合、位置情報・半径を設定する
            val geoLocation = it.circle?.let { circleStation ->
                PPCheckInGeoLocation(circleStation.lat, circleStation.lon)
            }
            // Location and radius come from the circle geometry and the vertex list from the
            // polygon geometry, so the fields for the other kind stay null.
            val geoRadius = it.circle?.let { circleStation ->
                circleStation.radius.toDouble()
            }
            // 多角形の場合、頂点座標配列を設定する
            val geoPolygon = it.polygon?.let { polygonPositions ->
                val polygonLocationList = ArrayList<PPCheckInGeoLocation>()
                polygonPositions.map { polygon ->
                    polygonLocationList.add(PPCheckInGeoLocation(polygon.lat, polygon.lon))
                }
                polygonLocationList
            }
            val checkInGeo = PPCheckInGeo(
                geoID = geoId,
                geoName = geoName,
                checkInState = PPCheckInGeoState.IN,
                checkInUpdateDate = callDate,
                geoType = geoType,
                geoLocation =  geoLocation,
                geoRadius = geoRadius,
                geoPolygon = geoPolygon,
                geoTagList = geoTagList
            )
            checkInGeoList.add(checkInGeo)
        }
        return checkInGeoList
    }

}

/**
 * Runs on the geo thread after checkIn has returned; exceptions from updateGeo are swallowed, so
 * they never reach the looper or the caller.
 */
private fun updateGeoAtCheckIn(geoDetectCheckIn: GeoDetectCheckIn,checkInLocation: Location) {
    try {
        geoDetectCheckIn.geoContext.geoDetectManager.updateGeo(checkInLocation)
    } catch(e1: Exception){
    }
}

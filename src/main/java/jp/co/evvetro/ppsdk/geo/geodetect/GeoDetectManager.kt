/*
 * Watches nearby geo areas, both circles and polygons, and turns position changes into at, left
 * and inside events. The main path is updateGeo. With a fix, it finds nearby areas by mesh code
 * and records register and remove times. It then keeps geofences for up to 50 nearby circles, plus
 * seven watch fences around the device for polygons, and evaluates containment. detectGeo handles
 * the geofence broadcasts that those fences produce. Each accepted change is first written to the
 * geo state table, then built into a PPGEOResult and sent as an ordered broadcast inside the app;
 * the reply drives notice triggering per tag. Shared state is detectLists plus the preference keys
 * that let it be rebuilt after a restart, while the companion holds the process-wide enabled flag
 * and the start and stop logic for location updates.
 */
package jp.co.evvetro.ppsdk.geo.geodetect

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.text.TextUtils
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.text.DateFormat
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.geo.PPGEOEvent
import jp.co.evvetro.ppsdk.geo.PPGEOKind
import jp.co.evvetro.ppsdk.geo.PPGEOResult
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoContextIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDetectManagerIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoResourceManagerIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateDBEntity
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoTagDataAndNoticeDataDBEntity
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoTagDataDBEntity
import jp.co.evvetro.ppsdk.geo.l2.PP3GGeoController
import jp.co.evvetro.ppsdk.geo.l2.PP3GGeoEventReceiver
import jp.co.evvetro.ppsdk.geo.geodetect.meshcode.MeshCodeUtil
import jp.co.evvetro.ppsdk.geo.util.GeoDateUtil
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * ジオ検知管理
 */
class GeoDetectManager(
    private val sdkContext: PP3CSDKContextIF,
    private val geoContext: PP3GGeoContextIF
) :
    PP3GGeoDetectManagerIF {

    /** 位置情報リクエスト */
    private var locationRequest: LocationRequest? = null
    /** 受信のセンサークライアントことFusedLocationProvider */
    private var fusedLocationClient: FusedLocationProviderClient? = null

    /** 最後に片方向受信を要求した時の、要求間隔のミリ秒数 */
    private var lastRequestTime: Long = 0L
    /** 位置情報更新依頼の失敗フラグ */
    private var locationRequestFailed: Boolean = false
    /** 検知対象ジオ(円形, 多角形) */
    private var detectLists: Pair<ArrayList<GeoDetectEntry>, ArrayList<GeoDetectEntry>>? = null

    /**
     * Private preferences, also handed to GeoDetectTask. This class keeps two kinds of data here.
     * The first is the last mesh code list and update position, which restoreDetectList needs to
     * rebuild detectLists after a restart. The second is the last successful circle geofence
     * registration: its centre, its geo list, the resource update time it was built from and when
     * it happened.
     */
    val geoPreference =
        sdkContext.applicationContext.getSharedPreferences(
            "jp.evvetro.ppsdk3.geofence.pp3g_sharepreference",
            Context.MODE_PRIVATE
        )

    /** ジオエリア検知タスク */
    private val detectTask = GeoDetectTask(
        this,
        sdkContext,
        geoContext,
        geoPreference
    )
    /** 位置情報更新時のコールバック */
    private val locationCallbacks: HashMap<String, ((Location?) -> Boolean)?> = HashMap()

    /**
     * isGeoEnabled lives in the companion, so there is one flag per class, not per instance. setup
     * and updateState read it again, and refreshLocationRequest checks it without going through a
     * manager field.
     */
    init {
        isGeoEnabled = geoContext.geoStateAccessor.geoState
    }

    /**
     * 位置情報更新時のコールバックを登録する（位置情報更新時に連携アプリ側に通知したい場合）
     *
     * @param callBackId        コールバックを識別するID
     * @param locationUpdateCallback 更新された位置情報を受け取るクロージャ
     */
    override fun addLocationUpdateCallback(
        callBackId: String,
        locationUpdateCallback: ((Location?) -> Boolean)?
    ) {
        // Registering the same ID again replaces the earlier callback, and a null value is kept
        // but skipped when invoked. This same map object is handed to GeoDetectCheckIn in setup,
        // so callbacks added later are visible there too. updateGeo ignores the Boolean each
        // callback returns.
        locationCallbacks[callBackId] = locationUpdateCallback
    }

    /**
     * ジオフェンス検知イベントを処理する
     * @param intent 検知イベントのIntent
     */
    override fun detectGeo(intent: Intent) {
        // Handles broadcasts from the fences registered by addGeofences. Circle fences are
        // reported directly by their geo ID. The polygon watch fences only deliver a triggering
        // location, which is then used to re-evaluate all nearby circles and polygons.
        sdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "ジオ検知イベント処理 開始 [intent: $intent]",
            null
        )

        var errorMessage: String? = null
        // Every early exit sets errorMessage and leaves with return@run, so exactly one closing
        // debug log is written below, whether the event was handled or dropped.
        run {
            val event = GeofencingEvent.fromIntent(intent)
            // A null event yields an empty fence list here, but the null event itself is rejected
            // by the explicit check a few lines down.
            val geofences = event?.triggeringGeofences ?: arrayListOf()
            // The enabled flag is checked before the event contents, so events are dropped while
            // geo is disabled even when they are valid.
            if (!isGeoEnabled) {
                errorMessage = "ジオ検知イベント処理 中断(ステータス)"
                return@run
            }

            if (event == null) {
                errorMessage = "ジオ検知イベント処理 中断(ジオイベントNull)"
                return@run
            }
            // エラーチェック
            if (event.hasError()) {
                errorMessage =
                    "ジオ検知イベント処理 中断(ジオイベントエラー[ErrorCode:${event.errorCode}])"
                return@run
            }

            // 検知トリガーGeofenceが存在しない
            if (geofences.size == 0) {
                errorMessage = "ジオ検知イベント処理 中断(検知トリガーGeofenceが存在しない)"
                return@run
            }
            // ------------------------------
            // 処理
            // ------------------------------

            // 最新の状態を取得しておく（これから変化させるので）
            val geoDetectIdList: ArrayList<Int> = ArrayList()
            // Circle fences use the numeric geo ID as request ID. The polygon watch fences
            // (PolyGeoArea_0 to PolyGeoArea_5 and PolyGeoAreaLarge) all contain PolyGeoArea and
            // are skipped here, as are empty IDs.
            for (fence in geofences) {
                val requestId = fence.requestId
                if (TextUtils.isEmpty(requestId) || requestId.contains("PolyGeoArea")) {
                    continue
                }
                geoDetectIdList.add(requestId.toInt())
            }
            // State rows are read once, before any notification, so every notifyGeoTransition call
            // in the loop below compares against the state as it was when the event arrived.
            val geoStateDBEntityList: ArrayList<PP3GGeoStateDBEntity>? =
                geoContext.geoDBAccessor.getGeoStateDataListByGeoIDList(geoDetectIdList)

            val now = System.currentTimeMillis()

            // After a process restart detectLists is not in memory, so it is rebuilt from the
            // saved mesh codes and position. Without those the triggering IDs cannot be matched to
            // entries and the event is dropped.
            if (detectLists == null) {
                if (!restoreDetectList()) {
                    errorMessage = "ジオ検知イベント処理 中断(検知対象ジオ取得の復元情報が存在しない)"
                    return@run
                }
            }

            val detectLists = this.detectLists!!
            val circleArrayList = detectLists.first
            val polygonArrayList = detectLists.second

            // 変化状態(INOUT)を取得
            var containment = Containment.UNKNOWN
            // Only ENTER and EXIT are mapped; any other transition value stays UNKNOWN, which
            // notifyGeoTransition never reports.
            val transition = event.geofenceTransition
            if (Geofence.GEOFENCE_TRANSITION_ENTER == transition) { // IN
                containment = Containment.IN
            }

            if (Geofence.GEOFENCE_TRANSITION_EXIT == transition) { // OUT
                containment = Containment.OUT
            }
            // Each triggering ID is matched against the current circle list; an ID whose geo is no
            // longer in the nearby set finds no entry and is ignored.
            for (detectId in geoDetectIdList) {
                for (detectEntity in circleArrayList) {
                    if (detectId != detectEntity.geoId) {
                        continue
                    }
                    notifyGeoTransition(detectEntity, containment, geoStateDBEntityList, now)
                }
            }
            // The triggering location rechecks every nearby circle and polygon. Circles already
            // notified above are not reported twice, because checkCircleTransitions reads the
            // state table again, after the updates just made.
            event.triggeringLocation?.let {
                checkCircleTransitions(it, circleArrayList)
                checkPolygonTransitions(it, polygonArrayList)
            }
        }
        sdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            errorMessage ?: "ジオ検知イベント処理 終了",
            null
        )
    }

    override fun setup() {
        // Registers four things: the detect task, the geo notice callback, the callback run after
        // a geo resource reset, and the check-in callback that shares locationCallbacks. It then
        // re-reads the enabled flag.
        sdkContext.taskManager.addTask(detectTask, true)
        sdkContext.detectNoticeManager.setEvent(
            PP3CLibraryRelayDataEntity.EventType.geo,
            GeoNoticeCallback(this)
        )
        geoContext.geoResourceManager.addGeoResourceCompleteCallback(
            PP3GGeoResourceManagerIF.COMPLETE_CALLBACK_GEO_RESET,
            GeoResetCallback(this)
        )
        sdkContext.checkInController.addCheckInCallback(
            "geo",
            GeoDetectCheckIn(sdkContext, geoContext, locationCallbacks)
        )
        isGeoEnabled = geoContext.geoStateAccessor.geoState
    }

    /**
     * 座標更新
     * @param location 座標の位置
     */
    override fun updateGeo(location: Location?) {
        // Called with a new fix or null. Order matters here. First, transitions are checked
        // against the previous detectLists, so leaving a geo that drops out of the new nearby set
        // is still seen. Then the nearby set is rebuilt and register/remove times are written.
        // Next, circle fences and polygon watch fences are refreshed. Finally, transitions are
        // checked against the new set.
        sdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "ジオ更新処理 開始 [location: $location]",
            null
        )
        // While disabled, neither the callbacks nor any geo check runs.
        if (!isGeoEnabled) {
            sdkContext.debugLogGenerator.generateDebugLog(
                "debug",
                "ジオ更新処理 中断(ステータス)",
                null
            )
            return
        }

        // 位置情報通知用のコールバックがセットされていれば通知
        location?.let { loc ->
            locationCallbacks.forEach {
                // Callbacks only receive a location passed in by the caller; when updateGeo is
                // called with null, the last-known fallback below is not forwarded to them.
                it.value?.invoke(loc)
            }
        }
        // ------------------------------
        // 処理
        // ------------------------------

        // 位置情報がなければ端末の最終位置を使う
        val location = location
            ?: getLastKnownLocation(sdkContext.applicationContext)
            ?: return

        // Rebuilds the previous nearby set if it is not in memory, so the old-set check has
        // something to compare; if nothing was saved, detectLists becomes an empty pair and the
        // check does nothing.
        if (detectLists == null) {
            restoreDetectList()
        }

        // 旧の検知対象でジオの変化判定
        val oldLocDetector: Pair<ArrayList<GeoDetectEntry>, ArrayList<GeoDetectEntry>>? =
            detectLists
        // Geos present in both the old and new sets are checked twice in this call. The second
        // check reads the state stored by the first, so an unchanged geo is not reported again.
        oldLocDetector?.let { (arr1, arr2) ->
            // 円形の位置判定
            checkCircleTransitions(location, arr1)

            // 多角形の位置判定
            checkPolygonTransitions(location, arr2)
        }

        // メッシュコード生成
        val geoResourceMesh =
            sdkContext.appSettingAccessor.geoResourceMesh
        // The position is turned into mesh codes at the configured mesh setting. These codes are
        // saved for restoreDetectList and passed to detectNearby below.
        val meshCodeList = MeshCodeUtil.toMeshCodes(
            location.latitude,
            location.longitude,
            geoResourceMesh
        )
        // 位置情報、メッシュコード保存
        putPreference(
            "registered_mesh_code_list",
            JSONArray().apply { meshCodeList.forEach { put(it) } }.toString()
        )
        // Both keys are written before detectNearby runs, and restoreDetectList needs both of them
        // to rebuild the nearby set later.
        putPreference(
            "update_geo_location_info",
            JSONObject().apply {
                put("lat", location.latitude)
                put("lon", location.longitude)
                put("time", location.time)
            }.toString()
        )

        // 新しい位置の検知対象ジオを取得
        val newLocDetector =
            GeoDetectHelper.detectNearby(
                geoContext.geoDBAccessor,
                meshCodeList,
                location.latitude,
                location.longitude
            )
        // From here detectLists holds the new nearby set, while oldLocDetector keeps the previous
        // pair for the diff.
        detectLists = newLocDetector
        val circleArrayList = detectLists!!.first
        val polygonArrayList = detectLists!!.second

        // addDetect collects geos that entered the nearby set and removeDetect those that left it.
        // The comparison is by geoId, with circles and polygons handled separately. Example: old
        // circles {1,2} and new {2,3} give add {3} and remove {1}.
        val addDetect: ArrayList<GeoDetectEntry> = ArrayList()
        val removeDetect: ArrayList<GeoDetectEntry> = ArrayList()
        val oldCircleDetectList: ArrayList<GeoDetectEntry>
        val oldPolygonDetectList: ArrayList<GeoDetectEntry>
        if (oldLocDetector == null) {
            oldCircleDetectList = ArrayList()
            oldPolygonDetectList = ArrayList()
        } else {
            oldCircleDetectList = oldLocDetector.first
            oldPolygonDetectList = oldLocDetector.second
        }
        val newCircleDetectList = detectLists!!.first
        val newPolygonDetectList = detectLists!!.second

        // The two size checks are shortcuts for an empty side; the general branch would give the
        // same result.
        if (oldCircleDetectList.size == 0) {
            addDetect.addAll(newCircleDetectList)
        } else if (newCircleDetectList.size == 0) {
            removeDetect.addAll(oldCircleDetectList)
        } else {
            oldCircleDetectList.forEach { elm1 ->
                if (newCircleDetectList.none { it.geoId == elm1.geoId }) {
                    removeDetect.add(elm1)
                }
            }
            newCircleDetectList.forEach { elm1 ->
                if (oldCircleDetectList.none { it.geoId == elm1.geoId }) {
                    addDetect.add(elm1)
                }
            }
        }

        if (oldPolygonDetectList.size == 0) {
            addDetect.addAll(newPolygonDetectList)
        } else if (newPolygonDetectList.size == 0) {
            removeDetect.addAll(oldPolygonDetectList)
        } else {
            oldPolygonDetectList.forEach { elm1 ->
                if (newPolygonDetectList.none { it.geoId == elm1.geoId }) {
                    removeDetect.add(elm1)
                }
            }
            newPolygonDetectList.forEach { elm1 ->
                if (oldPolygonDetectList.none { it.geoId == elm1.geoId }) {
                    addDetect.add(elm1)
                }
            }
        }

        val noticeList = Pair(addDetect, removeDetect)
        // 登録・削除日時の更新
        val now = System.currentTimeMillis()
        noticeList.let { (arrAdd, arrRemove) ->
            // add
            arrAdd.forEach {
                // REGISTER and REMOVE only stamp geoRegistTime or geoRemoveTime and leave the
                // in/out state alone, so a geo that leaves the nearby set while stored as in keeps
                // that state.
                updateGeoState(it.geoId, Containment.REGISTER, now)
            }

            // remove
            arrRemove.forEach {
                updateGeoState(it.geoId, Containment.REMOVE, now)
            }
        }

        // 登録処理（円ジオ）
        run {
            // The registration state is read from preferences rather than memory, so the decision
            // whether to re-register survives restarts.
            val now = System.currentTimeMillis()
            val lastUpdateTime = geoPreference.getLong("registered_circle_geo_resource_update_time", 0L)
            // リソース更新がなく、3時間以内に前回登録位置から1km以内で登録済みなら再登録しない
            val needsCircleRegistration: Boolean =
                if (sdkContext.appSettingAccessor.geoResourceUpdateTime == lastUpdateTime) {
                    val lastRegistTime = geoPreference.getLong("registered_circle_time", 0L)
                    // Reuse needs a nonzero last time that is not in the future and at most
                    // 10800000 ms old. Example: registered at t, a check at t+7200000 passes,
                    // while t+11000000, or a clock set back before t, forces registration.
                    if (0L != lastRegistTime &&
                        now >= lastRegistTime &&
                        10800000L >= now - lastRegistTime
                    ) {
                        val lastRegistLocationInfoStr =
                            geoPreference.getString("registered_circle_location_info", null) ?: ""
                        // A missing or empty saved centre forces registration.
                        if (0 < lastRegistLocationInfoStr.length) {
                            val localLastRegistLocationInfo = JSONObject(lastRegistLocationInfoStr)
                            val localLastRegistLatitude = localLastRegistLocationInfo.getDouble("lat")
                            val localLastRegistLongitude = localLastRegistLocationInfo.getDouble("lon")

                            var results: FloatArray = FloatArray(1)
                            Location.distanceBetween(
                                location.latitude,
                                location.longitude,
                                localLastRegistLatitude,
                                localLastRegistLongitude,
                                results
                            )

                            // Registration is skipped only when the device is within 1000 m of the
                            // saved centre. Example: 800 m away gives false, so the fences are
                            // kept; 1200 m gives true, so they are registered again.
                            1000.0f < results[0]
                        } else {
                            true
                        }
                    } else {
                        true
                    }
                } else {
                    true
                }

            if (needsCircleRegistration) {
                // Captured now but saved only after the fence calls succeed, so a failure leaves
                // the old centre and list in place and the next update tries again.
                val registUpdateLocationInfo = JSONObject().apply {
                    put("lat", location.latitude)
                    put("lon", location.longitude)
                    put("time", location.time)
                }
                // The list from the last successful registration, used as the baseline for which
                // fences to remove and which to add.
                val allLastRegistFacilityInfoListStr =
                    geoPreference.getString("registered_circle_info_list", null) ?: ""
                val allLastRegistFacilityInfoList = if (0 < allLastRegistFacilityInfoListStr.length) {
                    JSONArray(allLastRegistFacilityInfoListStr)
                } else {
                    JSONArray()
                }

                // At most 50 circles are selected, in the order detectNearby returned them. The
                // rest of circleArrayList gets no geofence but is still checked by distance in
                // checkCircleTransitions.
                val allRegistFacilityInfList = JSONArray()
                for (circleEntity in circleArrayList) {
                    if (50 == allRegistFacilityInfList.length()) {
                        break
                    }

                    allRegistFacilityInfList.put(
                        JSONObject().apply {
                            put("geoId", circleEntity.geoId)
                            put("lat", circleEntity.circle!!.lat)
                            put("lon", circleEntity.circle.lon)
                            put("radius", circleEntity.circle.radius)
                        }
                    )
                }

                val registFacilityList: ArrayList<Geofence> = ArrayList()
                val removeFacilityList: ArrayList<String> = ArrayList()

                // すべて登録
                if (allLastRegistFacilityInfoList.length() == 0) {
                    // Nothing was registered before, so each selected circle becomes a
                    // never-expiring fence with ENTER and EXIT transitions. Its request ID is the
                    // geo ID as a string, which detectGeo converts back to an Int.
                    for (i in 0 until allRegistFacilityInfList.length()) {
                        val elm = allRegistFacilityInfList.getJSONObject(i)
                        val geoId = elm.optString("geoId")
                        val lat = elm.optDouble("lat")
                        val lon = elm.optDouble("lon")
                        // optInt drops any fractional part of the radius before it becomes the
                        // fence radius.
                        val radius = elm.optInt("radius").toFloat()
                        registFacilityList.add(
                            Geofence.Builder()
                                .setRequestId(geoId)
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                                .setCircularRegion(lat, lon, radius)
                                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                .build()
                        )
                    }
                } else if (allRegistFacilityInfList.length() == 0) {
                    // すべて削除
                    for (i in 0 until allLastRegistFacilityInfoList.length()) {
                        // No circle is selected now, so every previously registered ID is removed.
                        val elm = allLastRegistFacilityInfoList.getJSONObject(i)
                        removeFacilityList.add(elm.optString("geoId"))
                    }
                } else {
                    // 削除
                    for (i in 0 until allLastRegistFacilityInfoList.length()) {
                        // General case: previous IDs missing from the new list are removed, and
                        // new IDs missing from the previous list are added. IDs present in both
                        // stay registered untouched. Both checks compare the string form of geoId.
                        val elm = allLastRegistFacilityInfoList.getJSONObject(i)
                        val geoId = elm.optString("geoId")

                        var elm2isSame = false
                        for (j in 0 until allRegistFacilityInfList.length()) {
                            val elm2 = allRegistFacilityInfList.getJSONObject(j)
                            val geoId2 = elm2.optString("geoId")
                            if (geoId2 == geoId) {
                                elm2isSame = true
                                break
                            }
                        }

                        if (!elm2isSame) {
                            removeFacilityList.add(geoId)
                        }
                    }

                    // 追加
                    for (i in 0 until allRegistFacilityInfList.length()) {
                        val elm = allRegistFacilityInfList.getJSONObject(i)
                        val geoId = elm.optString("geoId")

                        var elm2isSame = false
                        for (j in 0 until allLastRegistFacilityInfoList.length()) {
                            val elm2 = allLastRegistFacilityInfoList.getJSONObject(j)
                            val geoId2 = elm2.optString("geoId")
                            if (geoId == geoId2) {
                                elm2isSame = true
                                break
                            }
                        }

                        if (!elm2isSame) {
                            val lat = elm.optDouble("lat")
                            val lon = elm.optDouble("lon")
                            val radius = elm.optInt("radius").toFloat()
                            registFacilityList.add(
                                Geofence.Builder()
                                    .setRequestId(geoId)
                                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                                    .setCircularRegion(lat, lon, radius)
                                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                    .build()
                            )
                        }
                    }
                }

                // 削除後、円ジオがあれば登録
                val isSuccess = removeGeofences(removeFacilityList) &&
                        (circleArrayList.size == 0 || addGeofences(registFacilityList))

                // 削除・登録成功時は登録内容を保存
                if (isSuccess) {
                    // All four keys are written together so the next updateGeo sees a consistent
                    // baseline. When removal succeeds and there are no circles, the empty list is
                    // saved, so the next registration treats every circle as new.
                    val updateTime = System.currentTimeMillis()
                    putPreference(
                        "registered_circle_location_info",
                        registUpdateLocationInfo.toString()
                    )
                    putPreference("registered_circle_info_list", allRegistFacilityInfList.toString())
                    putPreference(
                        "registered_circle_geo_resource_update_time",
                        sdkContext.appSettingAccessor.geoResourceUpdateTime
                    )
                    putPreference("registered_circle_time", updateTime)
                }
            }
        }

        // 多角形ジオ用の監視エリアを登録し直す
        run {
            // Polygon geos are not registered as geofences. Instead, seven circular watch fences
            // are replaced on every update: six small ones placed around the device and one large
            // one centred on it. Crossing any of them makes detectGeo recheck the polygons with
            // the triggering location.
            val forceUpdateFacility: ArrayList<String> = ArrayList()
            val smallWatchFenceCount = 6
            for (i in 0 until smallWatchFenceCount) {
                val watchFenceId = "PolyGeoArea_$i"
                forceUpdateFacility.add(watchFenceId)
            }
            val geofenceAllKey = "PolyGeoAreaLarge"
            forceUpdateFacility.add(geofenceAllKey)

            // The old watch fences are always removed first. New ones are added only if removal
            // succeeded and at least one polygon is nearby, so with no nearby polygon no watch
            // fence remains.
            if (removeGeofences(forceUpdateFacility) && polygonArrayList.size != 0) {
                val generateAreaList = ArrayList<Geofence>()
                for (i in 0 until smallWatchFenceCount) {
                    val watchFenceId = "PolyGeoArea_$i"
                    // 現在位置から方位(60度刻み)へ一定距離移動した地点を求める
                    val R = 1.5695785540320357e-05
                    val Z = Math.toRadians((i * 60 + 60).toDouble())
                    val lat0 = Math.toRadians(location.latitude)
                    val lon0 = Math.toRadians(location.longitude)
                    // asin(sin lat0 cos R + cos lat0 sin R cos Z) gives the latitude reached from
                    // lat0 after moving by angle R along bearing Z.
                    var lat = sin(lat0) * cos(R) + cos(lat0) * sin(R) * cos(Z)
                    lat = asin(lat)

                    var lon = lon0
                    // At a pole cos(lat) is zero, so the division is skipped and the start
                    // longitude is kept. Otherwise the longitude offset is derived, then wrapped
                    // with a modulo of 2π and a shift of π.
                    if (0.0 != cos(lat)) {
                        lon = lon0 - asin(sin(Z) * sin(R) / cos(lat)) + Math.PI
                        lon = (lon % (2 * Math.PI)) - Math.PI
                    }

                    val f = NumberFormat.getInstance(Locale.US)
                    f.isGroupingUsed = false
                    f.maximumFractionDigits = 6

                    var targetLat = 0.0
                    var targetLon = 0.0
                    // If parsing still fails, the coordinates stay 0.0 and that fence is built at
                    // latitude 0, longitude 0.
                    try {
                        targetLat = f.format(Math.toDegrees(lat)).toDouble()
                        targetLon = f.format(Math.toDegrees(lon)).toDouble()
                    } catch (e: NumberFormatException) {
                    }

                    // This local Location shadows the outer location only inside the loop; the
                    // large fence below uses the device position again.
                    val location = Location(watchFenceId)
                    location.longitude = targetLon
                    location.latitude = targetLat
                    generateAreaList.add(
                        Geofence.Builder()
                            .setRequestId(watchFenceId)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                            .setCircularRegion(
                                location.latitude,
                                location.longitude,
                                70.0f
                            )
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .build()
                    )
                }

                // The large watch fence is centred on the device with a 1000 m radius and goes
                // into the same batch as the six small ones.
                generateAreaList.add(
                    Geofence.Builder()
                        .setRequestId(geofenceAllKey)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                        .setCircularRegion(
                            location.latitude,
                            location.longitude,
                            1000.0f
                        )
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .build()
                )

                // All seven fences go in one call, with the INITIAL_TRIGGER_ENTER setting made in
                // addGeofences.
                addGeofences(generateAreaList)
            }
        }

        // 遷移算出・発報
        checkCircleTransitions(location, circleArrayList)
        // The final check uses the new nearby set, with state rows that each check method reads
        // afresh.
        checkPolygonTransitions(location, polygonArrayList)

        sdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "ジオ更新処理 終了",
            null
        )
    }

    /**
     * 端末の最終位置を取得する(GPS優先、なければネットワーク)
     * @param context コンテキスト
     * @return 最終位置
     */
    private fun getLastKnownLocation(context: Context): Location? {
        // Tries the GPS provider first and falls back to the network provider. A
        // SecurityException, thrown when location permission is missing, yields null, which makes
        // updateGeo return early.
        return try {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            if (manager != null) {
                manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.also { it.toString() }
                    ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)?.also { it.toString() }
            } else {
                null
            }
        } catch (e: SecurityException) {
            null
        }
    }

    /**
     *
     * @param addFenceList Geofenceの登録リスト
     * @return 登録成功可否
     */
    private fun addGeofences(addFenceList: ArrayList<Geofence>): Boolean {
        // Returns true for an empty list without contacting the service, so callers can chain it
        // after removeGeofences unconditionally.
        if (addFenceList.isEmpty()) return true
        var isSuccess = false

        //一括登録処理
        try {
            val geofencingClient: GeofencingClient =
                LocationServices.getGeofencingClient(sdkContext.applicationContext)
            val builder =
                GeofencingRequest.Builder()
            // With INITIAL_TRIGGER_ENTER, a fence that already contains the device fires ENTER
            // right after registration, so detectGeo sees the entry without any movement.
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            builder.addGeofences(addFenceList)
            val geofencingRequest = builder.build()
            // This action and the request code passed to getBroadcast must match clearGeofences,
            // which removes fences by this PendingIntent.
            val intent = Intent(sdkContext.applicationContext, PP3GGeoEventReceiver::class.java)
            intent.action = "jp.pp.geofence.detect"
            // From Android 12 (S) a PendingIntent must declare its mutability. It is mutable here
            // so the location service can add the event extras that GeofencingEvent.fromIntent
            // reads.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            val geofencePendingIntent =
                PendingIntent.getBroadcast(sdkContext.applicationContext, -1666, intent, flags)

            val task = geofencingClient.addGeofences(geofencingRequest, geofencePendingIntent)
            // Blocks the calling thread for up to 5000 ms. A timeout, an interrupted wait or a
            // failed task throws and is caught below, which leaves isSuccess false. Tasks.await
            // must not be called on the main thread.
            Tasks.await(
                task,
                5000L,
                TimeUnit.MILLISECONDS
            )
            isSuccess = task.isSuccessful
        } catch (e: Exception) {
        }

        return isSuccess
    }

    /**
     *
     * @param deleteFenceStringList Geofenceの削除リスト
     * @return 削除成功可否
     */
    private fun removeGeofences(deleteFenceStringList: ArrayList<String>): Boolean {
        // Removes fences by request ID with the same blocking 5000 ms wait as addGeofences. An
        // empty list counts as success without calling the service.
        if (deleteFenceStringList.isEmpty()) return true
        var isSuccess = false
        //一括削除処理
        try {
            val geofencingClient: GeofencingClient =
                LocationServices.getGeofencingClient(sdkContext.applicationContext)
            val task = geofencingClient.removeGeofences(deleteFenceStringList)
            Tasks.await(
                task,
                5000L,
                TimeUnit.MILLISECONDS
            )
            isSuccess = task.isSuccessful
        } catch (e: Exception) {
        }

        return isSuccess
    }

    /**
     * 指定Geoの状態を更新(DB)
     * @param geoId ジオID
     * @param containment 変化結果状態
     * @param time 発生日時(ミリ秒)
     */
    private fun updateGeoState(geoId: Int, containment: Containment, time: Long) {
        // All state times are stored as UTC text in this pattern, and buildGeoResult parses them
        // back with the same pattern, so both must change together.
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        val occurrenceTime = format.format(Date(time))
        // A null result aborts without writing anything; an empty result starts a new row whose
        // state is unknown.
        val list: ArrayList<PP3GGeoStateDBEntity>? =
            geoContext.geoDBAccessor.getGeoStateDataListByGeoIDList(arrayListOf(geoId))

        if (list == null) {
            return
        }

        // 変化に応じて該当geoIdに対して値を更新
        var model: PP3GGeoStateDBEntity
        if (0 != list.size) {
            model = list[0]
        } else {
            model = PP3GGeoStateDBEntity()
            model.geoState = "unknown"
        }

        model.geoID = geoId

        // IN and OUT store containment.value as the state and stamp geoAtTime or geoLeftTime.
        // REGISTER and REMOVE only stamp their own time. INSIDE forces the state to in, stamps
        // geoAtTime only if the geo was not in already, and always stamps geoInsideTime. Any other
        // value saves the row with only the geo ID set.
        when (containment) {
            Containment.IN -> {
                model.geoState = containment.value
                model.geoAtTime = occurrenceTime
            }

            Containment.OUT -> {
                model.geoState = containment.value
                model.geoLeftTime = occurrenceTime
            }

            Containment.REGISTER -> {
                model.geoRegistTime = occurrenceTime
            }

            Containment.REMOVE -> {
                model.geoRemoveTime = occurrenceTime
            }

            Containment.INSIDE -> {
                if ("in" != model.geoState) {
                    model.geoState = "in"
                    model.geoAtTime = occurrenceTime
                }
                model.geoInsideTime = occurrenceTime
            }

            else -> {}
        }

        // DB保存
        geoContext.geoDBAccessor.registerGeoStateData(model)
    }

    /**
     * 円形ジオの滞在判定チェック
     * @param location 現在位置
     * @param list チェック対象円エリア
     */
    private fun checkCircleTransitions(location: Location, list: ArrayList<GeoDetectEntry>) {
        // An empty list returns before touching the database.
        if (list.size == 0) {
            return
        }

        val detectIdList = ArrayList<Int>()
        list.forEach { elm ->
            detectIdList.add(elm.geoId)
        }

        // 最新の状態を取得しておく（これから変化させるので）
        val geoStateModels: ArrayList<PP3GGeoStateDBEntity>? =
            geoContext.geoDBAccessor.getGeoStateDataListByGeoIDList(detectIdList)

        // Each circle gets IN, OUT or UNKNOWN from its distance to the edge, and
        // notifyGeoTransition decides whether that counts as a change to report. An entry without
        // circle data stays UNKNOWN and is never reported.
        list.forEach { elm ->
            // INか判断
            var contains = Containment.UNKNOWN
            elm.circle?.let {
                var results: FloatArray = FloatArray(1)
                Location.distanceBetween(
                    location.latitude,
                    location.longitude,
                    it.lat, it.lon, results
                )
                // The distance to the centre minus the radius is zero or less when inside.
                // Outside, OUT is declared only beyond a margin of half the radius, capped at 1000
                // m, plus the fix accuracy; in between the result stays UNKNOWN, so a noisy fix
                // near the edge does not flip the state. Example: with radius 200 and accuracy 30,
                // a point 250 m from the centre gives 50, which is not above 130, so UNKNOWN; at
                // 350 m it gives 150, so OUT.
                val distance = results[0] - it.radius
                if (0.0f >= distance) {
                    contains = Containment.IN
                } else if (distance > min(it.radius * 0.5, 1000.0) + location.accuracy) {
                    contains = Containment.OUT
                }
            }

            // 通知
            notifyGeoTransition(elm, contains, geoStateModels, System.currentTimeMillis())
        }
    }

    /**
     * 多角形ジオの滞在判定チェック
     * @param location 現在位置
     * @param list チェック対象多角形エリア
     */
    private fun checkPolygonTransitions(location: Location, list: ArrayList<GeoDetectEntry>) {
        // Same flow as checkCircleTransitions, except containment comes from
        // GeoDetectHelper.isInsidePolygon with no distance margin. An entry without polygon data
        // stays UNKNOWN.
        if (list.size == 0) {
            return
        }

        val detectIdList = ArrayList<Int>()
        list.forEach { elm ->
            detectIdList.add(elm.geoId)
        }

        // 最新の状態を取得しておく（これから変化させるので）
        val geoStateModels: ArrayList<PP3GGeoStateDBEntity>? =
            geoContext.geoDBAccessor.getGeoStateDataListByGeoIDList(detectIdList)

        list.forEach { elm ->
            var contains = Containment.UNKNOWN
            elm.polygon?.let {
                contains = GeoDetectHelper.isInsidePolygon(location, it)
            }
            // 通知
            notifyGeoTransition(elm, contains, geoStateModels, System.currentTimeMillis())
        }
    }

    /**
     * 指定Geoの状態変化を判定し、変化していれば通知する
     * @param geoDetectEntry 対象Geofence
     * @param containment 変化状態
     * @param currentStateEntityArray 通知処理開始時のDB内ジオ状態一覧
     * @param time 発生日時(ミリ秒)
     */
    private fun notifyGeoTransition(
        geoDetectEntry: GeoDetectEntry,
        containment: Containment,
        currentStateEntityArray: java.util.ArrayList<PP3GGeoStateDBEntity>?,
        time: Long
    ) {
        // For a geo with no stored state only IN is reported, so a first sighting outside produces
        // no event.
        var isNotify: Boolean
        if (Containment.IN == containment) {
            isNotify = true
        } else {
            isNotify = false
        }

        // この対象Geofenceの前回位置(INかどうか？)を取得
        val currentEntity = currentStateEntityArray?.firstOrNull {
            geoDetectEntry.geoId == it.geoID
        }

        // すでにgeoStateDBModelがある場合
        currentEntity?.let {
            // With a stored state, IN is reported only when the state differs from
            // containment.value, and OUT only when the state is in; any other value is never
            // reported. Example: stored out then IN gives AT, stored in then OUT gives LEFT, and
            // stored in then IN gives nothing.
            when (containment) {
                Containment.IN -> {
                    // inに変化(既に一緒なら通知しない)
                    isNotify = containment.value != it.geoState
                }

                Containment.OUT -> {
                    // outに変化(既にoutなら通知しない)
                    isNotify = "in" == it.geoState
                }

                else -> {
                    isNotify = false
                }
            }
        }

        if (isNotify) {
            // Only IN and OUT reach this point, mapped to AT and LEFT. The state is written before
            // buildGeoResult runs, because the result reads geoAtTime or geoLeftTime back from the
            // database.
            val type = when (containment) {
                Containment.IN -> PPGEOEvent.AT
                Containment.OUT -> PPGEOEvent.LEFT
                else -> return
            }

            // 状態更新
            updateGeoState(geoDetectEntry.geoId, containment, time)
            // ブロードキャスト送信
            val intentResult = sendGeoEventBroadcast(buildGeoResult(geoDetectEntry, type), null)
            // 発報処理
            handleGeoEventResult(intentResult)
        }
    }

    /**
     * ジオ発報ブロードキャスト送信
     * @param geoResult ジオ結果
     * @param insidePushId インサイドプッシュID
     * @return Geoレシーバー結果
     */
    private fun sendGeoEventBroadcast(geoResult: PPGEOResult, insidePushId: Int?): Bundle? {
        // Sends the result as an ordered broadcast limited to this app's package and returns the
        // final result bundle. The final receiver runs on a new HandlerThread, so it can release
        // the latch while the calling thread waits. That thread is quit once the wait ends.
        val receiver = GeoResultReceiver(this.sdkContext)
        val intent = Intent()
        intent.action = "jp.evvetro.android.geo.event"
        intent.putExtra("intent_key_geo_result", geoResult)
        if (insidePushId != null) {
            intent.putExtra("intent_key_inside_push_id", insidePushId)
        }
        intent.setPackage(sdkContext.applicationContext.packageName)
        val handlerThread = HandlerThread("PPSDK3G:PP3GGeoDetectManager_GeoEventCheckWait")
        handlerThread.start()
        val handler = Handler(handlerThread.looper)
        sdkContext.applicationContext.sendOrderedBroadcast(
            intent,
            null,
            receiver,
            handler,
            Activity.RESULT_OK,
            null,
            null
        )
        // Waits with no timeout, so the caller stays blocked until the receiver counts the latch
        // down.
        receiver.latch.await()
        handlerThread.quit()
        return receiver.resultBundle
    }

    /**
     * ジオ発報
     * @param intentResult ジオイベント受け取った際の応答内容
     */
    private fun handleGeoEventResult(intentResult: Bundle?) {
        // Acts on the bundle returned by the ordered broadcast. It logs the event and, unless a
        // receiver cleared the continue flag, triggers notices for each tag event. Any exception
        // ends processing silently.
        if (null == intentResult) {
            return
        }

        try {
            // From Android 13 (TIRAMISU) the typed getSerializable overload is used; older
            // versions use the untyped one with a cast.
            val geoResult: PPGEOResult? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intentResult.getSerializable(
                    "intent_key_geo_result",
                    PPGEOResult::class.java
                )
            } else {
                intentResult.getSerializable("intent_key_geo_result") as PPGEOResult
            }

            // Missing keys default to -1 for the inside push ID and true for the continue flag, so
            // a receiver that leaves the bundle untouched lets processing continue.
            val receiveInsidePushId: Int = intentResult.getInt(
                "intent_key_inside_push_id",
                -1
            )

            var receiveEventContinueFlag: Boolean = intentResult.getBoolean(
                "intent_key_event_continue_flag",
                true
            )

            PPSDKManager.sharedManager(sdkContext.applicationContext)

            val geoId = geoResult!!.geoId

            val mSdkContext = PP3GGeoController.getInstance().mSdkContext
            val ppGeoContext = mSdkContext?.geoContext as PP3GGeoContextIF

            // ジオログも開始、終了全件出力する
            ppGeoContext.geoLogGenerator.generateGeoLog(geoResult, receiveEventContinueFlag)
            // The geo log is written before the flag is checked, so an event a receiver stopped is
            // still logged.
            if (!receiveEventContinueFlag) {
                return
            }

            // タグイベント処理へ
            val geoTags = geoResult.geoTags
            // Each tag event from buildGeoResult is mapped to a trigger type. NONE, set when
            // another geo of the same tag is still inside, triggers nothing.
            for (geoTag in geoTags) {
                val geoTagId = geoTag.geoTagId
                val geoTagEvent = geoTag.geoTagEvent.value
                val eventType = if (PPGEOEvent.AT == geoTag.geoTagEvent) {
                    PP3CLibraryRelayDataEntity.TriggerEventType.at
                } else if (PPGEOEvent.LEFT == geoTag.geoTagEvent) {
                    PP3CLibraryRelayDataEntity.TriggerEventType.left
                } else if (PPGEOEvent.INSIDE == geoTag.geoTagEvent) {
                    PP3CLibraryRelayDataEntity.TriggerEventType.inside
                } else {
                    // なし
                    continue
                }

                // イベントに該当するNoticeデータを取得
                val noticeDataList: java.util.ArrayList<PP3GGeoTagDataAndNoticeDataDBEntity>? = ppGeoContext.geoDBAccessor.getGeoTagDataAndNoticeDataListByGeoTagId(geoTagId)

                noticeDataList?.let {
                for (noticeDataEntity in it) {
                    // A notice row is used only when its event string equals the tag event value.
                    // For INSIDE, the row's insidePushID must also equal the received ID, so an
                    // INSIDE event fires only the notices of the push that started it. Example: a
                    // received ID of 7 matches rows with insidePushID 7, never rows with null.
                    val equalsEvent =
                        noticeDataEntity.event == geoTag.geoTagEvent.value
                    if (!equalsEvent) {
                        continue
                    }
                    val equalsInsidePush: Boolean

                    // tagがinsideの場合のinsidePushID判定
                    if (PPGEOEvent.INSIDE == geoTag.geoTagEvent) {
                        val insidePushId: Int? = noticeDataEntity.insidePushID
                        equalsInsidePush = insidePushId != null
                                && receiveInsidePushId == insidePushId
                    } else {
                        equalsInsidePush = true
                    }
                    if (equalsInsidePush) {
                        // 通知イベント発火
                        val noticeTriggerData = PP3CLibraryRelayDataEntity()

                        noticeTriggerData.noticeDataEntity =
                            PP3CLibraryRelayDataEntity.NoticeDataEntity(
                            noticeDataEntity.noticeID,
                            PP3CLibraryRelayDataEntity.EventType.geo,
                            geoId,
                            geoTagId,
                            eventType
                        )
                        // The notice is triggered through the SDK context held by
                        // PP3GGeoController, not through this manager's sdkContext.
                        mSdkContext!!.detectNoticeManager.triggerEvent(
                            PP3CLibraryRelayDataEntity.EventType.notice, noticeTriggerData
                        )
                    }
                }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * ジオ検知結果を生成する
     * @param geoEntry 対象のEntry
     * @param geoEvent 発生したイベント
     */
    private fun buildGeoResult(
        geoEntry: GeoDetectEntry,
        geoEvent: PPGEOEvent
    ): PPGEOResult {
        // Builds the result for one geo and event from its stored state row. It also builds a tag
        // result for each tag of the geo, whose event, stay start and stay time take into account
        // the other geos sharing that tag.
        val geoId = geoEntry.geoId

        // geoStateModel取得
        val stateList = geoContext.geoDBAccessor.getGeoStateDataListByGeoIDList(arrayListOf(geoId))
        val geoStateModel: PP3GGeoStateDBEntity? =
            if (stateList != null && stateList.size >= 1) {
                stateList[0]
            } else {
                null
            }

        // Tag IDs come from the entry as a JSONArray, and each element is cast to Int.
        val geoTagIds = geoEntry.tagIds ?: JSONArray()
        var geoTagDBModel: PP3GGeoTagDataDBEntity?
        var entityArray: ArrayList<PP3GGeoStateDBEntity>?
        var geoTagValue: String?
        var geoPresence: String?
        var d: Date? = null
        val tagList = ArrayList<PPGEOResult.PPGEOTagResult>()
        val tagIdsLength = geoTagIds.length()
        for (i in 0 until tagIdsLength) {
            val tagId = geoTagIds.get(i) as Int
            geoTagDBModel = geoContext.geoDBAccessor.getGeoTagDataListByGeoTagId(tagId)
            geoTagValue = geoTagDBModel?.geoTagName ?: ""
            entityArray = geoContext.geoDBAccessor.getGeoStateListByGeoTagId(tagId)
            var geoTagEvent: PPGEOEvent = geoEvent
            // Suppressing AT and LEFT while another geo of the tag is in means moving between two
            // geos of the same tag does not fire the tag again. The current geo is matched by ID
            // and ignored.
            if (entityArray != null && (geoEvent == PPGEOEvent.AT || geoEvent == PPGEOEvent.LEFT)) {
                // 同タグの他ジオに滞在中ならタグのイベントは発生させない
                for (geoStateEntity in entityArray) {
                    // 自分自身（現在処理中のエリア）は除外
                    if (geoId == geoStateEntity.geoID) continue else if ("in" == geoStateEntity.geoState
                    ) {
                        geoTagEvent = PPGEOEvent.NONE
                        break
                    }
                }
            }

            // タグとしての滞在範囲(開始, 終了)
            var range: Pair<Long, Long> = Pair(0L, 0L)
            // range is the tag's stay interval. It starts as this geo's own at/left interval and
            // grows by merging the overlapping intervals of the tag's geos. Without a state row it
            // stays (0, 0).
            geoStateModel?.let {
                val targetTime = System.currentTimeMillis()
                val atTimeStr = it.geoAtTime
                var atTimeMilli: Long =
                    atTimeStr?.let { strTime ->
                        try {
                            val format = SimpleDateFormat(
                                "yyyy/MM/dd HH:mm:ss.SSS",
                                Locale.US
                            )
                            format.timeZone = TimeZone.getTimeZone("UTC")
                            d = format.parse(strTime)
                            d!!.time
                        } catch (e: Exception) {
                            0L
                        }
                    } ?: 0L

                val leftTimeStr = it.geoLeftTime
                var leftTimeMilli: Long =
                    leftTimeStr?.let { strTime ->
                        try {
                            val format = SimpleDateFormat(
                                "yyyy/MM/dd HH:mm:ss.SSS",
                                Locale.US
                            )
                            format.timeZone = TimeZone.getTimeZone("UTC")
                            d = format.parse(strTime)
                            d!!.time
                        } catch (e: Exception) {
                            0L
                        }
                    } ?: 0L

                // leftTimeがまだ値がないか、atより小さいなら対象Geoは今も中にいるので新規leftTimeとする
                if (0L == leftTimeMilli || leftTimeMilli < atTimeMilli) {
                    // An open stay, meaning no left time or a left time older than the at time, is
                    // treated as lasting until now.
                    leftTimeMilli = targetTime
                }

                // 取得したgeoTagIdに紐づくGeoState一覧から滞在範囲を広げる
                entityArray?.let { list ->
                    val stateRage = ArrayList<Pair<Long, Long>>()
                    // Collects the interval of each geo of the tag, with open ones ended at now.
                    // Geos without a parsable at time are left out.
                    for (sub in list) {
                        val subAtTimeStr = sub.geoAtTime
                        val subAtTime = subAtTimeStr?.let { timeStr ->
                            try {
                                val format = SimpleDateFormat(
                                    "yyyy/MM/dd HH:mm:ss.SSS",
                                    Locale.US
                                )
                                format.timeZone = TimeZone.getTimeZone("UTC")
                                d = format.parse(timeStr)
                                d!!.time
                            } catch (e: Exception) {
                                0L
                            }
                        } ?: 0L

                        if (0L == subAtTime) {
                            continue
                        }

                        val subLeftTimeStr = sub.geoLeftTime
                        var subLeftTime = subLeftTimeStr?.let { timeStr ->
                            try {
                                val format = SimpleDateFormat(
                                    "yyyy/MM/dd HH:mm:ss.SSS",
                                    Locale.US
                                )
                                format.timeZone = TimeZone.getTimeZone("UTC")
                                d = format.parse(timeStr)
                                d!!.time
                            } catch (e: Exception) {
                                0L
                            }
                        } ?: 0L

                        // 滞在中なら現在時刻を終端とする
                        if (0L == subLeftTime || subLeftTime < subAtTime) {
                            subLeftTime = targetTime
                        }

                        stateRage.add(Pair(subAtTime, subLeftTime))
                    }

                    var stateRageStart: Long
                    var stateRageEnd: Long
                    var hasOld: Boolean
                    // Repeats until a full pass extends nothing. An interval that starts earlier
                    // and overlaps pulls the start back; one that starts inside and ends later
                    // pushes the end forward. Example: own [100, 500] and another [50, 120]: the
                    // first pass gives [50, 500], and the second changes nothing, which ends the
                    // loop.
                    do {
                        stateRageStart = atTimeMilli
                        stateRageEnd = leftTimeMilli
                        hasOld = false

                        for (stateInfo in stateRage) {
                            val stateInfoStart = stateInfo.first
                            val stateInfoEnd = stateInfo.second

                            if (stateInfoStart == stateRageStart) {
                                // 始端が同じなら終端の延長のみ
                                if (stateRageEnd >= stateInfoEnd) {
                                    continue
                                }
                                stateRageEnd = stateInfoEnd
                            } else if (stateInfoStart < stateRageStart) {
                                // 重ならないなら無視
                                if (stateRageStart >= stateInfoEnd) {
                                    continue
                                }

                                // 終端が延びる場合は終端もセット
                                if (stateRageEnd < stateInfoEnd) {
                                    stateRageEnd = stateInfoEnd
                                }

                                // 始端を前へ広げる
                                stateRageStart = stateInfoStart
                            } else {
                                // 範囲内で始まり、終端が大きい場合のみ拡張させる
                                if (stateInfoStart >= stateRageEnd || stateRageEnd >= stateInfoEnd) {
                                    continue
                                }
                                stateRageEnd = stateInfoEnd
                            }
                            hasOld = true
                        }

                        atTimeMilli = stateRageStart
                        leftTimeMilli = stateRageEnd
                    } while (hasOld)
                }

                range = Pair(atTimeMilli, leftTimeMilli)
            }
            val span = range.first
            // 滞在開始
            geoPresence = try {
                // The tag stay start is formatted in the storage pattern and parsed back further
                // down. Without a state row it is the epoch (0).
                d = Date(span)
                val f =
                    SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
                f.timeZone = TimeZone.getTimeZone("UTC")
                f.format(d)
            } catch (e: Exception) {
                null
            }

            // タグの滞在時間とイベント発生日時
            var tagEventTimeStr: String? = ""
            // The tag stay time depends on the tag event. AT gives 0. LEFT and INSIDE give the
            // geo's left or inside time minus the tag stay start. NONE gives the geo's left time
            // (for a LEFT geo event) or at time, minus the tag stay start. Example: a tag start of
            // 1000 and a geo left time of 4000 give 3000 for LEFT.
            val geoPresenceTime: Long =
                when (geoTagEvent) {
                    PPGEOEvent.AT -> {
                        tagEventTimeStr = geoStateModel?.geoAtTime
                        // 前回滞在してなかったので0
                        0L
                    }

                    PPGEOEvent.LEFT -> {
                        val currentLeftTime = geoStateModel?.geoLeftTime
                        val currentAtTime: Long = geoPresence?.let { geoPresenceDate ->
                            try {
                                val formatter = SimpleDateFormat(
                                    "yyyy/MM/dd HH:mm:ss.SSS",
                                    Locale.US
                                )
                                formatter.timeZone = TimeZone.getTimeZone("UTC")
                                formatter.parse(geoPresenceDate)?.time ?: 0L
                            } catch (e: Exception) {
                                0L
                            }
                        } ?: 0L

                        val currentLeftTimeMilli: Long = currentLeftTime?.let { detectSLeftTime ->
                            try {
                                val formatter: DateFormat =
                                    SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
                                formatter.timeZone = TimeZone.getTimeZone("UTC")
                                formatter.parse(detectSLeftTime)?.time ?: 0L
                            } catch (e: Exception) {
                                0L
                            }
                        } ?: 0L

                        tagEventTimeStr = geoStateModel?.geoLeftTime
                        // 前回滞在していたのでミリ秒差をセット
                        currentLeftTimeMilli - currentAtTime
                    }

                    PPGEOEvent.INSIDE -> {
                        val currentInsideTime = geoStateModel?.geoInsideTime
                        val currentAtTime: Long = geoPresence?.let { geoPresenceDate ->
                            try {
                                val f = SimpleDateFormat(
                                    "yyyy/MM/dd HH:mm:ss.SSS",
                                    Locale.US
                                )
                                f.timeZone = TimeZone.getTimeZone("UTC")
                                f.parse(geoPresenceDate)?.time ?: 0L
                            } catch (e: Exception) {
                                0L
                            }
                        } ?: 0L

                        val currentInsideTimeMilli: Long = currentInsideTime?.let { insideTime ->
                            try {
                                val f: DateFormat =
                                    SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
                                f.timeZone = TimeZone.getTimeZone("UTC")
                                f.parse(insideTime)?.time ?: 0L
                            } catch (e: Exception) {
                                0L
                            }
                        } ?: 0L

                        tagEventTimeStr = geoStateModel?.geoInsideTime
                        currentInsideTimeMilli - currentAtTime
                    }

                    // NONE still carries an event time and a duration relative to the merged tag
                    // start, even though no tag event is raised.
                    PPGEOEvent.NONE -> {
                        val currentTime = if (geoEvent == PPGEOEvent.LEFT) {
                            geoStateModel?.geoLeftTime
                        } else {
                            // それ以外は現在も滞在中とする
                            geoStateModel?.geoAtTime
                        }
                        tagEventTimeStr = currentTime

                        val currentTimeMilli: Long = currentTime?.let {
                            try {
                                val formatter: DateFormat =
                                    SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
                                formatter.timeZone = TimeZone.getTimeZone("UTC")
                                formatter.parse(it)?.time ?: 0L
                            } catch (e: Exception) {
                                0L
                            }
                        } ?: 0L

                        // タグの滞在開始からのミリ秒差をセット
                        currentTimeMilli - range.first
                    }

                    else -> {
                        0L
                    }
                }

            // 滞在開始日時
            val tagAtTime = try {
                // Empty text or a parse failure gives null for the tag's stay start, and the same
                // holds for the event time below.
                if (!TextUtils.isEmpty(geoPresence)) {
                    val formatter: DateFormat =
                        SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
                    formatter.timeZone = TimeZone.getTimeZone("UTC")
                    formatter.parse(geoPresence!!)
                } else {
                    null
                }
            } catch (e: ParseException) {
                null
            }

            val tagEventTime = try {
                if (!TextUtils.isEmpty(tagEventTimeStr)) {
                    val formatter: DateFormat =
                        SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
                    formatter.timeZone = TimeZone.getTimeZone("UTC")
                    formatter.parse(tagEventTimeStr!!)
                } else {
                    null
                }
            } catch (e: ParseException) {
                null
            }
            // geoTagValue cannot be null here, because a missing tag row yields an empty name.
            tagList.add(
                PPGEOResult.PPGEOTagResult(
                    tagId,
                    geoTagValue!!,
                    geoTagEvent,
                    geoPresenceTime,
                    tagAtTime,
                    tagEventTime
                )
            )
        }

        // ジオの滞在時間(滞在開始からの差分)
        var geoPresenceTime = 0L
        // For LEFT or INSIDE, the stored left or inside time minus the at time gives the geo-level
        // stay time. AT and all other events stay at 0, as does a missing state row.
        if (geoStateModel != null) {
            when (geoEvent) {
                PPGEOEvent.LEFT, PPGEOEvent.INSIDE -> {
                    val geoAppearTime = geoStateModel.geoAtTime
                    val geoAppear: Long =
                        geoAppearTime?.let {
                            try {
                                val format = SimpleDateFormat(
                                    "yyyy/MM/dd HH:mm:ss.SSS",
                                    Locale.US
                                )
                                format.timeZone = TimeZone.getTimeZone("UTC")
                                d = format.parse(geoAppearTime)
                                d!!.time
                            } catch (e: java.lang.Exception) {
                                0L
                            }
                        } ?: 0L

                    val lastTime = if (PPGEOEvent.LEFT == geoEvent) {
                        geoStateModel.geoLeftTime
                    } else {
                        geoStateModel.geoInsideTime
                    }

                    geoPresenceTime = lastTime?.let {
                        try {
                            val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
                            format.timeZone = TimeZone.getTimeZone("UTC")
                            val date = format.parse(it)
                            date!!.time
                        } catch (e: Exception) {
                            0L
                        }
                    } ?: 0L

                    // Example: at 10:00:00.000 and left 10:05:00.000 give 300000 ms.
                    geoPresenceTime -= geoAppear
                }

                else -> {}
            }
        }

        // 滞在開始日時を設定
        val geoAtTime: Date? = GeoDateUtil.parseDate(geoStateModel?.geoAtTime)

        // The event time is the stored time matching the event; for NONE or any other event it is
        // null.
        val geoEventTime = when (geoEvent) {
            PPGEOEvent.AT -> {
                GeoDateUtil.parseDate(geoStateModel?.geoAtTime)
            }

            PPGEOEvent.LEFT -> {
                GeoDateUtil.parseDate(geoStateModel?.geoLeftTime)
            }

            PPGEOEvent.INSIDE -> {
                GeoDateUtil.parseDate(geoStateModel?.geoInsideTime)
            }
            else -> {
                null
            }
        }

        // The kind comes from comparing the entry's type string with each PPGEOKind value;
        // anything else becomes UNKNOWN.
        val kind = when (geoEntry.type) {
            PPGEOKind.POLYGON.value -> PPGEOKind.POLYGON
            PPGEOKind.CIRCLE.value -> PPGEOKind.CIRCLE
            else -> PPGEOKind.UNKNOWN
        }

        // Polygon geos have no circle, so they are reported with location (0,0) and radius 0.
        // Their vertices go into polygonLocations instead.
        val location = PPGEOResult.PPGEOLocation(
            geoEntry.circle?.lat ?: 0.0,
            geoEntry.circle?.lon ?: 0.0
        )

        // Polygon vertices are copied in stored order; the list stays empty for circles.
        val polygonLocations = ArrayList<PPGEOResult.PPGEOLocation>()
        geoEntry.polygon?.let {
            for (elm in it) {
                polygonLocations.add(PPGEOResult.PPGEOLocation(elm.lat, elm.lon))
            }
        }

        // The geo-level radius is the circle radius as a Double, or 0.0 when there is no circle.
        return PPGEOResult(
            geoId,
            geoEntry.name,
            geoEvent,
            geoPresenceTime,
            geoAtTime,
            geoEventTime,
            kind, // Kind
            location,
            geoEntry.circle?.radius?.toDouble() ?: 0.0,
            polygonLocations,
            tagList
        )
    }

    /**
     * 位置情報の受信を開始
     *
     */
    private fun requestLocationUpdates() {
        // Does nothing unless refreshLocationRequest has set both the client and the request.
        // Updates arrive as broadcasts to PP3GGeoEventReceiver.
        fusedLocationClient?.let { fusedClient ->
            locationRequest?.let { request ->
                lastRequestTime = 300000L
                // lastRequestTime becomes nonzero and the failure flag is cleared before sending.
                // refreshLocationRequest re-requests only while lastRequestTime is 0 or the flag
                // is set, so a failed completion makes the next refresh try again.
                locationRequestFailed = false
                val intent = Intent(sdkContext.applicationContext, PP3GGeoEventReceiver::class.java)
                intent.action = "jp.pp.geofence.location.changed"
                intent.setPackage(sdkContext.applicationContext.packageName)
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
                // This action and request code must match removeLocationUpdates so that it cancels
                // the same PendingIntent.
                val geofencePendingIntent =
                    PendingIntent.getBroadcast(sdkContext.applicationContext, -1555, intent, flags)

                val task = fusedClient.requestLocationUpdates(request, geofencePendingIntent)
                task.addOnCompleteListener { onLocationRequestComplete(it) }
            }
        }
    }

    /**
     * Runs when the request task finishes. A failure, or an exception while reading the task, sets
     * the flag that refreshLocationRequest checks.
     */
    private fun onLocationRequestComplete(task: Task<Void>) {
        try {
            if (!task.isSuccessful) {
                locationRequestFailed = true
            }
        } catch (e: Exception) {
            locationRequestFailed = true
        }
    }

    /**
     * 位置情報の受信を終了
     *
     */
    private fun removeLocationUpdates() {
        // Nothing happens without a client, which is why refreshLocationRequest creates one before
        // calling this.
        fusedLocationClient?.let {
            val intent = Intent(sdkContext.applicationContext, PP3GGeoEventReceiver::class.java)
            intent.action = "jp.pp.geofence.location.changed"
            intent.setPackage(sdkContext.applicationContext.packageName)
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            val pendingIntent =
                PendingIntent.getBroadcast(sdkContext.applicationContext, -1555, intent, flags)
            val task = it.removeLocationUpdates(pendingIntent)
            task?.addOnCompleteListener { task2: Task<Void> ->
                onLocationRemoveComplete(
                    task2
                )
            }
        }
    }

    /**
     * Only a successful removal resets the request state. After a failure lastRequestTime stays
     * nonzero, so refreshLocationRequest does not request again unless the failure flag is set.
     */
    private fun onLocationRemoveComplete(task: Task<Void>) {
        try {
            if (task.isSuccessful) {
                lastRequestTime = 0L
                fusedLocationClient = null
                locationRequest = null
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Both tasks are posted to the same geo looper, so geofence clearing runs before the location
     * request refresh.
     */
    override fun updateState(sdkThread: HandlerThread) {
        // The old value is kept so that a change from enabled to disabled can be detected; only
        // that direction triggers geofence clearing.
        val wasGeoEnabled = isGeoEnabled
        isGeoEnabled = geoContext.geoStateAccessor.geoState

        val geoHandler = Handler(geoContext.geoThread.looper)

        if (wasGeoEnabled) {
            //SDK有効 → 無効
            if (!isGeoEnabled) {
                geoHandler.post {
                    onGeoDisabled()
                }
            }
        }
        val applicationContext = sdkContext.applicationContext
        // Posted in both directions. With geo disabled, refreshLocationRequest stops location
        // updates; with geo enabled, it starts them if none is active.
        geoHandler.post {
            refreshLocationRequest(applicationContext, this, forceUnregister = false)
        }
    }

    /**
     * ジオ機能無効時の処理
     */
    private fun onGeoDisabled() {
        // Exceptions are swallowed so that the posted task ends normally.
        try {
            // Geofence登録解除
            clearGeofences()
        } catch (e: Exception) {
        }
    }

    /**
     * Removes every fence added through the shared PendingIntent and marks all currently known
     * nearby geos as removed. It then empties detectLists and drops the saved circle registration,
     * so the next updateGeo registers all circles again from scratch.
     */
    private fun clearGeofences() {
        try {
            val client: GeofencingClient =
                LocationServices.getGeofencingClient(sdkContext.applicationContext)
            val intent = Intent(sdkContext.applicationContext, PP3GGeoEventReceiver::class.java)
            intent.action = "jp.pp.geofence.detect"
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            val pendingIntent =
                PendingIntent.getBroadcast(sdkContext.applicationContext, -1666, intent, flags)
            // Removing by PendingIntent drops every fence added through addGeofences, both
            // circles and the polygon watch fences. Tasks.await has no timeout here.
            val task = client.removeGeofences(pendingIntent)
            Tasks.await(task)
            // State is changed only after the service confirmed removal; otherwise everything
            // stays as it was.
            if (task.isSuccessful) {
                // 対象Geofenceを取得
                if (detectLists == null) {
                    restoreDetectList()
                }

                val removeStateDate = System.currentTimeMillis()
                detectLists?.let { (arr1, arr2) ->
                    arr1.forEach { entity ->
                        updateGeoState(
                            entity.geoId,
                            Containment.REMOVE,
                            removeStateDate
                        )
                    }

                    arr2.forEach { entity ->
                        updateGeoState(
                            entity.geoId,
                            Containment.REMOVE,
                            removeStateDate
                        )
                    }
                }

                // An empty pair rather than null, so later calls do not rebuild the nearby set
                // from the saved mesh codes, which are kept.
                detectLists = Pair(ArrayList(), ArrayList())

                geoPreference.edit().remove("registered_circle_info_list").apply()
                geoPreference.edit().remove("registered_circle_location_info").apply()
                geoPreference.edit().remove("registered_circle_geo_resource_update_time").apply()
                geoPreference.edit().remove("registered_circle_time").apply()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * 前回保存した検知範囲のデータを復元する
     * @return 復元できたか
     */
    private fun restoreDetectList(): Boolean {
        // detectLists is set to an empty pair first, so it is never null after this call, even
        // when nothing could be restored.
        detectLists = Pair(ArrayList(), ArrayList())

        val meshCodeList = ArrayList<String>()
        val meshCodeListStr = geoPreference.getString("registered_mesh_code_list", null)
        // Both the mesh code list and the update position must be saved; if either is missing the
        // result is false and detectLists stays empty.
        if (meshCodeListStr != null) {
            val meshCodeListJsonArr = JSONArray(meshCodeListStr)
            for (i in 0 until meshCodeListJsonArr.length()) {
                meshCodeList.add(meshCodeListJsonArr.getString(i))
            }
            val geoLocInfoStr = geoPreference.getString("update_geo_location_info", null)
            if (geoLocInfoStr != null) {
                val geoDetectLocationInfo = JSONObject(geoLocInfoStr)
                // The nearby set is recomputed from the database with the saved codes and
                // position, so geo data changed since the last update is taken into account.
                detectLists = GeoDetectHelper.detectNearby(geoContext.geoDBAccessor, meshCodeList, geoDetectLocationInfo.optDouble("lat"), geoDetectLocationInfo.optDouble("lon"))
                return true
            }
        }
        return false
    }


    private fun putPreference(key: String, value: Any?) {
        // Only Int, String and Long values are written; anything else, including null, returns
        // without writing. apply saves asynchronously.
        val pref = when (value) {
            is Int -> geoPreference.edit().putInt(key, value)
            is String -> geoPreference.edit().putString(key, value)
            is Long -> geoPreference.edit().putLong(key, value)
            else -> return
        }
        pref.apply()
    }


    /**
     * Holds what is not tied to one call: the enabled flag, inside-push detection, and starting or
     * stopping location updates. Both functions reach the manager's private members directly.
     */
    companion object {
        /** ジオ機能の有効フラグ */
        var isGeoEnabled: Boolean = false
            get() = field
            /**
             * Only code inside GeoDetectManager can change the flag.
             */
            private set(enabled) {
                field = enabled
            }

        /**
         * インサイド検知処理
         * 対象ジオに滞在中ならINSIDE、未判定なら現在位置で判定してAT後にINSIDEを発報する
         *
         * @param manager ジオ検知管理
         * @param insidePushId インサイドプッシュID
         */
        @JvmStatic
        fun detectInsidePush(manager: GeoDetectManager, insidePushId: Int) {
            // A null list from the database returns silently; an empty list returns with a debug
            // log.
            val geoDataList =
                manager.geoContext.geoDBAccessor.getGeoDataListByInsidePushId(insidePushId) ?: return
            if (geoDataList.size == 0) {
                manager.sdkContext.debugLogGenerator.generateDebugLog(
                    "debug",
                    "インサイド検知処理中断(インサイド検知対象が0件 [insidePushID:$insidePushId])",
                    null
                )
                return
            }

            val detectList = GeoDetectHelper.parseGeoDetectList(geoDataList)
            val geoIdList = ArrayList<Int>()
            for (geoData in geoDataList) {
                geoIdList.add(geoData.geoID)
            }
            val stateList = manager.geoContext.geoDBAccessor.getGeoStateDataListByGeoIDList(geoIdList)

            // 滞在中のジオ
            val insideList = ArrayList<GeoDetectEntry>()
            // 位置で判定が必要なジオ
            val checkList = ArrayList<GeoDetectEntry>()
            var needsLocation: Boolean
            // Geos stored as in go straight to INSIDE, while geos with another state or no row
            // need a position check first. Without any state rows, every geo is checked.
            if (stateList != null && stateList.size != 0) {
                needsLocation = false
                for (entry in detectList) {
                    val state = stateList.firstOrNull { it.geoID == entry.geoId }
                    if (state != null) {
                        if ("in" == state.geoState) {
                            insideList.add(entry)
                        } else {
                            checkList.add(entry)
                            needsLocation = true
                        }
                    } else {
                        checkList.add(entry)
                        needsLocation = true
                    }
                }
            } else {
                checkList.addAll(detectList)
                needsLocation = true
            }

            val now = System.currentTimeMillis()
            if (needsLocation) {
                // 現在位置を取得
                val location: Location? = try {
                    // The fused client is created on demand when refreshLocationRequest has not
                    // done so, and it stays on the manager afterwards.
                    if (manager.fusedLocationClient == null) {
                        manager.fusedLocationClient =
                            LocationServices.getFusedLocationProviderClient(manager.sdkContext.applicationContext)
                    }
                    val task = manager.fusedLocationClient!!.getCurrentLocation(
                        Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                        null
                    )
                    // Waits up to 5000 ms for one balanced-accuracy fix; a timeout, a failure or a
                    // null result gives null.
                    Tasks.await(task, 5000L, TimeUnit.MILLISECONDS)
                    if (task.isSuccessful) {
                        task.result
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    null
                }
                // Without a fix the method returns here, before the loop that sends INSIDE for
                // geos already stored as in.
                if (location == null) {
                    return
                }

                val atList = ArrayList<GeoDetectEntry>()
                for (entry in checkList) {
                    // Uses the same inside rules as the check methods. A circle must be within its
                    // radius, and the UNKNOWN margin zone counts as not inside. A polygon must
                    // test IN. Entries of any other type are skipped.
                    when (entry.type) {
                        "circle" -> {
                            val circle = entry.circle!!
                            val results = FloatArray(1)
                            Location.distanceBetween(
                                location.latitude,
                                location.longitude,
                                circle.lat, circle.lon, results
                            )
                            val distance = results[0] - circle.radius
                            val contains = if (0.0f >= distance) {
                                Containment.IN
                            } else if (distance > min(circle.radius * 0.5, 1000.0) + location.accuracy) {
                                Containment.OUT
                            } else {
                                Containment.UNKNOWN
                            }
                            if (Containment.IN != contains) {
                                continue
                            }
                        }

                        "polygon" -> {
                            if (Containment.IN != GeoDetectHelper.isInsidePolygon(location, entry.polygon!!)) {
                                continue
                            }
                        }

                        else -> continue
                    }
                    atList.add(entry)
                }

                // Geos found inside first get the IN state and an AT event, without the push ID.
                // They then join insideList, so they also receive INSIDE below with the push ID.
                for (entry in atList) {
                    manager.updateGeoState(entry.geoId, Containment.IN, now)
                    manager.handleGeoEventResult(
                        manager.sendGeoEventBroadcast(manager.buildGeoResult(entry, PPGEOEvent.AT), null)
                    )
                }
                insideList.addAll(atList)
            }

            // Each inside geo gets its INSIDE stamp before the result is built, so the result's
            // event time is the time of this call.
            for (entry in insideList) {
                manager.updateGeoState(entry.geoId, Containment.INSIDE, now)
                manager.handleGeoEventResult(
                    manager.sendGeoEventBroadcast(manager.buildGeoResult(entry, PPGEOEvent.INSIDE), insidePushId)
                )
            }
        }

        // ---------------------------------------------------------
        // 位置情報更新依頼の開始／停止
        fun refreshLocationRequest(
            context: Context,
            manager: GeoDetectManager,
            forceUnregister: Boolean
        ) {
            // Starts location updates when geo is enabled and both LocationUtils checks pass, and
            // stops them otherwise. With forceUnregister true and updates allowed, a request may
            // be issued and then removed in the same call. Exceptions are swallowed.
            var forceUnregister = forceUnregister
            try {
                if (isGeoEnabled
                    && LocationUtils.hasLocationPermission(context)
                    && LocationUtils.isLocationEnabled(context)
                ) {
                    // A new client and request are built only when none is active or the last one
                    // failed; otherwise the running request is left alone. The request uses
                    // balanced power accuracy with a 300000 ms interval and the same minimum
                    // interval.
                    if (0L == manager.lastRequestTime || manager.locationRequestFailed) {
                        manager.fusedLocationClient =
                            LocationServices.getFusedLocationProviderClient(context)
                        manager.locationRequest = LocationRequest.Builder(
                            Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                            300000L
                        )
                            .setMinUpdateIntervalMillis(300000L)
                            .build()
                        manager.requestLocationUpdates()
                    }
                } else {
                    // ジオ機能無効または位置情報が使えない → 位置情報更新依頼停止
                    forceUnregister = true
                }

                // A client is created when missing, because removeLocationUpdates does nothing
                // without one.
                if (forceUnregister) {
                    // 位置情報取得停止
                    if (manager.fusedLocationClient == null) {
                        manager.fusedLocationClient =
                            LocationServices.getFusedLocationProviderClient(context)
                    }
                    manager.removeLocationUpdates()
                }
            } catch (e: Exception) {
            }
        }
    }
}

/*
 * Decides whether a notice triggered locally or pushed from a server is shown, and records either
 * an impression log or a block log that gives the reason. Local notices pass a chain of gates in
 * processLocalNotification: the enabled flag, OS permission, publish window, segment, POI and
 * group conditions, app and per-notice frequency, an ordered broadcast the host app can cancel,
 * and the notification channel state. onRemotePushNotification runs a shorter chain for server
 * pushes and hands inside pushes to a geo event task. showNotification builds and posts the system
 * notification, and logNoticeBlock builds every block log. noticeEnabled is read by both entry
 * points and set by updateState, so updateState must run with an enabled state before either one
 * gets past its first check; the constructor registers a NoticeEventListener built around this
 * manager with the detect notice manager.
 */
package jp.co.evvetro.ppsdk.notice.local.notification

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.text.TextUtils

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.RemoteMessage

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NConditionsResult
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NFrequencyCheckResult
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeContextIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeEventDBEntity
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNotificationProcManagerIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NPermissionResult
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NPublishDateResult
import jp.co.evvetro.ppsdk.notice.util.NotificationUtil

import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONObject

/**
 * ローカル通知処理マネージャー
 *
 * @param sdkContext  SDKコンテキスト
 * @param noticeContext  通知コンテキスト
 *
 */
class LocalNotificationProcManager(
    val sdkContext: PP3CSDKContextIF,
    val noticeContext: PP3NNoticeContextIF
) : PP3NNotificationProcManagerIF {

    /**
     * 通知機能の有効/無効状態
     */
    var noticeEnabled = false

    /**
     * 初期化
     */
    init {
        // 検知通知呼び出しリスナーを登録
        sdkContext.detectNoticeManager.setEvent(
            PP3CLibraryRelayDataEntity.EventType.notice,
            NoticeEventListener(this)
        )
    }

    /**
     * 状態更新処理
     * @param sdkThread SDKスレッド
     */
    override fun updateState(sdkThread: HandlerThread) {
        // 状態を保持
        this.noticeEnabled = this.noticeContext.noticeStateAccessor.noticeState
    }

    /**
     * ローカル通知を実行する
     *
     * @param detectedData  発火データ
     */
    fun processLocalNotification(
        detectedData: PP3CLibraryRelayDataEntity
    ) {
        // Block paths follow one pattern: they set triggerInfo and logComment and leave the let
        // block with return@let, so a single logNoticeBlock call after the block sends their log.
        // Paths that reach the host-app broadcast log for themselves and return from the method
        // directly. A relay entity without a notice entity, or an ID missing from the database,
        // reaches neither pattern and writes only this start line.
        this.sdkContext.debugLogGenerator.generateDebugLog(
            "debug", "ローカル通知処理開始", null
        )

        // These locals collect what the failing gate saw, and the deferred logNoticeBlock call
        // reads them. A later gate clears arrays from gates that already passed, so the block log
        // describes only the condition that failed.
        var triggerInfo: NoticeTriggerInfo? = null
        var frequencyCheckResultApp: PP3NFrequencyCheckResult? = null
        var frequencyCheckResultNotice: PP3NFrequencyCheckResult? = null
        // continueFlg takes the host app's answer once the broadcast returns; every block path
        // before the broadcast leaves it false.
        var continueFlg = false
        var noticePermissionResult: PP3NPermissionResult? = null
        var noticePublishDateResult: PP3NPublishDateResult? = null
        var segmentsArray: JSONArray? = null
        var poiArray: JSONArray? = null
        var groupArray: JSONArray? = null

        // Reason text for the deferred block log. It is sent only when triggerInfo was set
        // alongside it.
        var logComment = ""

        // noticeEnabled stays false until updateState copies an enabled state, so a call made
        // before that only writes this debug line and returns.
        if (!this.noticeEnabled) {
            // 通知機能「無効」から呼び出されるとここに来る
            this.sdkContext.debugLogGenerator.generateDebugLog(
                "debug", "ローカル通知処理中断(ステータス)", null
            )
        } else {
            // When the relay data carries no notice entity, nothing in this block runs,
            // triggerInfo stays null and no block log is written.
            detectedData.noticeDataEntity?.let {
                val noticeDataEntry =
                    this.noticeContext.noticeDBAccessor.getNoticeDataByNoticeID(
                        it.notificationId
                    )

                // An unknown notificationId ends processing with no block log and no end debug
                // line.
                if (noticeDataEntry == null) {
                    // 抑制ログを入れない(テーブルになし)
                } else {
                    val noticeData = noticeDataEntry.noticeData

                    // org.json getString throws JSONException when type, publish_start or
                    // publish_end is missing, and nothing in this method catches it.
                    val json = JSONObject(noticeData)

                    // タイプ確認
                    val type = json.getString("type")

                    // typeがnotification_bar以外なら処理を継続する
                    if (type == "notification_bar") {
                        // 通知権限チェック
                        val noticeManagerCompat = NotificationManagerCompat.from(
                            this.sdkContext.applicationContext
                        )
                        // The OS-level permission gate applies only to notification_bar notices;
                        // other types go straight to the publish window check. When it blocks, the
                        // log carries osPermission = false and no frequency or condition data.
                        if (!noticeManagerCompat.areNotificationsEnabled()) {
                            // 抑制時の処理
                            triggerInfo = NoticeTriggerInfo(
                                id = it.notificationId,
                                kind = it.triggerKind.toString(),
                                noticeId = it.triggerId,
                                noticeTagId = it.triggerTagId,
                                triggerEvent = it.triggerEvent
                            )

                            noticePermissionResult = PP3NPermissionResult(
                                osPermission = false
                            )

                            logComment = "通知設定OFF/通知権限拒否"

                            // 抑制ログ送信へ
                            return@let
                        }
                    }

                    // 公開期間を取得する
                    val publishStart = json.getString("publish_start")
                    // Both fields must be present, but either may be an empty string; an empty
                    // string skips parsing below and leaves its duration at 0.
                    val publishEnd = json.getString("publish_end")

                    // 公開開始までのミリ秒数
                    var duration = 0L
                    // duration is the time in milliseconds until publish_start, clamped at 0.
                    // Example: a start of 10:00:30 checked at 10:00:00 gives 30000; a start
                    // already past gives a negative value that becomes 0.
                    if (!TextUtils.isEmpty(publishStart)) {
                        // The formatter parses wall-clock text in the device's default time zone.
                        // Text that does not match the pattern makes parse throw ParseException.
                        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN)
                        val publishStartDate = sdf.parse(publishStart)
                        val nowDate = Date()
                        if (publishStartDate != null) {
                            duration = publishStartDate.time - nowDate.time

                            if (0 > duration) {
                                duration = 0
                            }
                        }
                    }

                    // 公開終了までのミリ秒数
                    var durationEnd = 0L
                    // durationEnd is the time left before publish_end, also clamped at 0. An end
                    // that has passed and an empty publish_end both leave it at 0, and the gate
                    // below treats that as outside the window.
                    if (!TextUtils.isEmpty(publishEnd)) {
                        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN)
                        val publishEndDate = sdf.parse(publishEnd)
                        val nowDate = Date()
                        if (publishEndDate != null) {
                            durationEnd = publishEndDate.time - nowDate.time

                            if (0 > durationEnd) {
                                durationEnd = 0
                            }
                        }
                    }

                    // Blocks when the window has ended or has no end, or when it opens more than
                    // 59 seconds from now. Example: a start 30 s ahead with an end tomorrow gives
                    // duration 30000 and a positive durationEnd, so it passes; a start 90 s ahead
                    // gives 90000 > 59000 and blocks.
                    if (durationEnd <= 0L || duration > 59 * 1000L) {

                        // 抑制時処理
                        triggerInfo = NoticeTriggerInfo(
                            id = it.notificationId,
                            kind = it.triggerKind.toString(),
                            noticeId = it.triggerId,
                            noticeTagId = it.triggerTagId,
                            triggerEvent = it.triggerEvent
                        )

                        // The block log records the raw publish strings together with the current
                        // time in the same pattern. If formatting fails, now is recorded as an
                        // empty string and the log is still written.
                        noticePublishDateResult = PP3NPublishDateResult(
                            publishStart = publishStart,
                            publishEnd = publishEnd,
                            now = try {
                                // Calendar and formatter both use the default time zone, so now is
                                // written in the same zone that the publish strings were parsed
                                // in.
                                val cal = Calendar
                                    .getInstance(TimeZone.getTimeZone(TimeZone.getDefault().id))
                                val sdf = SimpleDateFormat(
                                    "yyyy-MM-dd HH:mm:ss", Locale.US
                                )
                                sdf.timeZone = TimeZone.getDefault()
                                sdf.format(cal.time)
                            } catch (e: Exception) {
                                ""
                            }
                        )

                        logComment = "通知掲載期間外"

                        // 抑制ログ送信へ
                        return@let
                    }

                    // The segment, POI and group gates run in that order, each only when its key
                    // is present under conditions. A missing key, or an empty poi or group array,
                    // lets that gate pass.
                    if(json.has("conditions")) {
                        // 公開状態判定(conditionsが存在する場合のみ判定)
                        val conditions = json.getJSONObject("conditions")

                        if(conditions.has("segments")) {
                            // セグメント判定をする
                            segmentsArray = conditions.getJSONArray("segments")
                            // Each segment entry becomes one SegmentConditionMap: andor sets
                            // andOr, and every other key, with sk_ removed, maps to its array of
                            // values. Example: {andor: AND, sk_age: [20, 30]} gives andOr AND and
                            // age mapped to [20, 30].
                            val segmentList = java.util.ArrayList<SegmentConditionMap>()
                            // Any JSON error stops parsing silently. Maps added before the error
                            // stay in segmentList, and later entries are dropped.
                            try {
                                for (index in 0 until segmentsArray.length()) {
                                    // Each element of segments must be an object; getJSONObject
                                    // throws otherwise, and the catch below absorbs it.
                                    val dataItem = segmentsArray.getJSONObject(index)

                                    val map = SegmentConditionMap()

                                    val iterator = dataItem.keys()
                                    while (iterator.hasNext()) {
                                        val key = iterator.next()
                                        if (key == "andor") {
                                            // and_orを取得
                                            map.andOr = dataItem.getString("andor")
                                        } else {
                                            // replace removes every occurrence of sk_ in the key,
                                            // not only a leading one.
                                            val key2 = key.replace("sk_", "", false)

                                            if (dataItem.has(key)) {
                                                // A value that is not a JSON array throws here and
                                                // ends parsing for this and all later entries.
                                                val value = dataItem.getJSONArray(key)
                                                val segData = Array(value.length()) {
                                                    value.getString(it)
                                                }
                                                map.put(key2, segData)

                                            }
                                        }
                                    }
                                    segmentList.add(map)

                                }
                            } catch (e: Exception) {
                            }


                            // segmentFlg records whether any one map matched. It stays false when
                            // the user has no segments, so a non-empty condition list then blocks.
                            var segmentFlg = false

                            // set: segment Data
                            if (0 != segmentList.size) {
                                // The user's segments are looked up by the stripped key, so sk_age
                                // in a condition is compared against the user's age segment.
                                val userData =
                                    this.sdkContext.userDataManager.getUserSegmentAll()

                                if (null != userData && userData.size != 0) {

                                    // Maps are tried in order and the first match ends the search.
                                    // Within a map, each key's values are compared with the user's
                                    // value for that key; without AND one matching key is enough,
                                    // and with AND every key must match. Example: AND map {age:
                                    // [20, 30], area: [13]} against user age 30, area 13 gives
                                    // count 2, equal to the 2 keys, so it matches; area 14 leaves
                                    // count at 1 and the next map is tried.
                                    outer@ for (map in segmentList) {
                                        // セグメント条件判定
                                        var count = 0
                                        for ((key, value) in map) {
                                            // ユーザー情報のセグメント
                                            val userSegment = userData[key]

                                            // ユーザーセグメント情報が存在する、 または、and判定の時
                                            var segmentInclude = false
                                            for (inc in value) {
                                                // A user who has no value for this key cannot match
                                                // it; break and continue both leave segmentInclude
                                                // false, so the key simply does not count.
                                                if (userSegment == null) {
                                                    if (map.andOr == "AND") {
                                                        break
                                                    } else {
                                                        // and判定ではない時は次で実行する
                                                        continue
                                                    }
                                                }
                                                // Matching is exact string equality between one
                                                // listed value and the user's single value for the
                                                // key.
                                                if (userSegment == inc) {
                                                    segmentInclude = true
                                                    break
                                                }
                                            }

                                            if (segmentInclude) {
                                                // anyの場合は1つ存在すれば即座にtrue
                                                if (map.andOr != "AND") {
                                                    segmentFlg = true
                                                    break@outer
                                                } else {
                                                    // 全セグメントが一致していればtrue
                                                    count++
                                                    if (map.andOr == "AND" && map.keys.size == count) {
                                                        // count only grows for keys that matched, so
                                                        // reaching map.keys.size means all keys in this map
                                                        // matched.
                                                        segmentFlg = true
                                                        break@outer
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // セグメント条件が空の場合は一致扱い
                                segmentFlg = true
                            }

                            // On segment failure the block log carries segmentsArray with the
                            // user's segments, while poiArray and groupArray are still null
                            // because their gates have not run.
                            if (!segmentFlg) {
                                // セグメント条件アンマッチ

                                // 抑制時処理
                                triggerInfo = NoticeTriggerInfo(
                                    id = it.notificationId,
                                    kind = it.triggerKind.toString(),
                                    noticeId = it.triggerId,
                                    noticeTagId = it.triggerTagId,
                                    triggerEvent = it.triggerEvent
                                )

                                logComment = "セグメント条件不一致"

                                // 抑制ログ送信へ
                                return@let

                            }
                        }

                        if(conditions.has("poi")) {
                            // POI判定をする
                            poiArray = conditions.getJSONArray("poi")

                            // An empty poi array passes; otherwise at least one entry has to
                            // match.
                            if(poiArray.length() != 0) {
                                // User info is read fresh for this gate and again for the group
                                // gate and the block log.
                                val userInfo = this.noticeContext.noticeUserInfoAccessor.getUserInfo()

                                // Missing user info, or user info with none of home, work and
                                // other set, blocks before any entry is read.
                                val poiFlg = if(null == userInfo || (userInfo.getHome() == null && userInfo.getWork() == null && userInfo.getOther() == null)) {
                                    // ユーザー情報に位置タグが設定されていない場合 → マッチなし
                                    false
                                } else {
                                    var poiMatched = false

                                    // Each poi entry holds a POI label array and one
                                    // geoareatag_id. The entry matches when any label names a user
                                    // location list that contains that ID. Example: POI [HOME,
                                    // WORK] with geoareatag_id g1 matches a user whose home list
                                    // contains g1.
                                    for(index in 0 until poiArray.length()) {
                                        // 配列内の1件の位置タグ情報
                                        val dataItem = poiArray.getJSONObject(index)

                                        // いずれかのPOIが一致すればtrue
                                        val dbPOI = dataItem.getJSONArray("POI")
                                        val pois = Array(dbPOI.length()) {
                                            dbPOI.getString(it)
                                        }

                                        // locationtag ID
                                        val geoAreaId = dataItem.getString("geoareatag_id")


                                        for(p in 0 until pois.count()) {
                                            val n = pois[p]

                                            when {
                                                // Only the labels HOME, WORK and OTHER are handled;
                                                // any other label matches nothing and the next label
                                                // is tried.
                                                n == "HOME" && userInfo.getHome() != null && userInfo.getHome().contains(geoAreaId) -> {
                                                    poiMatched = true
                                                    break
                                                }
                                                n == "WORK" && userInfo.getWork() != null && userInfo.getWork().contains(geoAreaId) -> {
                                                    poiMatched = true
                                                    break
                                                }
                                                (n == "OTHER" && userInfo.getOther() != null && userInfo.getOther().contains(geoAreaId)) -> {
                                                    poiMatched = true
                                                    break
                                                }
                                            }

                                            if(poiMatched) {
                                                break
                                            }
                                        }
                                        // A match in any entry stops the scan of the remaining poi
                                        // entries.
                                        if(poiMatched) {
                                            break
                                        }
                                    }
                                    poiMatched
                                }

                                // On POI failure segmentsArray is cleared because that gate
                                // passed, so the block log carries only the POI array and the
                                // user's location info.
                                if(!poiFlg) {
                                    // POI条件アンマッチ
                                    segmentsArray = null

                                    // 抑制時処理
                                    triggerInfo = NoticeTriggerInfo(
                                        id = it.notificationId,
                                        kind = it.triggerKind.toString(),
                                        noticeId = it.triggerId,
                                        noticeTagId = it.triggerTagId,
                                        triggerEvent = it.triggerEvent
                                    )

                                    logComment = "POI条件不一致"

                                    // 抑制ログ送信へ
                                    return@let
                                }
                            }
                        }

                        if(conditions.has("group")) {
                            // group判定をする
                            groupArray = conditions.getJSONArray("group")
                            // As with poi, an empty group array passes and a non-empty one needs
                            // one matching inner array.
                            if(groupArray.length() != 0) {
                                val userInfo = this.noticeContext.noticeUserInfoAccessor.getUserInfo()

                                // A user without member group IDs fails every non-empty group
                                // condition.
                                val groupFlg = if(null == userInfo || userInfo.getMemberGroupId() == null ) {
                                    // ユーザー情報にグループIDなしの状態に対してグループIDが設定されている場合 → マッチなし
                                    false
                                } else {
                                    var groupMatched = false

                                    // group is an array of arrays: inner arrays are alternatives,
                                    // and one matches only when every ID in it appears among the
                                    // user's group IDs. Example: [[a, b], [c]] against user groups
                                    // [b, c] fails [a, b] with a count of 1 out of 2, then matches
                                    // [c].
                                    for(index in 0 until groupArray.length()) {
                                        // 配列内の1個のgroup条件
                                        val dataSet = groupArray.getJSONArray(index)

                                        // Inner entries are read as strings, so group IDs are
                                        // compared as text.
                                        val partGroup = Array(dataSet.length()) {
                                            dataSet.getString(it)
                                        }
                                        var matchedCount = 0

                                        // matchedCount counts set members found among the user's
                                        // group IDs. An empty inner array never matches because the
                                        // loop body never runs.
                                        for(n in 0 until partGroup.count()) {
                                            for(member in userInfo.getMemberGroupId()) {
                                                if(partGroup[n] == member) {
                                                    matchedCount++
                                                    break
                                                }
                                            }
                                            // Each ID adds at most one to matchedCount, so it can
                                            // equal the set size only after the last ID has been
                                            // checked.
                                            if(matchedCount == partGroup.size) {
                                                // すべての要素が含まれている
                                                groupMatched = true
                                                break
                                            }
                                        }
                                        if(groupMatched) {
                                            break
                                        }
                                    }
                                    groupMatched
                                }
                                // On group failure the segment and POI arrays are cleared, so only
                                // the group array and user info reach the block log.
                                if(!groupFlg) {
                                    // グループ条件アンマッチ
                                    segmentsArray = null
                                    poiArray = null

                                    // 抑制時処理
                                    triggerInfo = NoticeTriggerInfo(
                                        id = it.notificationId,
                                        kind = it.triggerKind.toString(),
                                        noticeId = it.triggerId,
                                        noticeTagId = it.triggerTagId,
                                        triggerEvent = it.triggerEvent
                                    )

                                    logComment = "グループ条件不一致"

                                    // 抑制ログ送信へ
                                    return@let
                                }
                            }
                        }

                    }

                    // フリークエンシー判定に使う現在時刻
                    val nowDate = Date()

                    // Frequency runs only after every condition passed. The app-wide check comes
                    // first, and the per-notice check reuses the same nowDate.
                    val checkResult = this.noticeContext.frequencyController.checkAppFrequency(
                        it.notificationId,
                        nowDate
                    )

                    // APPフリークエンシーチェック、通知フリークエンシーチェック
                    frequencyCheckResultApp = checkResult
                    // Only an app check that passes leads on. A notice without a frequency object
                    // goes through the else branch below, which shows it after the app check
                    // alone.
                    if(checkResult.checkResult) {

                        // 通知フリークエンシーチェック
                        if(json.has("frequency")) {
                            val freqData = json.getJSONObject("frequency")

                            // The per-notice check is keyed by the database entry's noticeID and
                            // receives the notice's own frequency object.
                            val checkResult2 = this.noticeContext.frequencyController.checkNoticeFrequency(
                                noticeDataEntry.noticeID,
                                freqData,
                                nowDate
                            )
                            frequencyCheckResultNotice = checkResult2

                            // Once both frequency checks pass, the host app gets an ordered
                            // onNotificationWillPush broadcast, and this thread waits for the
                            // outcome before anything is shown or logged.
                            if(checkResult2.checkResult) {

                                // 通知押下有無

                                // 同期でレシーバーを実行しその結果で判定する
                                val clickCheckReceiver =
                                    ClickCheckReceiver(this.sdkContext)

                                // 判定フラグ
                                val needHandOver: Boolean

                                // The broadcast carries the notice's text, data, URL, channel ID
                                // and publish window. setPackage limits delivery to receivers in
                                // the host application's own package.
                                val intent = Intent("jp.evvetro.ppsdk3.android.notice.message")
                                intent.putExtra("messageType", "onNotificationWillPush")
                                intent.putExtra("notification_id", it.notificationId.toString())
                                intent.putExtra("notification_title", json.optString("title", ""))
                                intent.putExtra("notification_message", json.optString("message", ""))
                                intent.putExtra("notification_data", json.optString("data", ""))
                                intent.putExtra("notification_url", json.optString("url", ""))
                                intent.putExtra("notification_ch", "jp.evvetro.ppsdk3.android.notice.ChannelId")
                                intent.putExtra("jp.evvetro.ppsdk3.android.notice.pushStart", publishStart)
                                intent.putExtra("jp.evvetro.ppsdk3.android.notice.pushEnd", publishEnd)
                                intent.setPackage(this.sdkContext.applicationContext.packageName)

                                // クリック判定用スレッドは指定をする
                                val clickCheckThread =
                                    HandlerThread("PPSDK3N:NoticeController_ClickCheckWait")
                                // The final result goes to clickCheckReceiver on a separate
                                // HandlerThread because the calling thread blocks on the latch
                                // below; a receiver scheduled on a thread that is waiting there
                                // could never run.
                                clickCheckThread.start()
                                val clickCheckHandler = Handler(clickCheckThread.looper)

                                // Initial code 1 is sent with no initial data. As the result
                                // receiver of an ordered broadcast, clickCheckReceiver runs after
                                // every matching receiver in the app.
                                sdkContext.applicationContext.sendOrderedBroadcast(
                                    intent,
                                    null,
                                    clickCheckReceiver,
                                    clickCheckHandler,
                                    1,
                                    null,
                                    null
                                )

                                // await is called with no timeout, so processing stays here until
                                // clickCheckReceiver releases the latch.
                                clickCheckReceiver.latch.await()

                                // リソースを破棄する
                                clickCheckThread.quit()

                                // レシーバーからの戻り値をセットする
                                needHandOver = clickCheckReceiver.isCanceled

                                // アプリに渡す場合は、戻り値がFALSEの場合のみ
                                continueFlg = !(needHandOver)

                                // 通知表示処理(ログを含む)

                                val logData = PP3NNoticeEventDBEntity()
                                // The same imp event entity is registered for data,
                                // notification_bar and other types. For notification_bar it is
                                // registered only after the channel check and showNotification.
                                logData.noticeID = it.notificationId
                                logData.noticeAction = "imp"

                                // Data notices record the impression whatever the app answered,
                                // and then also reach the imp log below.
                                if(json.getString("type") == "data") {
                                    // Data通知は通知表示しない
                                    this.noticeContext.noticeEventDBAccessor.registerNoticeEventData(logData)
                                } else if (continueFlg) {
                                    // A notification_bar notice blocked by its channel returns
                                    // before registration, so it leaves no imp event.
                                    if (json.getString("type") == "notification_bar") {
                                        // 通知バー表示

                                        // 通知情報取得
                                        val notice: MutableMap<String, String> =
                                            java.util.HashMap()
                                        // getString requires title, message and url here, unlike
                                        // the optString calls that filled the broadcast extras.
                                        notice["title"] = json.getString("title")
                                        notice["message"] = json.getString("message")
                                        notice["url"] = json.getString("url")

                                        // Notification channels exist only from Android 8.0, so
                                        // older devices skip the channel check.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            val noticeManagerCompat =
                                                NotificationManagerCompat.from(
                                                    this.sdkContext.applicationContext
                                                )
                                            val channel = noticeManagerCompat.getNotificationChannel(
                                                "jp.evvetro.ppsdk3.android.notice.ChannelId")

                                            // IMPORTANCE_NONE means this channel was switched
                                            // off. A null channel means it was never created, so
                                            // the notice proceeds and showNotification creates
                                            // the channel.
                                            if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) {
                                                // 通知チャンネルOFFのため抑制
                                                this.logNoticeBlock(
                                                    triggerInfo = NoticeTriggerInfo(
                                                        id = it.notificationId,
                                                        kind = it.triggerKind.toString(),
                                                        noticeId = it.triggerId,
                                                        noticeTagId = it.triggerTagId,
                                                        triggerEvent = it.triggerEvent
                                                    ),
                                                    appCheck = null,
                                                    noticeCheck = null,
                                                    continuePush = continueFlg,
                                                    noticePermissionResult = PP3NPermissionResult(
                                                        channelPermission = false
                                                    ),
                                                    noticePublishDateResult = null,
                                                    segments = null,
                                                    poiData = null,
                                                    groupData = null,
                                                    comment = "PPSDK通知チャンネルOFF",
                                                    isBroadcastReturn = true
                                                )

                                                // Block paths inside this branch call logNoticeBlock
                                                // directly with isBroadcastReturn true and return,
                                                // so they bypass the deferred block log after the
                                                // let block.
                                                this.sdkContext.debugLogGenerator.generateDebugLog(
                                                    "debug", "ローカル通知処理終了", null
                                                )
                                                return
                                            }
                                        }

                                        // sendBroadcast false makes showNotification read the
                                        // publish window back from the database by this ID.
                                        this.showNotification(noticeDataEntry.noticeID.toString(), notice, it, false)

                                        this.noticeContext.noticeEventDBAccessor.registerNoticeEventData(logData)
                                    } else {
                                        // 通知バー以外は表示せずに記録のみ
                                        this.noticeContext.noticeEventDBAccessor.registerNoticeEventData(logData)
                                    }

                                } else {
                                    // アプリ戻り値FALSEのため抑制
                                    this.logNoticeBlock(
                                        triggerInfo = NoticeTriggerInfo(
                                            id = it.notificationId,
                                            kind = it.triggerKind.toString(),
                                            noticeId = it.triggerId,
                                            noticeTagId = it.triggerTagId,
                                            triggerEvent = it.triggerEvent
                                        ),
                                        appCheck = null,
                                        noticeCheck = null,
                                        continuePush = continueFlg,
                                        noticePermissionResult = null,
                                        noticePublishDateResult = null,
                                        segments = null,
                                        poiData = null,
                                        groupData = null,
                                        comment = "アプリ戻り値FALSE",
                                        isBroadcastReturn = true
                                    )

                                    this.sdkContext.debugLogGenerator.generateDebugLog(
                                        "debug", "ローカル通知処理終了", null
                                    )
                                    return
                                }

                                // IMPログ作成
                                val trigger = JSONObject()
                                // The imp log trigger holds the notice ID, and target gets kind
                                // plus only the trigger fields that are set, the same shape
                                // logNoticeBlock builds.
                                trigger.put("id", it.notificationId)
                                val target = JSONObject()
                                target.put("kind", it.triggerKind.toString())
                                if (it.triggerId != null) {
                                    target.put("id", it.triggerId)
                                }
                                if (it.triggerTagId != null) {
                                    target.put("tag_id", it.triggerTagId)
                                }
                                if (it.triggerEvent != null) {
                                    target.put("event", it.triggerEvent)
                                }

                                // 共通ログ情報
                                val push = JSONObject()
                                // continue can be false here only for data notices, because other
                                // types return earlier when the app cancels.
                                push.put("continue", continueFlg)
                                push.put(
                                    "channel_id",
                                    "jp.evvetro.ppsdk3.android.notice.ChannelId"
                                )

                                push.put(
                                    "channel_label",
                                    NotificationUtil.getNoticeChannelName(this.sdkContext)
                                )
                                // Only the icon resource name is logged; it is empty when
                                // getNoticeIconInfo fell back to the application icon.
                                push.put("icon", this.getNoticeIconInfo().first)

                                // 掲載ログ(impログ)生成
                                this.noticeContext.noticeLogGenerator.createNoticeImpLog(
                                    trigger = trigger,
                                    freqCheckApp = frequencyCheckResultApp,
                                    freqCheckNotice = frequencyCheckResultNotice,
                                    targetJSON = target,
                                    push = push
                                )

                                // Only paths that reach the imp log or block after the broadcast
                                // write this end line; block paths from the let block do not.
                                this.sdkContext.debugLogGenerator.generateDebugLog(
                                    "debug", "ローカル通知処理終了", null
                                )
                                return

                            } else {
                                // 通知フリークエンシーアンマッチ
                                continueFlg = false
                                // On a per-notice frequency failure the app result is cleared and
                                // the notice result kept, so the block log shows only the check
                                // that failed; the condition arrays are cleared because those
                                // gates passed.
                                frequencyCheckResultApp = null
                                segmentsArray = null
                                poiArray = null
                                groupArray = null

                                // 抑制時処理
                                triggerInfo = NoticeTriggerInfo(
                                    id = it.notificationId,
                                    kind = it.triggerKind.toString(),
                                    noticeId = it.triggerId,
                                    noticeTagId = it.triggerTagId,
                                    triggerEvent = it.triggerEvent
                                )

                                logComment = "通知フリークエンシー制限"

                                // 抑制ログ送信へ
                                return@let
                            }

                        } else {
                            // Without a frequency object this path repeats the broadcast, display
                            // and logging steps of the branch above.
                            frequencyCheckResultNotice = null
                            // 通知フリークエンシーなし、通知表示処理

                            // 同期でレシーバーを実行しその結果で判定する
                            val clickCheckReceiver =
                                ClickCheckReceiver(this.sdkContext)

                            // 判定フラグ
                            val needHandOver: Boolean

                            // The broadcast extras match those of the frequency branch, so the
                            // host app cannot tell from them whether a per-notice frequency rule
                            // existed.
                            val intent = Intent("jp.evvetro.ppsdk3.android.notice.message")
                            intent.putExtra("messageType", "onNotificationWillPush")
                            intent.putExtra("notification_id", it.notificationId.toString())
                            intent.putExtra("notification_title", json.optString("title", ""))
                            intent.putExtra("notification_message", json.optString("message", ""))
                            intent.putExtra("notification_data", json.optString("data", ""))
                            intent.putExtra("notification_url", json.optString("url", ""))
                            intent.putExtra("notification_ch", "jp.evvetro.ppsdk3.android.notice.ChannelId")
                            intent.putExtra("jp.evvetro.ppsdk3.android.notice.pushStart", publishStart)
                            intent.putExtra("jp.evvetro.ppsdk3.android.notice.pushEnd", publishEnd)
                            intent.setPackage(this.sdkContext.applicationContext.packageName)

                            // クリック判定用スレッドは指定をする
                            val clickCheckThread =
                                HandlerThread("PPSDK3N:NoticeController_ClickCheckWait")
                            clickCheckThread.start()
                            val clickCheckHandler = Handler(clickCheckThread.looper)

                            sdkContext.applicationContext.sendOrderedBroadcast(
                                intent,
                                null,
                                clickCheckReceiver,
                                clickCheckHandler,
                                1,
                                null,
                                null
                            )

                            // This thread again waits, with no timeout, until the result receiver
                            // on clickCheckThread has run.
                            clickCheckReceiver.latch.await()

                            // リソースを破棄する
                            clickCheckThread.quit()

                            // レシーバーからの戻り値をセットする
                            needHandOver = clickCheckReceiver.isCanceled

                            // アプリに渡す場合は、戻り値がFALSEの場合のみ
                            continueFlg = !(needHandOver)

                            // 通知表示処理(ログを含む)

                            val logData = PP3NNoticeEventDBEntity()
                            logData.noticeID = it.notificationId
                            logData.noticeAction = "imp"

                            if(json.getString("type") == "data") {
                                // Data通知は通知表示しない
                                this.noticeContext.noticeEventDBAccessor.registerNoticeEventData(logData)
                            } else if (continueFlg) {
                                if (json.getString("type") == "notification_bar") {
                                    // 通知バー表示

                                    // 通知情報取得
                                    val notice: MutableMap<String, String> =
                                        java.util.HashMap()
                                    notice["title"] = json.getString("title")
                                    notice["message"] = json.getString("message")
                                    notice["url"] = json.getString("url")

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        val noticeManagerCompat =
                                            NotificationManagerCompat.from(
                                                this.sdkContext.applicationContext
                                            )
                                        val channel = noticeManagerCompat.getNotificationChannel(
                                            "jp.evvetro.ppsdk3.android.notice.ChannelId")

                                        if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) {
                                            // 通知チャンネルOFFのため抑制
                                            this.logNoticeBlock(
                                                triggerInfo = NoticeTriggerInfo(
                                                    id = it.notificationId,
                                                    kind = it.triggerKind.toString(),
                                                    noticeId = it.triggerId,
                                                    noticeTagId = it.triggerTagId,
                                                    triggerEvent = it.triggerEvent
                                                ),
                                                appCheck = null,
                                                noticeCheck = null,
                                                continuePush = continueFlg,
                                                noticePermissionResult = PP3NPermissionResult(
                                                    channelPermission = false
                                                ),
                                                noticePublishDateResult = null,
                                                segments = null,
                                                poiData = null,
                                                groupData = null,
                                                comment = "PPSDK通知チャンネルOFF",
                                                isBroadcastReturn = true
                                            )

                                            this.sdkContext.debugLogGenerator.generateDebugLog(
                                                "debug", "ローカル通知処理終了", null
                                            )
                                            return
                                        }
                                    }

                                    // As in the frequency branch, the impression is registered
                                    // only after the notification has been posted.
                                    this.showNotification(noticeDataEntry.noticeID.toString(), notice, it, false)

                                    this.noticeContext.noticeEventDBAccessor.registerNoticeEventData(logData)
                                } else {
                                    // 通知バー以外は表示せずに記録のみ
                                    this.noticeContext.noticeEventDBAccessor.registerNoticeEventData(logData)
                                }

                            } else {
                                // アプリ戻り値FALSEのため抑制
                                this.logNoticeBlock(
                                    triggerInfo = NoticeTriggerInfo(
                                        id = it.notificationId,
                                        kind = it.triggerKind.toString(),
                                        noticeId = it.triggerId,
                                        noticeTagId = it.triggerTagId,
                                        triggerEvent = it.triggerEvent
                                    ),
                                    appCheck = null,
                                    noticeCheck = null,
                                    continuePush = continueFlg,
                                    noticePermissionResult = null,
                                    noticePublishDateResult = null,
                                    segments = null,
                                    poiData = null,
                                    groupData = null,
                                    comment = "アプリ戻り値FALSE",
                                    isBroadcastReturn = true
                                )

                                this.sdkContext.debugLogGenerator.generateDebugLog(
                                    "debug", "ローカル通知処理終了", null
                                )
                                return
                            }

                            // IMPログ作成
                            val trigger = JSONObject()
                            trigger.put("id", it.notificationId)
                            val target = JSONObject()
                            target.put("kind", it.triggerKind.toString())
                            if (it.triggerId != null) {
                                target.put("id", it.triggerId)
                            }
                            if (it.triggerTagId != null) {
                                target.put("tag_id", it.triggerTagId)
                            }
                            if (it.triggerEvent != null) {
                                target.put("event", it.triggerEvent)
                            }

                            // 共通ログ情報
                            val push = JSONObject()
                            push.put("continue", continueFlg)
                            push.put(
                                "channel_id",
                                "jp.evvetro.ppsdk3.android.notice.ChannelId"
                            )

                            push.put(
                                "channel_label",
                                NotificationUtil.getNoticeChannelName(this.sdkContext)
                            )
                            push.put("icon", this.getNoticeIconInfo().first)

                            // 掲載ログ(impログ)生成
                            this.noticeContext.noticeLogGenerator.createNoticeImpLog(
                                trigger = trigger,
                                freqCheckApp = frequencyCheckResultApp,
                                freqCheckNotice = frequencyCheckResultNotice,
                                targetJSON = target,
                                push = push
                            )

                            // The imp log on this path carries only the app frequency result,
                            // because frequencyCheckResultNotice was set to null on entry to this
                            // branch.
                            this.sdkContext.debugLogGenerator.generateDebugLog(
                                "debug", "ローカル通知処理終了", null
                            )
                            return
                        }
                    } else {
                        // APPフリークエンシー制限
                        segmentsArray = null
                        // An app frequency failure keeps frequencyCheckResultApp, which was
                        // assigned before the check, and leaves the notice result null.
                        poiArray = null
                        groupArray = null

                        // 抑制時処理
                        triggerInfo = NoticeTriggerInfo(
                            id = it.notificationId,
                            kind = it.triggerKind.toString(),
                            noticeId = it.triggerId,
                            noticeTagId = it.triggerTagId,
                            triggerEvent = it.triggerEvent
                        )

                        logComment = "APPフリークエンシー制限"

                        // continueFlg is already false here, since the broadcast was never sent.
                        continueFlg = false

                        // 抑制ログ送信へ
                        return@let
                    }
                }
            }

            // Only gates that left through return@let set triggerInfo, so this sends exactly one
            // block log for them, with isBroadcastReturn false and no push data.
            triggerInfo?.let { info ->
                this.logNoticeBlock(
                    triggerInfo = info,
                    appCheck = frequencyCheckResultApp,
                    noticeCheck = frequencyCheckResultNotice,
                    continuePush = continueFlg,
                    noticePermissionResult = noticePermissionResult,
                    noticePublishDateResult = noticePublishDateResult,
                    segments = segmentsArray,
                    poiData = poiArray,
                    groupData = groupArray,
                    comment = logComment,
                    isBroadcastReturn = false
                )
            }
        }
    }

    /**
     * 通知アイコン情報を取得する(通知ログ用)
     * @return Pair<String, Int> アイコンのリソース名とアイコンID
     */
    fun getNoticeIconInfo(): Pair<String, Int> {
        // Returns the configured icon's resource entry name and ID. On any failure it returns the
        // application icon ID with an empty name, so callers that log the name may log an empty
        // string.
        val smallIconId: Int
        var smallIconName = ""
        val packageManager = this.sdkContext.applicationContext.packageManager

        try {
            // A zero or unknown resource ID makes getResourceEntryName throw
            // Resources.NotFoundException, and an icon the manifest does not name makes
            // getNoticeIcon throw NameNotFoundException; both fall through to the catch.
            smallIconId = this.sdkContext.appSettingAccessor.getNoticeIcon()
            smallIconName =
                this.sdkContext.applicationContext.resources.getResourceEntryName(smallIconId)
        } catch (e: Exception) {
            // The fallback reads the application's own launcher icon from its PackageInfo.
            val appInfo = packageManager.getPackageInfo(
                this.sdkContext.applicationContext.packageName,
                0
            ).applicationInfo
            return Pair(smallIconName, appInfo!!.icon)

        }
        // On success the ID here is the configured resource, which showNotification posts with.
        return Pair(smallIconName, smallIconId)
    }

    /**
     * 通知表示処理
     * @param id 通知ID
     * @param notice 通知内容
     * @param collectedData 収集された通知対象データ
     * @param sendBroadcast リモート通知の場合true(falseの場合は掲載期間を付与する)
     */
    fun showNotification(
        id: String,
        notice: Map<String, String>,
        collectedData: PP3CLibraryRelayDataEntity.NoticeDataEntity?,
        sendBroadcast: Boolean
    ) {
        //#Android 12
        val intent: Intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 the tap intent is an implicit action limited to this package and is
            // sent through an activity PendingIntent; earlier versions address
            // PP3NNoticeOpenReceiver directly through a broadcast PendingIntent.
            Intent("jp.co.evvetro.ppsdk.notice.action.PP_NOTICE_CLICK")
                .setPackage(this.sdkContext.applicationContext.packageName)
        } else {
            Intent(this.sdkContext.applicationContext, PP3NNoticeOpenReceiver::class.java)
        }
        // These extras mark the tap as coming from this SDK's notification and identify the
        // notice, its URL and its text for whatever handles the tap.
        intent.putExtra("pp3_notification_flg", true)
        intent.putExtra("noticeServiceProcKind", "doNoticeTap")

        intent.putExtra("notification_id", id)
        intent.putExtra("notification_url", notice["url"])
        intent.putExtra("notification_title", notice["title"])
        intent.putExtra("notification_message", notice["message"])

        // 通知アクションID
        val actionId = UUID.randomUUID().toString()
        // A fresh UUID per call gives every posted notification its own action ID, even when the
        // same notice is shown again.
        intent.putExtra("jp.evvetro.ppsdk3.android.notice.notification_action_id", actionId)

        // イベント発火時の付加情報を記録する
        if (collectedData != null) {
            // データが存在する時だけ実行する
            intent.putExtra("trigger_kind", collectedData.triggerKind.name)
            // Trigger details are copied only for local notices; remote pushes pass null and are
            // tagged with trigger_kind time.
            intent.putExtra("trigger_id", collectedData.triggerId)
            intent.putExtra("trigger_tag_id", collectedData.triggerTagId)
            intent.putExtra("trigger_event", collectedData.triggerEvent!!.name)
        } else {
            // 発火情報がない場合はtimeを設定する
            intent.putExtra("trigger_kind", "time")
        }

        // Local notices pass sendBroadcast false and get the publish window read again from the
        // database; remote pushes skip it. id must parse as an Int, or toInt throws
        // NumberFormatException.
        if (!sendBroadcast) {
            val noticeDataEntry =
                this.noticeContext.noticeDBAccessor.getNoticeDataByNoticeID(
                    id.toInt()
                )

            if (noticeDataEntry != null) {
                val json = JSONObject(noticeDataEntry.noticeData)
                val publishStart = json.getString("publish_start")
                val publishEnd = json.getString("publish_end")

                intent.putExtra("jp.evvetro.ppsdk3.android.notice.pushStart", publishStart)
                intent.putExtra("jp.evvetro.ppsdk3.android.notice.pushEnd", publishEnd)
            }
        }

        val contentIntent: PendingIntent?

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The request code is the notice ID, so each notice gets its own PendingIntent, and
            // FLAG_ONE_SHOT lets a tap fire it once. From Android 12 every PendingIntent must
            // declare mutability, hence FLAG_IMMUTABLE on this branch only.
            contentIntent = PendingIntent.getActivity(
                this.sdkContext.applicationContext,
                id.toInt(), intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            contentIntent = PendingIntent.getBroadcast(
                this.sdkContext.applicationContext,
                id.toInt(), intent,
                PendingIntent.FLAG_ONE_SHOT
            )
        }

        // createNotificationChannel runs before the notification is built and posted on that
        // channel ID.
        NotificationUtil.createNotificationChannel(sdkContext)

        // Only the icon ID is used here; 0 means no icon resolved, and posting is skipped below.
        val smallIconId: Int = getNoticeIconInfo().second

        val notificationBuilder =
            NotificationCompat.Builder(
                sdkContext.applicationContext,
                "jp.evvetro.ppsdk3.android.notice.ChannelId"
            )
        notificationBuilder.setTicker(notice["title"])
        notificationBuilder.setContentTitle(notice["title"])
        notificationBuilder.setContentText(notice["message"])
        // Sound and vibration defaults apply on versions before Android 8.0; from 8.0 on, the
        // channel's settings decide.
        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
        notificationBuilder.setContentIntent(contentIntent)
        notificationBuilder.setSmallIcon(smallIconId)
        notificationBuilder.setAutoCancel(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) notificationBuilder.setChannelId("jp.evvetro.ppsdk3.android.notice.ChannelId")
        val notification = notificationBuilder.build()
        val notificationManager =
            sdkContext.applicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        var installedFlag = false
        if (0 != smallIconId) {
            // The posted ID is the notice ID plus 777777, so notice 12 posts as 777789, and
            // showing the same notice again replaces its earlier notification.
            notificationManager.notify(id.toInt() + 777777, notification)
        }

        // activeNotifications lists this app's notifications still shown. Not finding the posted
        // ID, including when the icon was 0 and nothing was posted, writes the debug line below.
        for (sbNotice in notificationManager.activeNotifications) {
            if (sbNotice.id == id.toInt() + 777777) {
                installedFlag = true
                break
            }
        }

        // 追加後チェックで存在しない場合
        if (!installedFlag) {
            this.sdkContext.debugLogGenerator.generateDebugLog(
                "debug",
                "通知非生成[noticeId = $id, iconID = $smallIconId]", null
            )
        }
    }

    /**
     * 挙動抑制時の処理
     * @param triggerInfo Triggerの情報
     * @param appCheck アプリ単位のフリークエンシー実行結果
     * @param noticeCheck 個別通知のフリークエンシー実行結果
     * @param continuePush アプリまでイベントが到達したか
     * @param noticePermissionResult 通知権限
     * @param noticePublishDateResult 掲載日データ
     * @param segments セグメントデータ
     * @param poiData POIデータ
     * @param groupData グループデータ
     * @param comment 抑制理由
     * @param isBroadcastReturn 既にブロードキャストを出力しているか
     */
    fun logNoticeBlock(
        triggerInfo: NoticeTriggerInfo,
        appCheck: PP3NFrequencyCheckResult?,
        noticeCheck: PP3NFrequencyCheckResult?,
        continuePush: Boolean,
        noticePermissionResult: PP3NPermissionResult?,
        noticePublishDateResult: PP3NPublishDateResult?,
        segments: JSONArray?,
        poiData: JSONArray?,
        groupData: JSONArray?,
        comment: String,
        isBroadcastReturn: Boolean
    ) {
        // 抑制ログ生成
        val jsonTrigger = JSONObject()
        // trigger holds only the notice ID; target gets kind plus whichever of ID, tag ID and
        // event are non-null.
        jsonTrigger.put("id", triggerInfo.id)

        val triggerObject = JSONObject()
        triggerObject.put("kind", triggerInfo.kind)
        triggerInfo.noticeId?.let {
            triggerObject.put("id", it)
        }
        triggerInfo.noticeTagId?.let {
            triggerObject.put("tag_id", it)
        }
        triggerInfo.triggerEvent?.let {
            triggerObject.put("event", it)
        }

        // ブロードキャスト済みの場合のみpush情報を付与する
        val pushObject = if(isBroadcastReturn) {
            // Push data is attached only when the host app already received the
            // onNotificationWillPush broadcast, because continuePush carries that broadcast's
            // answer.
            JSONObject().apply {
                put("continue", continuePush)
                put(
                    "channel_id",
                    "jp.evvetro.ppsdk3.android.notice.ChannelId"
                )

                put(
                    "channel_label",
                    NotificationUtil.getNoticeChannelName(this@LocalNotificationProcManager.sdkContext)
                )
                put("icon", this@LocalNotificationProcManager.getNoticeIconInfo().first)
            }
        } else {
            null
        }

        // Conditions stay null unless at least one array is set. Each array present is paired with
        // the user's current segments or user info, read when the log is built rather than when
        // the gate ran.
        val noticeConditions =
            if(segments == null && poiData == null && groupData == null) {
                null
            } else {
                PP3NConditionsResult(
                    segment = segments?.let {
                        PP3NConditionsResult.PP3NConditionSegmentData(
                            segmentData = it,
                            userSegments = this.sdkContext.userDataManager.getUserSegmentAll()
                        )
                    },
                    poi = poiData?.let {
                        PP3NConditionsResult.PP3NConditionPoiData(
                            poiData = it,
                            userInfo = this.noticeContext.noticeUserInfoAccessor.getUserInfo()
                        )
                    },
                    group = groupData?.let {
                        PP3NConditionsResult.PP3NConditionGroupData(
                            groupData = it,
                            userInfo = this.noticeContext.noticeUserInfoAccessor.getUserInfo()
                        )
                    }
                )
            }


        // 抑制理由
        this.noticeContext.noticeLogGenerator.createNoticeBlockLog(
            trigger = jsonTrigger,
            freqCheckApp = appCheck,
            freqCheckNotice = noticeCheck,
            targetJSON = triggerObject,
            push = pushObject,
            permissionData = noticePermissionResult,
            dateData = noticePublishDateResult,
            conditionData = noticeConditions,
            comment = comment
        )
    }

    /**
     * リモートプッシュ通知受信時の処理
     * @param message プッシュデータ
     */
    override fun onRemotePushNotification(message: RemoteMessage) {
        // Handles FCM data messages: request_type serverPush shows a notice directly, insidePush
        // is relayed as detect data, and any other or missing value only writes the start and end
        // debug lines.
        this.sdkContext.debugLogGenerator.generateDebugLog(
            "debug", "リモート通知処理開始", null
        )

        if (!this.noticeEnabled) {
            // 通知機能「無効」から呼び出されるとここに来る
            this.sdkContext.debugLogGenerator.generateDebugLog(
                "debug", "リモート通知処理中断(ステータス)", null
            )
            return
        }

        // The message's data map supplies the request type, IDs and notice text for both branches.
        val info = message.data

        // リモートPUSH通知かinside PUSHか判定
        val requestType = info["request_type"]

        // A server push without pp2_asns_notice_id returns with no log, and the ID must parse as
        // an Int for the later toInt calls.
        if (requestType.equals("serverPush")) {
            // リモートPUSH
            val noticeId = info["pp2_asns_notice_id"] ?: return

            // 処理判定
            // 通知権限チェック
            val notificationManagerCompat = NotificationManagerCompat.from(
                this.sdkContext.applicationContext
            )
            // The permission block log has only the notice ID as trigger, no push data and
            // continue false because no broadcast was sent yet; this path returns without the end
            // debug line.
            if (!notificationManagerCompat.areNotificationsEnabled()) {
                // 抑制ログ生成
                val jsonTrigger = NoticeTriggerInfo(
                    id = noticeId.toInt()
                )

                val noticePermissionResult = PP3NPermissionResult(
                    osPermission = false
                )

                // タイミングと理由のみを送信する
                this.logNoticeBlock(
                    triggerInfo = jsonTrigger,
                    appCheck = null,
                    noticeCheck = null,
                    continuePush = false,
                    noticePermissionResult = noticePermissionResult,
                    noticePublishDateResult = null,
                    segments = null,
                    poiData = null,
                    groupData = null,
                    comment = "通知設定OFF/通知権限拒否",
                    isBroadcastReturn = false
                )

                return
            }

            // クリックチェック
            val clickCheckReceiver =
                ClickCheckReceiver(this.sdkContext)

            val needHandOver: Boolean

            // The remote broadcast leaves out notification_data and the publish window and sets
            // trigger_kind to time, since a server push has no local trigger.
            val intent = Intent("jp.evvetro.ppsdk3.android.notice.message")
            intent.putExtra("messageType", "onNotificationWillPush")
            intent.putExtra("notification_id", noticeId)
            intent.putExtra("notification_title", info["title"])
            intent.putExtra("notification_message", info["message"])
            intent.putExtra("notification_url", info["url"])
            intent.putExtra(
                "notification_ch",
                "jp.evvetro.ppsdk3.android.notice.ChannelId"
            )
            intent.putExtra("trigger_kind", "time")
            intent.setPackage(this.sdkContext.applicationContext.packageName)

            // クリック判定用スレッドは指定をする
            val clickCheckThread = HandlerThread("PPSDK3N:NoticeController_ClickCheckWait")
            clickCheckThread.start()
            val clickCheckHandler = Handler(clickCheckThread.looper)

            sdkContext.applicationContext.sendOrderedBroadcast(
                intent,
                null,
                clickCheckReceiver,
                clickCheckHandler,
                1,
                null,
                null
            )

            // As on the local path, this thread waits with no timeout until clickCheckReceiver has
            // run on clickCheckThread.
            clickCheckReceiver.latch.await()

            // リソースを破棄する
            clickCheckThread.quit()

            // レシーバーからの戻り値をセットする
            needHandOver = clickCheckReceiver.isCanceled
            val continueFlg = !needHandOver

            // A cancelled broadcast logs a block with isBroadcastReturn true, so the log carries
            // push data with continue false.
            if (!continueFlg) {
                // アプリ戻り値FALSEの場合はログのみ出力する
                val jsonTrigger = NoticeTriggerInfo(
                    id = noticeId.toInt()
                )
                // タイミングと理由のみを送信する
                this.logNoticeBlock(
                    triggerInfo = jsonTrigger,
                    appCheck = null,
                    noticeCheck = null,
                    continuePush = continueFlg,
                    noticePermissionResult = null,
                    noticePublishDateResult = null,
                    segments = null,
                    poiData = null,
                    groupData = null,
                    comment = "アプリ戻り値FALSE",
                    isBroadcastReturn = true
                )

                this.sdkContext.debugLogGenerator.generateDebugLog(
                    "debug", "リモート通知処理終了", null
                )
                return
            }

            // リモート通知 表示処理
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A null channel passes, as on the local path, and showNotification then runs.
                val channel = notificationManagerCompat.getNotificationChannel(
                    "jp.evvetro.ppsdk3.android.notice.ChannelId")

                if(channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) {
                    // 通知チャンネルOFFのため抑制ログ生成
                    val jsonTrigger =
                        NoticeTriggerInfo(
                            id = noticeId.toInt()
                        )

                    val noticePermissionResult = PP3NPermissionResult(
                        channelPermission = false
                    )

                    // タイミングと理由のみを送信する
                    this.logNoticeBlock(
                        triggerInfo = jsonTrigger,
                        appCheck = null,
                        noticeCheck = null,
                        continuePush = continueFlg,
                        noticePermissionResult = noticePermissionResult,
                        noticePublishDateResult = null,
                        segments = null,
                        poiData = null,
                        groupData = null,
                        comment = "PPSDK通知チャンネルOFF",
                        isBroadcastReturn = true
                    )

                    this.sdkContext.debugLogGenerator.generateDebugLog(
                        "debug", "リモート通知処理終了", null
                    )
                    return
                }
            }
            // The data map serves as the notice map, so its title, message and url keys fill the
            // notification, and a null collectedData makes the tap intent carry trigger_kind time.
            this.showNotification(noticeId, info, null, true)

            val jsonTrigger = JSONObject()
            // The remote imp log has only the notice ID as trigger and kind time as target, with
            // no trigger ID, tag or event.
            jsonTrigger.put("id", noticeId.toInt())
            // 共通
            val targetJSON = JSONObject()
            targetJSON.put("kind", "time")

            // 共通
            val push = JSONObject()
            push.put("continue", continueFlg)

            push.put("channel_id", "jp.evvetro.ppsdk3.android.notice.ChannelId")

            val channelLabel = NotificationUtil.getNoticeChannelName(this.sdkContext)

            push.put("channel_label", channelLabel)

            // The logged icon name comes from a second getNoticeIconInfo call, separate from the
            // one showNotification made.
            push.put("icon", this.getNoticeIconInfo().first)

            // リモートプッシュはフリークエンシー結果なしで記録する
            this.noticeContext.noticeLogGenerator.createNoticeImpLog(
                trigger = jsonTrigger,
                freqCheckApp = null,
                freqCheckNotice = null,
                targetJSON = targetJSON,
                push = push
            )

        } else if (requestType.equals("insidePush")) {
            // inside通知
            val insideNoticeId = info["pp2_asns_inside_push_id"]

            // A missing pp2_asns_inside_push_id skips the relay, and only the end debug line is
            // written.
            if (insideNoticeId != null) {
                // The inside push ID becomes the detect data of a new relay entity that has no
                // notice entity set.
                val insideData = PP3CLibraryRelayDataEntity().apply {
                    this.detectDataEntity =
                        PP3CLibraryRelayDataEntity.DetectDataEntity(insideNoticeId.toInt())
                }
                // Hands the inside push to geo through the event relay, waiting at most 27 s on
                // the calling thread.
                runBlocking {
                    DelayedGeoEventTask(this@LocalNotificationProcManager, insideData).execute()
                }
            }
        }


        // Inside pushes, unknown request types and displayed server pushes all reach this end
        // line; early returns in the server branch do not.
        this.sdkContext.debugLogGenerator.generateDebugLog(
            "debug", "リモート通知処理終了", null
        )
    }
}

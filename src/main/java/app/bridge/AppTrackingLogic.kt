/*
 * Takes one JSON tracking payload and sends it to up to three analytics back ends. handle reads
 * class_name and event_type from the top level and parses the event type once with
 * TriggerEvent.parse. It then calls trackFirebase, trackRepro and trackAppsFlyer in that fixed
 * order, each only when its TrackingType label is a key. Each track method reads its own nested
 * JSONObject under that label and catches its own Throwable. So one back end failing is only
 * logged and does not stop the others or the success flag.
 */
package app.bridge

import android.content.Context
import android.util.Log
import analytics.AppsFlyerTracker
import analytics.ReproTracker
import logic.BaseLogic
import logic.JsonActionHandler
import prefs.FirebaseHelper
import org.json.JSONObject
import tracking.TrackingType
import tracking.TriggerEvent

/**
 * アプリ操作トラッキング用ロジッククラス
 */
class AppTrackingLogic : BaseLogic(), JsonActionHandler {

    /**
     * JSON keys shared by the top-level payload and the nested per-back-end objects.
     */
    companion object {
        private const val TAG = "AppTrackingLogic"
        private const val KEY_VIEW_NAME = "view_name"
        private const val KEY_CLASS_NAME = "class_name"
        private const val KEY_EVENT_TYPE = "event_type"
        private const val KEY_BTN_NAME = "btn_name"
        private const val KEY_EVENT_NAME = "event_name"
        private const val KEY_KEYWORD = "keyword"
        private const val KEY_PARAMS = "params"
        private const val KEY_URL = "url"
    }

    /**
     * Returns a result without success when params is null. It does the same when class_name or
     * event_type is missing, because JSONObject.get throws for an absent key and the catch below
     * swallows it.
     */
    override fun handle(ctx: Context, params: JSONObject?): JSONObject {
        val result = createResult()
        try {
            if (null != params) {
                Log.d(TAG, "@@@ ++++++++++++++")
                Log.d(TAG, "@@@ ++++++++++++++")
                Log.d(TAG, "@@@ trackingdata:$params")
                Log.d(TAG, "@@@ ++++++++++++++")
                Log.d(TAG, "@@@ ++++++++++++++")
                //トラッキングとして最低限必要なデータを取り出す
                val clzName = params[KEY_CLASS_NAME].toString()
                val eventType = params[KEY_EVENT_TYPE].toString()
                //トラッキングデータ解析
                val eventTp = TriggerEvent.parse(eventType)
                //Firebase Trackingイベント
                if (params.has(TrackingType.TrackingByFireBase.label())) {
                    trackFirebase(ctx, eventTp, clzName, params)
                }
                //Repro Trackingイベント
                if (params.has(TrackingType.TrackingByRepro.label())) {
                    trackRepro(ctx, eventTp, clzName, params)
                }
                //AppsFlyer Trackingイベント
                if (params.has(TrackingType.TrackingByAppFlyer.label())) {
                    trackAppsFlyer(ctx, eventTp, params)
                }
                // Set whatever the back ends did, since every track method catches its own errors.
                result.success()
            } else {
                Log.e(TAG, "no parameters exists, $TAG...")
            }
        } catch (t: Throwable) {
            Log.e(TAG, "error occured,", t)
        }
        return result
    }

    /**
     * 他トラッキングを除いたパラメータを取り出し、データ送信する
     */
    fun trackAppsFlyer(ctx: Context, eventTp: TriggerEvent, eventParams: JSONObject) {
        try {
            // The cast throws if the value under the label is not a JSONObject, and the catch then
            // drops the whole event.
            val appFlyerParams = eventParams[TrackingType.TrackingByAppFlyer.label()] as JSONObject
            //画面名を取得
            var viewName = ""
            if (appFlyerParams.has(KEY_VIEW_NAME)) {
                viewName = appFlyerParams.getString(KEY_VIEW_NAME)
            }
            //パラメータの取り出し
            if (viewName == "") {
                if (eventParams.has(KEY_VIEW_NAME)) {
                    viewName = eventParams[KEY_VIEW_NAME].toString()
                }
            }
            // Filled in insertion order: nested keys first with raw values, then top-level keys as
            // strings. A top-level key overwrites a nested one. Nested {"price":100} and top-level
            // {"price":"200"} give "200", and a top-level class_name likewise wins over a nested
            // one.
            val params = LinkedHashMap<String, Any>()
            var clzName = ""
            for (key in appFlyerParams.keys()) {
                if (key != KEY_VIEW_NAME && key != KEY_CLASS_NAME && key != KEY_EVENT_NAME && key != KEY_BTN_NAME && key != KEY_EVENT_TYPE) {
                    params[key] = appFlyerParams[key]
                } else if (key == KEY_CLASS_NAME) {
                    clzName = appFlyerParams[key].toString()
                }
            }
            for (key in eventParams.keys()) {
                // Skips the reserved keys and all four TrackingType labels so the nested back-end
                // objects are not copied. A top-level params object is not skipped and is copied
                // as its JSON text.
                if (key != KEY_VIEW_NAME && key != KEY_CLASS_NAME && key != KEY_EVENT_NAME && key != KEY_BTN_NAME && key != KEY_EVENT_TYPE && key != TrackingType.TrackingByAppFlyer.label() && key != TrackingType.TrackingByFireBase.label() && key != TrackingType.TrackingByRepro.label() && key != TrackingType.TrackingByAll.label()) {
                    params[key] = eventParams[key].toString()
                } else if (key == KEY_CLASS_NAME) {
                    clzName = eventParams[key].toString()
                }
            }
            var eventName = ""
            // onload and search use viewName, and tap uses the nested btn_name, which throws if it
            // is missing. complete uses the top-level event_name. Other types leave the name empty
            // and still send.
            when (eventTp) {
                TriggerEvent.onload -> {
                    //スクリーン
                    eventName = viewName
                }
                TriggerEvent.tap -> {
                    //ボタンタップ時
                    eventName = appFlyerParams.getString(KEY_BTN_NAME)

                    //ボタンのイベントパラメータがあれば
                    val btnParams = LinkedHashMap<String, Any>()
                    if (eventParams.has(KEY_PARAMS)) {
                        val tmpBtnParam = eventParams[KEY_PARAMS] as JSONObject
                        for (mapKey in tmpBtnParam.keys()) {
                            val mapValue = tmpBtnParam[mapKey].toString()
                            btnParams[mapKey] = mapValue
                        }
                    }
                }
                TriggerEvent.complete -> {
                    eventName = eventParams.getString(KEY_EVENT_NAME)
                }
                TriggerEvent.search -> {
                    //検索イベント
                    eventName = viewName
                }
                else -> {}
            }
            //トラッキング送信
            AppsFlyerTracker.trackEvent(eventName, clzName, params)
        } catch (t: Throwable) {
            Log.e(TAG, "error occured", t)
        }
    }

    fun trackFirebase(ctx: Context, eventTp: TriggerEvent, clzName: String, eventParams: JSONObject) {
        try {
            // Only the nested object is read here. clzName and the top-level keys play no part.
            val firebaseParams = eventParams[TrackingType.TrackingByFireBase.label()] as JSONObject
            Log.d(TAG, "@@@ tracking FirebaseAntaritics start:$firebaseParams")
            when (eventTp) {
                // Screen events log the view name as both logEvent arguments. tap and complete log
                // under the fixed "UX" with the button or event name from the nested object.
                TriggerEvent.onload, TriggerEvent.search -> {
                    //スクリーン
                    val viewName = firebaseParams.getString(KEY_VIEW_NAME)
                    FirebaseHelper.getInstance().logEvent(viewName, viewName)
                }
                TriggerEvent.tap -> {
                    //ボタンタップ時
                    val btnName = firebaseParams.getString(KEY_BTN_NAME)
                    FirebaseHelper.getInstance().logEvent("UX", btnName)
                }
                TriggerEvent.complete -> {
                    //完了系
                    val evtName = firebaseParams.getString(KEY_EVENT_NAME)
                    FirebaseHelper.getInstance().logEvent("UX", evtName)
                }
                else -> {}
            }
        } catch (t: Throwable) {
            Log.e(TAG, "error occured", t)
        }
    }


    fun trackRepro(ctx: Context, eventTp: TriggerEvent, clzName: String, eventParams: JSONObject) {
        try {
            // As in trackAppsFlyer, a missing or non-object value under the label throws and the
            // event is dropped.
            val reproParams = eventParams[TrackingType.TrackingByRepro.label()] as JSONObject
            //画面名を取得
            var viewName = ""
            if (reproParams.has(KEY_VIEW_NAME)) {
                viewName = reproParams.getString(KEY_VIEW_NAME)
            }
            //パラメータの取り出し
            val params = LinkedHashMap<String, Any>()
            for (key in reproParams.keys()) {
                if (key != KEY_VIEW_NAME) {
                    params[key] = reproParams[key]
                }
            }
            Log.d(TAG, "@@@ tracking Repro start:$eventParams")
            when (eventTp) {
                //ロード時
                TriggerEvent.onload -> {
                    ReproTracker.trackShow(viewName, clzName, params)
                }
                //ボタンタップ時
                TriggerEvent.tap -> {
                    // Tap sends btnParams instead, built from the top-level params object with
                    // every value turned into a string. It is empty when that object is absent.
                    val btnName = reproParams.getString(KEY_BTN_NAME)

                    //ボタンのイベントパラメータがあれば
                    val btnParams = LinkedHashMap<String, Any>()
                    if (eventParams.has(KEY_PARAMS)) {
                        val tmpBtnParam = eventParams[KEY_PARAMS] as JSONObject
                        for (mapKey in tmpBtnParam.keys()) {
                            val mapValue = tmpBtnParam[mapKey].toString()
                            btnParams[mapKey] = mapValue
                        }
                    }

                    ReproTracker.trackTap(viewName, clzName, btnName, btnParams)
                }
                //完了系
                TriggerEvent.complete -> {
                    // event_name comes from the top level here, unlike trackFirebase, which reads
                    // it from the nested object.
                    val evtName = eventParams.getString(KEY_EVENT_NAME)
                    ReproTracker.trackCompleted(viewName, clzName, evtName, params)
                }
                //検索系
                TriggerEvent.search -> {
                    // keyword is read from the top level and is required. The third argument is
                    // always empty.
                    val keyword = eventParams.getString(KEY_KEYWORD)
                    ReproTracker.trackWebSearch(viewName, clzName, "", keyword, params)
                }
                else -> {}
            }
        } catch (t: Throwable) {
            Log.e(TAG, "error occured", t)
        }
    }
}

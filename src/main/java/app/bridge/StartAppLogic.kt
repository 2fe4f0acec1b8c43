/*
 * Answers a start-up bridge call with one JSON result that describes the app's settings, login
 * data and launch state. If the context leads to the main activity, the method first adds fixed
 * values. It then launches a main-thread coroutine that waits for the activity's init state to
 * settle. The coroutine reads stored prefs, picks up any launch push or deep link, starts activity
 * and SDK work, marks the application ready and replies. Without an activity it replies at once
 * with empty defaults marked as a failure. Each call sends exactly one reply.
 */
package app.bridge

import android.content.Context
import android.util.Log
import analytics.AppsFlyerTracker
import analytics.ReproTracker
import channel.BridgeRouter
import app.integration.IdType
import app.integration.LocationTracker
import app.integration.NewsIdManager
import app.integration.PpSdkHelper
import jp.co.quarotia.QuarotiaFlutterApplication
import jp.co.quarotia.activity.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logic.AsyncMethodHandler
import logic.BaseLogic
import org.json.JSONArray
import org.json.JSONObject
import prefs.AppPrefs

/**
 * Holds no state of its own; each call builds its own result object, and the coroutine finishes
 * that object.
 */
class StartAppLogic : BaseLogic(), AsyncMethodHandler {
    companion object {
        val tag = "StartAppLogic"
    }

    /**
     * On the activity path this returns before any reply exists, because the callback is invoked
     * later from the coroutine. Callers must not expect a synchronous answer.
     */
    override fun handle(ctx: Context, params: JSONObject?, handler: BridgeRouter.Callback) {
        // The result is filled step by step and marked with success() or failure() just before it
        // is sent.
        val jobj = createResult()
        val act = ctx.findMainActivity()
        if (act != null) {
            jobj.put("guid", AppPrefs.getGuid(act.applicationContext))
            jobj.put("hasLocationAuth", LocationTracker.requireInstance().hasFinePermission())
            jobj.put("hasReceiveSrvPushAuth", ConfirmServerPushAuthLogic.getPushPermissionStatus(ctx))
            jobj.put("flavor", "sg_prd")
            jobj.put("version", "2.0.7")
            jobj.put("defaultRegion", "sg")
            jobj.put("countryCode", "065")
            val pInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            // longVersionCode exists from API 28. Older devices get the int versionCode instead,
            // so the JSON type of "versionCode" depends on the device.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                jobj.put("versionCode", pInfo.longVersionCode)
            } else {
                @Suppress("DEPRECATION") jobj.put("versionCode", pInfo.versionCode)
            }

            Log.d(tag, "@@@ pInfo.productFlavors:$pInfo")

            // ここから初期化完了まで待つ
            GlobalScope.launch(Dispatchers.Main) {
                // Polls the activity's init state once a second. notInit and initFCM keep polling.
                // initComplete stops with initialized true. initFCMError, initGPError and any other
                // state stop with initialized false.
                var initialized = false
                // retry starts true so the state is checked at least once. nowwaitFlag is set only
                // after a delay, so the wait log never appears on the first pass.
                var retry = true
                var nowwaitFlag = false
                // There is no retry limit. The reply is held back for as long as the state stays
                // notInit or initFCM.
                while (retry) {
                    if (nowwaitFlag) {
                        Log.d(tag, "@@@ 初期化完了Wait...")
                        nowwaitFlag = false
                    }

                    when (act.getInitState()) {
                        MainActivity.InitState.notInit -> {
                            Log.d(tag, "@@@ no init")
                            retry = true
                        }

                        MainActivity.InitState.initComplete -> {
                            retry = false
                            initialized = true
                            Log.d(tag, "@@@ init complete")
                        }

                        MainActivity.InitState.initFCM -> {
                            retry = true
                            Log.d(tag, "@@@ initialized FCM")
                        }

                        MainActivity.InitState.initFCMError -> {
                            Log.d(tag, "@@@ FCM init error")
                            retry = false
                        }

                        MainActivity.InitState.initGPError -> {
                            Log.d(tag, "@@@ GP init error")
                            retry = false
                        }

                        else -> {
                            Log.d(tag, "@@@ Unknown stat init error:$act")
                            retry = false
                        }
                    }
                    if (retry) {
                        // delay suspends the coroutine rather than blocking the main thread, so
                        // the activity can keep advancing its init state meanwhile.
                        delay(1000 /* 1sec */)
                        nowwaitFlag = true
                    }
                }
                // This is false when the loop ended on an error or unknown state. Work after this
                // point still runs in that case.
                jobj.put("isInitialized", initialized)

                // ログイン情報
                jobj.put("customerId", "")
                // Most prefs below are read through the application context, while the review,
                // reservation, popup and news calls pass ctx directly.
                val appcont = act.applicationContext
                jobj.put("lang", AppPrefs.loadLang(appcont))
                jobj.put("local", AppPrefs.loadLocale(appcont))
                jobj.put("adults", AppPrefs.loadNumberAdultsSaved(appcont))
                jobj.put("children", AppPrefs.loadNumberChildrenSaved(appcont))
                // A missing FCM token becomes an empty string, so "gcmregid" is always present.
                AppPrefs.getFcmToken(appcont)?.let { fcmId: String ->
                    jobj.put("gcmregid", fcmId)
                } ?: run {
                    jobj.put("gcmregid", "")
                }
                // Defaulting to "" keeps "crmId" present, and the emptiness check below depends on
                // it.
                val custId = AppPrefs.loadCustomerId(appcont) ?: ""
                jobj.put("crmId", custId)
                val mailConfirmed = AppPrefs.loadMailConfirmed(appcont)
                jobj.put("mailConfirmed", mailConfirmed)
                if (mailConfirmed && custId.isNotEmpty()) { // メールがconfirmedの時だけIDを他SDKへ共有する
                    ReproTracker.setCustomerId(custId)
                    AppsFlyerTracker.trackUserId(custId)
                }
                jobj.put("userId", AppPrefs.loadUserId(appcont) ?: "")
                jobj.put("password", AppPrefs.loadPassword(appcont) ?: "")
                jobj.put("isFirstRun", AppPrefs.isFirstOpen(appcont))
                jobj.put("isReInsAnnDlg", AppPrefs.isAnnounceReIns(appcont))
                jobj.put("loginWhenOnce", AppPrefs.loadLoginWhenOnce(appcont))
                // The flag is stored as text. Only the exact string "true" yields true, and null
                // or any other value yields false.
                jobj.put("isReviewAsked", "true" == AppPrefs.getReviewAsked(ctx))
                jobj.put("reservedCnt", AppPrefs.getReservedCount(ctx))

                // The region argument matches the "defaultRegion" value set earlier.
                jobj.put("lastUpdatePopupVersion", AppPrefs.loadLastUpdatePopupVersion(ctx, "sg"))

                // 起動時PUSHの通知を受け取り
                act.consumeServerPush()?.let { srvPushParam ->
                    Log.d(tag, "@@@ サーバーPUSH通知起動検知")
                    // The key is added only when a push is pending, so receivers must treat it as
                    // optional. The same holds for "deeplink_params".
                    jobj.put("server_push_message", srvPushParam.toString())
                } ?: run {
                    Log.d(tag, "@@@ サーバーPUSH通知起動ではない")
                }

                // 起動時DeepLinkの通知を受け取り
                act.consumeDeepLink()?.let { dlParam ->
                    Log.d(tag, "@@@ DEEPLINK起動検知")
                    jobj.put("deeplink_params", dlParam)
                } ?: run {
                    Log.d(tag, "@@@ DEEPLINK起動ではない")
                }

                // お知らせ系の既読IDを取ってくる
                // キャンペーン
                run {
                    val type = IdType.Campaign
                    val storedIds = NewsIdManager.getReadIds(ctx, type)
                    // Both branches store a string rather than a JSON array. The receiver has to
                    // parse "readIdList.<label>", and an empty list gives the text "[]".
                    if (storedIds.isEmpty()) {
                        jobj.put("readIdList." + type.getLabel(), "[]")
                    } else {
                        val arr = JSONArray(storedIds)
                        jobj.put("readIdList." + type.getLabel(), arr.toString())
                    }
                }
                // お知らせ
                run {
                    val type = IdType.Announcement
                    val storedIds = NewsIdManager.getReadIds(ctx, type)
                    if (storedIds.isEmpty()) {
                        jobj.put("readIdList." + type.getLabel(), "[]")
                    } else {
                        val arr = JSONArray(storedIds)
                        jobj.put("readIdList." + type.getLabel(), arr.toString())
                    }
                }

                // 変動パラメータは別途取得回路を通す
                if (initialized) {
                    // This block only overwrites the defaults set above, and only with non-empty
                    // values. Example: stored id "A1" with initialized false gives crmId "A1" and
                    // customerId "". With initialized true, both are "A1".
                    AppPrefs.loadCustomerId(appcont)?.let { custId: String ->
                        if (custId.isNotEmpty()) {
                            jobj.put("customerId", custId)
                        }
                    }
                    AppPrefs.loadUserId(appcont)?.let { userId: String ->
                        if (userId.isNotEmpty()) {
                            jobj.put("userId", userId)
                        }
                    }
                    // Any Throwable from loading the password is logged here, and "password" keeps
                    // the value set earlier.
                    try {
                        AppPrefs.loadPassword(appcont)?.let { passwd ->
                            if (passwd.isNotEmpty()) {
                                jobj.put("password", passwd)
                            }
                        }
                    } catch (ex: Throwable) {
                        Log.e(tag, "error occured,", ex)
                    }
                }

                // This runs on every start, whatever the init outcome.
                AppPrefs.saveNewsFetchAllowed(ctx, false)

                // These steps run in order after the wait, whether or not initialization
                // succeeded: event receivers, beacon monitoring, Supcolo, then the Pp SDK start
                // followed by its service.
                QuarotiaFlutterApplication.setupEventReceivers(ctx)

                act.startAiBeaconMonitoring()

                act.initSupcolo()

                PpSdkHelper.startSdk(act.application)
                PpSdkHelper.startService(ctx, act)

                /*
                    アプリケーション本体を初期化完了に変更
                 */
                findApplication(ctx)?.let { app ->
                    app.flutterReady = true
                    // flutterReady is set only when an application instance is found. Otherwise it
                    // stays as it was and the reply is still sent.
                    Log.d(tag, ">>> アプリケーション初期化処理完了")
                }

                // success() marks the shared result just before it is serialized for the reply.
                jobj.success()
                Log.d(tag, "@@@ completed StartApp")
                // The only reply on this path, sent once the result is marked as a success.
                handler.success(jobj.toString())
            }

        } else {
            // These defaults are strings even where the activity path uses booleans, such as
            // "isFirstRun". Keys like "flavor", "version" and "hasLocationAuth" are absent.
            jobj.put("guid", "")
            jobj.put("customerId", "")
            jobj.put("userId", "")
            jobj.put("password", "")
            jobj.put("isFirstRun", "")
            jobj.put("lang", "")
            jobj.put("local", "")
            run {
                val type = IdType.Announcement
                jobj.put("readIdList." + type.getLabel(), "[]")
            }
            run {
                val type = IdType.Campaign
                jobj.put("readIdList." + type.getLabel(), "[]")
            }
            // Without an activity there is no init wait and no start-up work. The call is answered
            // at once with an error that carries the defaults above.
            jobj.put(BaseLogic.errorKeys.messageKey(), "App初期化時Activity取得不可")
            // Failures are also sent through handler.success. The error state and message are
            // carried inside the JSON rather than by the callback method.
            handler.success(jobj.failure().toString())
        }
    }
}

/*
 * Hosts the Flutter UI and runs native startup. Each creation records the window brightness,
 * stores this activity as the application's mainActivity and loads or creates a persistent guid.
 * It then fetches or reuses the FCM token to start GrowthPush and report to ReproTracker. Token
 * fetch and GrowthPush setup finish asynchronously and record progress in initState under
 * stateLock, which getInitState reads back. Push and deep-link payloads come from the intent or
 * saveExtras and are not handed out twice in a row for the same handler id. Server pushes, deep
 * links and configuration changes go to Dart over the FlutterBridge channel on the main thread,
 * and permission results go to location tracking, the PPSDK or beacon monitoring.
 */
package jp.co.quarotia.activity

import analytics.AppTracker
import analytics.ReproTracker
import analytics.Utils
import android.annotation.TargetApi
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log
import app.bridge.OpenLocationSettingLogic
import com.google.firebase.iid.FirebaseInstanceId
import deeplink.DeepLinkReceiver
import growthbeat.GrowthClientRegistry
import growthmodel.GrowthEnvironment
import growthpush.GrowthPush
import app.integration.FlutterBridge
import app.integration.LocationTracker
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant
import jp.co.bradavio.AIBeaconSDK.AIBeaconManager
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.quarotia.QuarotiaFlutterApplication
import jp.co.quarotia.push.PushReceiver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import prefs.AppPrefs
import push.BaseServerPushHandler
import push.PushType
import supcolo.SupcoloSdk
import app.webview.WebViewPlugin
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * アプリ起動 アプリ復帰
 */
class MainActivity : FlutterActivity() {

    /**
     * Startup progress. initFcm sets initFCM once a token is known, stored or fetched.
     * startGrowthPush's coroutine sets initComplete, even when GrowthPush is disabled.
     * initFCMError comes from a failed or throwing token step. initGPError comes from an exception
     * in startGrowthPush.
     */
    enum class InitState {
        notInit,
        initFCM,
        initFCMError,
        initGPError,
        initComplete
    }

    /**
     * Copy of extras handed in by saveExtras. consumeServerPush adopts the intent's extras only
     * while this is null, so once set it takes priority over extras of later intents.
     */
    private var savedExtras: Bundle? = null
    /**
     * Restore target for setBrightnessLock, captured at startup and again before each lock; a
     * value of exactly 0 makes an unlock leave the window untouched.
     */
    private var savedBrightness: Float = 0.0f
    private var guid: String = ""

    /**
     * アプリ初期化状態
     */
    private var initState: InitState = InitState.notInit

    /**
     * 状態管理のロック
     */
    private val stateLock = ReentrantLock()

    /**
     * エラーハンドリング 退避変数
     */
    private var lastError: Throwable? = null

    /**
     * Handler id of the server push last returned by consumeServerPush; a payload whose id equals
     * this value yields null.
     */
    private var lastServerHandlerId:String = ""
    /**
     * Handler id of the deep link last returned by consumeDeepLink, used the same way to suppress
     * repeats.
     */
    private var lastDeepLinkParam:String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // handleStartup reads window.attributes and application, so it runs after super.onCreate
        // has set up the activity.
        handleStartup(savedInstanceState)
    }

    /**
     * The overload that also receives a PersistableBundle runs the same startup.
     */
    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        handleStartup(savedInstanceState)
    }

    /**
     * Resumes the location tracking that onPause pauses, and passes the current intent (possibly
     * replaced in onNewIntent) to the beacon manager. The rest only logs each extra for debugging.
     */
    override fun onResume() {
        super.onResume()
        LocationTracker.requireInstance().resumeTracking()
        AIBeaconManager.sharedInstance().onResume(intent)

        //:DEBUG
        Log.d(TAG, "@@@ ---------------")
        Log.d(TAG, "@@@ ---------------")
        Log.d(TAG, "@@@ START rsume")
        Log.d(TAG, "@@@ ---------------")
        Log.d(TAG, "@@@ ---------------")
        if(intent != null) {
            if(intent.extras != null) {
                intent.extras!!.keySet().forEach { key ->
                    Log.d(TAG, "@@@ extras ${key}:${intent.extras!!.get(key)}")
                }
                if(intent.extras!!.isEmpty) {
                    Log.d(TAG, "@@@ extras is empty")
                }
            } else {
                Log.d(TAG, "@@@ extras is null")
            }
        } else {
            Log.d(TAG, "@@@ intent is null")
        }
        Log.d(TAG, "@@@ ---------------")
        Log.d(TAG, "@@@ ---------------")
        Log.d(TAG, "@@@ START rsume DONE")
        Log.d(TAG, "@@@ ---------------")
        Log.d(TAG, "@@@ ---------------")
    }

    /** A launch of this singleTop activity while it lives (a notification's tap) becomes the intent onResume reads. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, intent would keep returning the original launch intent, and onResume
        // and the consume methods would miss the new extras.
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // Counterpart of resumeTracking in onResume.
        LocationTracker.requireInstance().pauseTracking()
    }

    /**
     * Order matters: the brightness captured here becomes the first restore value for
     * setBrightnessLock, and the guid must exist before the token steps that send it. Lines after
     * the token steps only log.
     */
    private fun handleStartup(savedInstanceState: Bundle?) {
        savedBrightness = window.attributes.screenBrightness
        Log.d(TAG, "@@@ brightness:${savedBrightness}")
        val flutterApp = application

        if(flutterApp is QuarotiaFlutterApplication) {
            Log.d(TAG, "@@@ application is FlutterApplication ....")
            flutterApp.mainActivity = this
        } else {
            Log.e(TAG, "@@@ no application ....")
        }

        // The guid is generated once and persisted in AppPrefs; later launches read back the same
        // value.
        var savedGuid = AppPrefs.getGuid(getApplicationContext())
        if(savedGuid == null) {
            Log.d(TAG, "@@@ guid is null, create guid")
            savedGuid = Utils.generateUuid()
            AppPrefs.saveGuid(getApplicationContext(), savedGuid)
            Log.d(TAG, "@@@ new guid saved:${savedGuid}")
        }
        Log.d(TAG, "@@@ app guid:[${savedGuid}]")

        //FCMトークンを取得して GrowthPush を開始
        initFcm(savedGuid)

        //FCMトークン REPROへトークン通知
        initReproFcm(savedGuid)

        Log.d(TAG, "@@@ ---------------")
        Log.d(TAG, "@@@ ---------------")
        Log.d(TAG, "@@@ START ACTIVITY")
        Log.d(TAG, "@@@ ---------------")
        Log.d(TAG, "@@@ ---------------")
        if (intent != null) {
            if (intent.extras != null) {
                intent.extras!!.keySet().forEach { key ->
                    Log.d(TAG, "@@@ extras ${key}:${intent.extras!!.get(key)}")
                }
                if (intent.extras!!.isEmpty) {
                    Log.d(TAG, "@@@ extras is empty")
                }
            } else {
                Log.d(TAG, "@@@ extras is null")
            }
        } else {
            Log.d(TAG, "@@@ intent is null")
        }

        try {
            Log.d(TAG, "ppsdk start mainActive")
        } catch (ex: Exception) {
            Log.e(TAG, "ERROR ppsdk start ${ex}")
            ex.printStackTrace()
        }
        Log.d(TAG, "@@@ ---------------")
        Log.d(TAG, "@@@ ---------------")
        Log.d(TAG, "@@@ START ACTIVITY DONE")
        Log.d(TAG, "@@@ ---------------")
        Log.d(TAG, "@@@ ---------------")
    }

    /**
     * FCMトークンを取得して、GrowthPush/Growth Repro へデータを渡す
     */
    private fun initFcm(guid: String) {
        try {
            val context = applicationContext
            val savedFcmToken = AppPrefs.getFcmToken(context)
            // With no stored token the fetch is asynchronous, so initState keeps its value until a
            // listener sets initFCM or initFCMError.
            if (savedFcmToken == null) {
                FirebaseInstanceId.getInstance().instanceId
                        .addOnSuccessListener { instanceIdResult ->
                            val fcmToken = instanceIdResult.token
                            Log.d(TAG, "@@@ initGrowthPush FCMトークン取得：${fcmToken}")
                            // Saved first so later launches find a stored token and take the else
                            // branch without a fetch.
                            AppPrefs.saveFcmToken(context, fcmToken)
                            setInitState(InitState.initFCM)
                            startGrowthPush(guid, fcmToken)
                            ReproTracker.sendPushToken(fcmToken)
                            ReproTracker.sendGuid(guid)

                            // アプリが起動しているかどうか確認
                            val flutterApp = application
                            if(flutterApp is QuarotiaFlutterApplication) {
                                // When Flutter is not ready yet, the token is not pushed from
                                // here; it stays in AppPrefs.
                                if(flutterApp.flutterReady) {
                                    // アプリが起動している
                                    Log.d(TAG, ">>> アプリケーション初期化後なのでtokenをflutterへ通知")
                                    FlutterBridge.getInstance(this).sendDeviceToken(fcmToken)
                                } else {
                                    // アプリが起動していない
                                    Log.d(TAG, ">>> アプリケーション初期化前なのでtokenをflutterへ通知しない")
                                }
                            }
                        }
                        .addOnFailureListener { exception ->
                            Log.e(TAG, "token 取得失敗", exception)
                            lastError = exception
                            setInitState(InitState.initFCMError)
                        }
            } else {
                // A stored token skips the fetch, and GrowthPush starts right away on the calling
                // thread.
                setInitState(InitState.initFCM)
                startGrowthPush(guid, savedFcmToken)
            }
        } catch (t: Throwable) {
            // Only synchronous failures reach this catch, such as from AppPrefs or
            // FirebaseInstanceId; fetch failures go to the failure listener instead.
            Log.e(TAG, "error occured", t)
            setInitState(InitState.initFCMError)
            lastError = t
        }
    }

    /**
     * REPRO トークン通知
     */
    private fun initReproFcm(guid: String) {
        try {
            val context = applicationContext
            val savedFcmToken = AppPrefs.getFcmToken(context)
            if (savedFcmToken == null) {
                FirebaseInstanceId.getInstance().instanceId
                        .addOnSuccessListener { instanceIdResult ->
                            val fcmToken = instanceIdResult.token
                            Log.d(TAG, "@@@ initRepro FCMトークン取得：${fcmToken}")
                            AppPrefs.saveFcmToken(context, fcmToken)
                            ReproTracker.sendPushToken(fcmToken)
                            ReproTracker.sendGuid(guid)

                            // アプリが起動しているかどうか確認
                            val flutterApp = application
                            if(flutterApp is QuarotiaFlutterApplication) {
                                if(flutterApp.flutterReady) {
                                    // アプリが起動している
                                    Log.d(TAG, ">>> アプリケーション初期化後なのでtokenをflutterへ通知")
                                    FlutterBridge.getInstance(this).sendDeviceToken(fcmToken)
                                } else {
                                    // アプリが起動していない
                                    Log.d(TAG, ">>> アプリケーション初期化前なのでtokenをflutterへ通知しない")
                                }
                            }
                        }
                        .addOnFailureListener { exception ->
                            Log.e(TAG, "token 取得失敗", exception)
                            lastError = exception
                            // A failed fetch here also sets initFCMError, so either token path can
                            // put startup into the error state.
                            setInitState(InitState.initFCMError)
                        }
            } else {
                // With a stored token, Repro receives the token and guid immediately, without a
                // fetch.
                ReproTracker.sendPushToken(savedFcmToken)
                ReproTracker.sendGuid(guid)
            }
        } catch (t: Throwable) {
            Log.e(TAG, "error occured", t)
            // Unlike initFcm, a synchronous failure here records lastError but leaves initState
            // unchanged.
            lastError = t
        }
    }

    /**
     * Writes come from the main thread and from the GrowthPush coroutine on a background
     * dispatcher, so initState is only written under stateLock.
     */
    private fun setInitState(v: InitState) {
        stateLock.withLock {
            initState = v
        }
    }

    /**
     * 画面の輝度をロックする
     */
    fun setBrightnessLock(lock: Boolean) {
        // Lock saves the current brightness and forces 1.0; unlock restores savedBrightness.
        // Example: window at 0.4, lock saves 0.4 and sets 1.0; unlock sees 1.0, which is not below
        // 1.0, keeps 0.4 and applies it.
        var attributes = window.attributes
        var brightNow = attributes.screenBrightness
        if (lock) {
            // Brightness at or above 1.0 counts as already locked; returning here keeps
            // savedBrightness from being overwritten with 1.0.
            if (brightNow >= 1.0f)
                return // all ready locked
            savedBrightness = brightNow
            brightNow = 1.0f
        } else {
            // A brightness that changed without a lock and is still below 1.0 becomes the new
            // restore target, e.g. 0.3 replaces a saved 0.4.
            if (brightNow != savedBrightness) {
                if (brightNow < 1.0f)
                    savedBrightness = brightNow
            }
            brightNow = savedBrightness
            // A restore target of exactly 0 leaves the window as it is.
            if (brightNow == 0f)
                return
        }
        attributes.screenBrightness = brightNow
        // Assigning window.attributes back is what makes the window apply the modified params.
        window.attributes = attributes
        Log.d(TAG, "@@@ <<< 輝度設定:${brightNow}")
    }

    /**
     * push起動を取得する為に、コールバック保持
     */
    fun saveExtras(bundle: Bundle) {
        // Copies the bundle so later changes to the caller's bundle do not reach savedExtras;
        // deepCopy (API 26+) also copies nested bundles, while clone is a shallow copy.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                savedExtras = bundle.deepCopy()
            } else {
                savedExtras = bundle.clone() as Bundle
            }
        } catch (t: Throwable) {
            // A failed copy leaves the previous savedExtras in place.
            Log.e(TAG, "error occured,", t)
        }
    }

    /**
     * 1度だけの引き継ぎパラメータを取得する　無い場合はnull
     */
    fun consumeDeepLink() : String? {
        // Returns the whole deep-link JSON string only when its handler id differs from
        // lastDeepLinkParam. Example: resuming twice with the same intent carrying one id yields
        // the string once, then null. No extras, no id key or unparsable JSON all yield null.
        if(intent.extras != null) {
            if(intent.extras!!.get(DeepLinkReceiver.RECEIVED_ACTION) != null) {
                Log.d(TAG, "@@@ DEEPLINK 引継ぎパラメータ検知:${intent.extras!!.get(DeepLinkReceiver.RECEIVED_ACTION)}")
                val paramString = intent.extras!!.getString(DeepLinkReceiver.RECEIVED_ACTION)
                try {
                    val result = JSONObject(paramString!!)
                    var retVal : String? = null
                    if(result.has(DeepLinkReceiver.HANDLE_ID_KEY)) {
                        val workHandlerId = result.getString(DeepLinkReceiver.HANDLE_ID_KEY)
                        if (lastDeepLinkParam != workHandlerId) {
                            retVal = paramString
                            // Recording the id makes this intent, which stays attached across
                            // resumes, count as consumed.
                            lastDeepLinkParam = workHandlerId
                        }
                    }
                    return retVal
                } catch (e: Throwable) {
                    Log.e(TAG, "error occured,", e)
                }
            } else {
                Log.d(TAG, "@@@ DEEPLINK 引継ぎパラメータなし")
                Log.d(TAG, "@@@ DEEPLINK bundle中身:${intent.extras!!}")
            }
        } else {
            Log.d(TAG, "@@@ DEEPLINK intent.extras is null")
        }
        return null
    }

    /**
     * サーバーからのPUSH引き継ぎパラメータを取得する
     */
    fun consumeServerPush() : JSONObject? {
        try {

            // The intent's extras are adopted only when saveExtras has not supplied a bundle.
            if((savedExtras == null) && (intent.extras != null)) {
                Log.d(TAG, "@@@ intent からextraを設定")
                savedExtras = intent.extras
            }

            // 保存されたextraがある場合 = プッシュ起動されている、または起動後にPUSHで復帰している
            if(savedExtras != null) {
                Log.d(TAG, "@@@ 起動Intentより、extras検知")
                if(savedExtras!!.containsKey(BaseServerPushHandler.pushDataKey)) {
                    Log.d(TAG, "@@@ intentにサーバーPUSH引き継ぎパラメータが存在")
                    val paramString = savedExtras!!.getString(BaseServerPushHandler.pushDataKey, "")
                    // A key present without a string value falls back to the default and yields
                    // null.
                    if(paramString == "")
                        return null
                    val result = JSONObject(paramString) // ここでjsonにセットしてしまう
                    // getString throws when the handler id key is absent; the catch below logs it
                    // and the method returns null.
                    val workHandlerId = result.getString(BaseServerPushHandler.handlerIdKey)
                    Log.d(TAG, "@@@ activity cached srv-p-handlerId:[${lastServerHandlerId}], detected:[${workHandlerId}]")
                    // savedExtras is not cleared by this method, so repeated calls see the same
                    // payload; this id comparison is what stops it being returned again.
                    if(lastServerHandlerId != workHandlerId) {
                        Log.d(TAG, "@@@ detect new ServerPushHandlerData:$result")
                        lastServerHandlerId = workHandlerId
                        return result
                    } else {
                        Log.d(TAG, "@@@ already used ServerPushHandlerData:[${workHandlerId}]")
                    }
                } else {
                    Log.d(TAG, "@@@ no data found ServerPushHandlerData on extras")
                }
            } else {
                Log.d(TAG, "@@@ intent or extras is null")
                if (intent != null) {
                    Log.d(TAG, "@@@ extras is null!!!!!")
                }
            }

        } catch (t: Throwable) {
            Log.e(TAG, "error occured", t)
        }
        return null
    }

    /**
     * Reads under the same lock as setInitState, so callers get the last value written by either
     * thread.
     */
    fun getInitState() : InitState {
        stateLock.withLock {
            return initState
        }
    }

    /**
     * deepLinkiのハンドル
     */
    fun onDeepLinkReceived(jsonStr: String) {
        Log.d(TAG, "@@@ Activityまで到達: msg:${jsonStr}")

        Log.d(TAG, "@@@ deeplink debug kotlin 5")
        // The channel call is posted to the main thread, as Flutter platform channels require, so
        // callers may invoke this from any thread.
        GlobalScope.launch(Dispatchers.Main) {
            Log.d(TAG, "@@@ deeplink debug kotlin 6")
            val args: MutableMap<String, Any> = LinkedHashMap()
            args["params"] = jsonStr
            Log.d(TAG, "@@@ deeplink debug kotlin 7 [${jsonStr}]")

            // If getChannel() returns null, the call is skipped and the deep link is not
            // delivered.
            FlutterBridge.getInstance(this@MainActivity).getChannel()?.invokeMethod("handleDeepLink", args)
            Log.d(TAG, "@@@ deeplink debug kotlin 8 [${FlutterBridge}]:[${this@MainActivity}]:[${FlutterBridge.getInstance(this@MainActivity)}]")
        }
    }

    /**
     * 　ブリッジ初期化のタイミングを通知
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {

        // Plugins are registered first, then the bridge sets up on this engine the channel that
        // the senders in this class fetch through getChannel.
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        flutterEngine.plugins.add(WebViewPlugin())

        FlutterBridge.getInstance(this).setupChannel(flutterEngine)
    }


    /**
     * Forwards a server push to Dart as handleServerPush. A null param reaches Dart as the string
     * "null", because Kotlin's toString on a nullable receiver returns "null".
     */
    fun onServerPush(pushType: PushType, msg: String, param: JSONObject?) {
        Log.d(TAG, "@@@ Activityまで到達:type:${pushType.getTypeName()}, msg:${msg}")

        GlobalScope.launch(Dispatchers.Main) {
            val args: MutableMap<String, Any> = LinkedHashMap()
            args["pushType"] = pushType.getTypeName()
            args["message"] = msg
            args["params"] = param.toString()
            FlutterBridge.getInstance(this@MainActivity).getChannel()?.invokeMethod("handleServerPush", args)
        }
    }


    /**
     * Lets code outside the synchronous paths, such as the GrowthPush coroutine, record a failure
     * in lastError.
     */
    fun setLastError(t: Throwable) {
        lastError = t
    }

    /**
     * 設定変更をFlutterへ通知する
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.d(TAG, "[[[ detect Configure Changed ]]]")
        // Only the event is sent, with null arguments; newConfig itself is not passed to Dart.
        FlutterBridge.getInstance(this).getChannel()?.invokeMethod("onConfigurationChanged", null)
    }

    companion object {
        private val TAG = MainActivity::class.java.simpleName
        /**
         * Exposes the private TAG read-only.
         */
        val tag : String get() = TAG
        //保存 Flutterの権限設定リクエスト時のresultが格納される、設定画面結果でFlutter側に結果を通知が終わったらnullクリア
        private var flutterResult: OpenLocationSettingLogic? = null


        private val disableSupcoloKey = "disable_supcolo"
        /**
         * Metadata keys that initSupcolo reads through readMetaData.
         */
        private val supcoloMediaIdKey = "supcolo_media_id"
        private val supcoloTokenKey = "supcolo_token"
        private val supcoloDomainKey = "supcolo_domain"

        /**
         * onRequestPermissionsResult delivers the result to the stored logic and then passes null
         * here to clear it.
         */
        fun setFlutterResult(pResult: OpenLocationSettingLogic?) {
            flutterResult = pResult
        }
    }

    /**
     * パーミッション結果を受け取る
     */
    @TargetApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.d(TAG, "start onRequestPermissionsResult:[${requestCode}]")

        // Location requests are checked first, then the PPSDK's location request (62301, whose
        // result may bring its background-location request); the beacon branch runs only when
        // neither claimed this request code.
        if(LocationTracker.isPermissionRequest(requestCode)) {
            Log.d(TAG, "handle permission requst result")
            // Copied to a local so the coroutine reports to the instance present now, even if
            // flutterResult changes before it runs.
            val result = flutterResult
            // 権限設定の余韻が残っているなら、Flutter通信しておく
            if(result != null) {
                Log.d(TAG, "flutterに権限設定結果を返す")

                GlobalScope.launch(Dispatchers.Main) {
                    // A grant of any permission in the batch restarts tracking; the 500 ms wait
                    // gives startTracking time before Dart hears the outcome.
                    if (grantResults.contains(PackageManager.PERMISSION_GRANTED)) {
                        Log.d(TAG, "LocationManagerを再START")
                        LocationTracker.requireInstance().startTracking()
                        delay(500) // tracking開始を待つ
                        Log.d(TAG, "LocationManager再STARTwait end")

                    }
                    Log.d(TAG, "設定結果をFlutterへ通知")

                    result.onPermissionResult(grantResults)
                    // Cleared after reporting so a later permission result is not sent to the same
                    // logic again.
                    setFlutterResult(null)
                }
            } else {
                Log.d(TAG, "位置情報権限設定ロジックのインスタンスがnull")
                // With no pending logic, a grant only restarts tracking and Dart is not told.
                GlobalScope.launch(Dispatchers.Main) {
                    if (grantResults.contains(PackageManager.PERMISSION_GRANTED)) {
                        Log.d(TAG, "LocationManagerを再START")
                        LocationTracker.requireInstance().startTracking()
                        Log.d(TAG, "LocationManager再STARTwait end")


                    }
                }
            }
        } else if (requestCode == 62301 && !AppTracker.isEvveTroDisabled()) {
            PPSDKManager.sharedManager(this).onRequestPermissionsResult(this, requestCode, arrayOf(*permissions), grantResults)
        }  else if(AIBeaconManager.checkPermissionsGranted(0, permissions, grantResults)) {
            try {
                AIBeaconManager.sharedInstance().startAiBeaconMonitoring()
                Log.d(TAG, "<<< started AIBeacon#startAiBeaconMonitoring()")
            } catch (t: Throwable) {
                Log.e(TAG, "error occured,", t)
            }
        }
        Log.d(TAG, "end onRequestPermissionsResult:[${requestCode}]")
    }

    /**
     * Does nothing until the application flags AIBeacon as initialized. Otherwise, on the main
     * thread, it makes this activity the SDK's permission-request target and starts monitoring,
     * logging any error.
     */
    fun startAiBeaconMonitoring() {
        Log.d(TAG, "<<< startAiBeaconMonitoring ${QuarotiaFlutterApplication.aiBeaconInitialized}")
        if(!QuarotiaFlutterApplication.aiBeaconInitialized) {
            Log.d(TAG, "<<< not enebled AIBEACON...")
            return
        }

        GlobalScope.launch(Dispatchers.Main) {
            try {
                AIBeaconManager.sharedInstance().setRequestPermissionsTargetActivity(this@MainActivity)
                AIBeaconManager.sharedInstance().startAiBeaconMonitoring()
            } catch (t: Throwable) {
                Log.e(TAG, "error occured,", t)
            }
        }

    }
    /**
     * GrowthPush 起動
     */
    fun startGrowthPush(guid: String, token: String) {
        // Initializes GrowthPush synchronously from manifest metadata, tracks Launch and saves the
        // guid. A coroutine then registers the token and waits for the GrowthBeat client before
        // setting initComplete. Errors before the launch or inside it set initGPError.
        try {
            Log.d(TAG, "@@@ start growth push start:(${guid} / ${token})")
            val appId = QuarotiaFlutterApplication.readMetaData(getApplicationContext(), PushReceiver.getGrowthBeatAppIdKey())
            val credId = QuarotiaFlutterApplication.readMetaData(getApplicationContext(), PushReceiver.getGrowthBeatCredIdKey())
            if(AppTracker.isGpEnabled()) {
                Log.d(TAG, "@@@ gp settings app:[${appId}],crd:[***]")
                GrowthPush.getInstance().initialize(getApplicationContext(), appId, credId, GrowthEnvironment.production)
                GrowthPush.getInstance().trackEvent("Launch")
                AppPrefs.saveGrowthGuid(guid)
            } else {
                Log.d(TAG, "@@@ gp is disabled!")
            }
            // GlobalScope.launch without a dispatcher runs on Dispatchers.Default, so waiting in
            // waitClient does not hold the main thread.
            GlobalScope.launch {
                try {
                    if(AppTracker.isGpEnabled()) {
                        GrowthPush.getInstance().registerPushToken(token)

                        val client = GrowthClientRegistry.getInstance().waitClient()
                        Log.d(TAG, "@@@ growth-beat:clientId is ${client.clientId}")
                    } else {
                        Log.d(TAG, "@@@ gp is disabled!")
                    }
                    // Reached whether GrowthPush is enabled or disabled, so a disabled GrowthPush
                    // still completes startup.
                    setInitState(InitState.initComplete)
                    Log.d(TAG, "@@@ start growth push completed")

                } catch (t: Throwable) {
                    Log.e(TAG, "error occured", t)
                    setInitState(InitState.initGPError)
                    setLastError(t)
                }
            }
            Log.d(TAG, "@@@ start growth push  end")

        } catch (t: Throwable) {
            Log.e(TAG, "error occured", t)
            lastError = t
            setInitState(InitState.initGPError)
        }
    }

    /**
     * Reads media id, token and domain from manifest metadata. When AppTracker has not disabled
     * Supcolo, it initializes SupcoloSdk and logs result.isSuccess. Any exception is logged and
     * not rethrown.
     */
    fun initSupcolo() {
        try {
            val mediaId = QuarotiaFlutterApplication.readMetaData(this, supcoloMediaIdKey)
            val token = QuarotiaFlutterApplication.readMetaData(this, supcoloTokenKey)
            val domain = QuarotiaFlutterApplication.readMetaData(this, supcoloDomainKey)
            if(AppTracker.isSupcoloDisabled()) {
                return // 設定無効な場合は処理を終了
            }
            Log.d(TAG, "<<< SUPCOLO madia[${mediaId}], token[***],domain[${domain}]")
            val result = SupcoloSdk.initialize(this, mediaId, token, domain);
            Log.d(TAG, if (result.isSuccess) "<<< SUPCOLO initialized OK ..." else "<<< SUPCOLO initialized NG...")
        } catch (t: Throwable) {
            Log.e(TAG, "error occured,", t)
        }
    }

}

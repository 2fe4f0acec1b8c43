/*
 * Receives push messages, token refreshes and notification taps for the notice SDK, and posts most
 * of that work to a background thread of its own. init must run first: it builds the shared
 * NoticeContext, registers two tasks with the SDK task manager and creates the handler, and until
 * then posted work is silently dropped. A tap is logged as a "click" event, then sent to the app
 * as an ordered broadcast, and its URL is opened only if no receiver handled it. updateState
 * passes the SDK thread to each notice helper and, when the notice state flag changes, fetches or
 * clears the device token on that thread.
 */
package jp.co.evvetro.ppsdk.notice.l2

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import com.google.firebase.messaging.RemoteMessage
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeEventDBEntity
import jp.co.evvetro.ppsdk.notice.util.NotificationUtil
import org.json.JSONException

/*
 * 通知制御クラス
 */
class PP3NNoticeController private constructor() {
    /**
     * Set only by init and null before it; some paths check for null and others force-unwrap it.
     */
    var mSdkContext: PP3CSDKContextIF? = null
    /**
     * Looper thread for push, token and tap work; the handler below posts to it.
     */
    private var  mNoticeControllerThread: HandlerThread? = null
    private var mNoticeControllerHandler: Handler? = null

    // タスク
    private var mDeleteNoticeEventTask: DeleteNoticeEventTask? = null
    private var mUpdateDeviceTokenTask: UpdateDeviceTokenTask? = null

    /**
     * Notice state seen by the previous updateState call. It starts false, so a first call that
     * sees the state on fetches a token.
     */
    private var oldState = false

    // 制御系インスタンス一式
    var mNoticeContext: NoticeContext? = null

    /*
     * 初期化
     */
    fun init(sdkContext: PP3CSDKContextIF) {
        mSdkContext = sdkContext

        // The same NoticeContext goes to both tasks and back to the SDK context, so they all share
        // one set of helpers.
        mNoticeContext = NoticeContext(mSdkContext!!);

        // タスク初期化
        mDeleteNoticeEventTask = DeleteNoticeEventTask(mSdkContext!!, mNoticeContext!!)
        mUpdateDeviceTokenTask = UpdateDeviceTokenTask(mSdkContext!!, mNoticeContext!!, this)

        // If taskManager is null, both registrations are skipped without error.
        mSdkContext!!.taskManager?.addTask(mDeleteNoticeEventTask!!, false)
        mSdkContext!!.taskManager?.addTask(mUpdateDeviceTokenTask!!, false)

        mSdkContext!!.setNoticeContext(mNoticeContext!!)

        // The thread starts only after the context and tasks exist, so posted runnables can use
        // mNoticeContext.
        mNoticeControllerThread = HandlerThread(NOTICE_CONTROLLER_THREAD_NAME)
        mNoticeControllerThread!!.start()
        mNoticeControllerHandler = Handler(mNoticeControllerThread!!.looper)
    }

    /*
     * プッシュ受信
     */
    fun onMessageReceived(message: RemoteMessage) {
        // An exception in the runnable is caught and dropped, so one bad message does not stop the
        // controller thread.
        mNoticeControllerHandler?.post(Runnable { try { doMessageReceived(message) } catch (e: Exception) { e.message } })
    }

    private fun doMessageReceived(message: RemoteMessage) {
        // Only an exact true goes ahead; a null context or accessor counts as off.
        if (mNoticeContext?.noticeStateAccessor?.noticeState != true) return

        mNoticeContext?.localNotificationProcManager?.onRemotePushNotification(message)
    }

    /*
     * 新しいトークン取得
     */
    fun onNewToken() {
        // The state is checked on the caller's thread, while the token fetch runs on the
        // controller thread.
        if (mNoticeContext?.noticeStateAccessor?.noticeState != true) return

        if (mSdkContext != null) {
            mNoticeControllerHandler?.post(Runnable { try { doNewToken() } catch (e: Exception) { e.message } })
        }
    }

    private fun doNewToken() {
        val deviceToken = NotificationUtil.fetchDeviceToken(mSdkContext!!.applicationContext, mSdkContext!!)

        // "device_token_error" marks a failed fetch; in that case the stored token is left
        // unchanged.
        if ("device_token_error" != deviceToken) {
            mSdkContext?.userDataManager?.deviceToken = deviceToken
        }
    }

    /**
     * Locks the companion syncObj, which all instances share, so a fetch and its store never
     * interleave with another caller's. Returns false on a failed fetch and leaves the old token
     * in place.
     */
    internal fun updateDeviceToken(sdkContext: PP3CSDKContextIF): Boolean {
        synchronized(syncObj) {
            val deviceToken = NotificationUtil.fetchDeviceToken(sdkContext.applicationContext, sdkContext)

            if ("device_token_error" == deviceToken) {
                return false
            }

            sdkContext.userDataManager.deviceToken = deviceToken
        }

        return true
    }

    /**
     * Does something only on Android 12 and later; older versions use onNotificationClickReceive.
     */
    fun callNotificationClick(intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // 同じアクションIDの通知クリックは一度だけ処理する
            mNoticeControllerHandler?.post(Runnable {
                try {
                    val actionId = intent.getStringExtra("jp.evvetro.ppsdk3.android.notice.notification_action_id")
                    val lastActionId = mSdkContext?.sharePreferenceAccessor?.getString("jp.evvetro.ppsdk3.android.notice.notification_action_id", "")

                    // The last handled action id is kept in preferences, so a second tap with id
                    // "A" sees "A" stored and is skipped. A null id is stored as "", but null
                    // never equals "", so taps without an id are always handled.
                    if (actionId != lastActionId) {
                        mSdkContext?.sharePreferenceAccessor?.putString( "jp.evvetro.ppsdk3.android.notice.notification_action_id", actionId ?: "")
                        onNotificationClick(intent)
                    }
                } catch (e: Exception) { e.message }
            })
        }
    }

    /*
     * Android12未満の通知制御
     */
    fun onNotificationClickReceive(intent: Intent) {
        // Below Android 12, an intent is handled only when noticeServiceProcKind is "doNoticeTap";
        // any exception is dropped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            mNoticeControllerHandler?.post(Runnable {
                try {
                    // intent内容チェック
                    val noticeServiceProcKind = intent.getStringExtra("noticeServiceProcKind")

                    if ("doNoticeTap" == noticeServiceProcKind) {
                        onNotificationClick(intent)
                    }
                } catch (e: Exception) {
                }
            })
        }
    }

    /*
     * 通知タップ

     * 戻り値：なし
     */
    @Throws(InterruptedException::class, JSONException::class)
    fun onNotificationClick(intent: Intent) {
        // デバッグ用ログ
        mSdkContext?.debugLogGenerator?.generateDebugLog(
            "debug", "通知制御 通知クリック処理開始",null)

        // 通知クリックイベントを取得
        val actionUrl = intent.getStringExtra("notification_url")

        // A missing trigger_id or trigger_tag_id becomes -1 and is forwarded to the broadcast as
        // is.
        val triggerKind = intent.getStringExtra("trigger_kind")
        val triggerId = intent.getIntExtra("trigger_id", -1)
        val triggerTagId = intent.getIntExtra("trigger_tag_id", -1)
        val triggerEvent = intent.getStringExtra("trigger_event")

        // イベント番号・イベントアクションを記録して判別できるようにする
        val eventLog = PP3NNoticeEventDBEntity()

        // イベントログのID値を取得して設定する
        val noticeEventStr = intent.getStringExtra("notification_id")
        // A notification_id that is not an integer makes toInt throw NumberFormatException, so no
        // event is logged.
        if (noticeEventStr != null) {
            eventLog.setNoticeID(noticeEventStr.toInt())
        }

        // 通知のタイトル・メッセージを取得する
        val noticeTitle = intent.getStringExtra("notification_title")
        val noticeMessage = intent.getStringExtra("notification_message")

        // イベントアクションを"click"に設定する
        eventLog.setNoticeAction("click")

        // イベントログを記録
        val logId = mNoticeContext?.noticeEventDBAccessor?.registerNoticeEventData(eventLog)

        // プッシュ配信期間の開始・終了
        val pushStart = intent.getStringExtra("jp.evvetro.ppsdk3.android.notice.pushStart")
        val pushEnd = intent.getStringExtra("jp.evvetro.ppsdk3.android.notice.pushEnd")

        // forSync動作のためOrderedBroadcastにする
        val clickResult = ClickBroadcastResult()

        val bIntent = Intent("jp.evvetro.ppsdk3.android.notice.message")
        bIntent.putExtra("messageType", "onNotificationDidTap")
        bIntent.putExtra("notification_id", noticeEventStr)
        bIntent.putExtra("notification_title", noticeTitle)
        bIntent.putExtra("notification_message", noticeMessage)
        bIntent.putExtra("notification_url", actionUrl)
        bIntent.putExtra("trigger_kind", triggerKind)
        bIntent.putExtra("trigger_id", triggerId)
        bIntent.putExtra("trigger_tag_id", triggerTagId)
        bIntent.putExtra("trigger_event", triggerEvent)

        // The delivery period is forwarded only when both start and end are present.
        if (pushStart != null && pushEnd != null) {
            bIntent.putExtra("jp.evvetro.ppsdk3.android.notice.pushStart", pushStart)
            bIntent.putExtra("jp.evvetro.ppsdk3.android.notice.pushEnd", pushEnd)
        }

        // Limits the broadcast to the app's own package.
        mSdkContext?.let { bIntent.setPackage(it.applicationContext.packageName) }

        // The calling thread blocks on the latch below, so the final result receiver must run on a
        // separate looper. A new one is made for each tap.
        val waitingThread = HandlerThread(NOTICE_CLICK_CHECK_WAIT)
        waitingThread.start()
        val waitingHandler = Handler(waitingThread.looper)

        // SDKアプリ側でクリック処理を行う場合に備えて一旦おくる
        mSdkContext?.applicationContext?.sendOrderedBroadcast(
            bIntent, null, clickResult, waitingHandler, 1,
            null, null
        )

        // Blocks with no timeout until clickResult's latch opens; handled is read only after that.
        clickResult.latch.await()
        waitingThread.quit()

        // SDKアンドロイド側でクリック処理を行う（消化されなかった場合）
        if (!clickResult.handled && (actionUrl != null)) {
            try {
                // URLを解析し、sdkで処理
                val uri = Uri.parse(actionUrl)
                val webLinkIntent = Intent(Intent.ACTION_VIEW, uri)

                // Add these flags to start an Activity
                webLinkIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                mSdkContext?.applicationContext?.startActivity(webLinkIntent)
            }catch (e: Exception){
            }
        }

        // イベントログ記録
        val logger = mNoticeContext?.noticeLogGenerator
        // A click log is written only if registering the event returned an id; the flag is true
        // when the app did not handle the tap.
        if (logId != null) {
            logger?.createNoticeClickLog(intent, !clickResult.handled)
        }

        // デバッグ用ログ
        mSdkContext?.debugLogGenerator?.generateDebugLog(
            "debug", "通知制御 通知クリック処理終了",null)
    }

    // 通知状態更新
    fun updateState(sdkThread: HandlerThread) {
        mSdkContext?.debugLogGenerator?.generateDebugLog("debug", "通知制御 状態更新",null)

        val nc = mNoticeContext

        // 通知イベントログ作成ユーティリティのインスタンスの状態更新
        val logger = nc?.noticeLogGenerator
        // Each helper gets the same SDK thread.
        logger?.updateState(sdkThread)

        // 位置情報通知スケジュールユーティリティのインスタンスの状態更新
        nc?.locationNoticeScheduler?.updateState(sdkThread)

        // プッシュ通知処理ユーティリティのインスタンスの状態更新
        val localNotificationProcManager = nc?.localNotificationProcManager
        localNotificationProcManager?.updateState(sdkThread)

        // 通知周りリソース管理ユーティリティのインスタンスの状態更新
        nc?.noticeResourceManager?.updateState(sdkThread)

        // 以前と状態が異なる場合、直接deviceToken収集・解除
        val stateProvider = nc?.noticeStateAccessor

        // With no state accessor, oldState stays as it was.
        if (stateProvider != null) {
            val state = stateProvider.noticeState

            // デバイストークン収集
            if (!oldState && state) {
                // Returning here also skips updating oldState, so the same change is tried again
                // on the next call.
                if (sdkThread.looper == null) return

                val waitHandler = Handler(sdkThread.looper)
                waitHandler.post(Runnable {
                    try {
                        if (mSdkContext != null) {
                            updateDeviceToken(mSdkContext!!)
                        }
                    } catch (e: Exception) {
                    }
                })

            } else if (oldState && !state) {
                if (sdkThread.looper == null) return

                // デバイストークン解除
                val waitHandler = Handler(sdkThread.looper)

                waitHandler.post(Runnable {
                    try {
                        if (mSdkContext != null) {
                            // Setting the token to null stands for releasing it.
                            mSdkContext!!.userDataManager?.deviceToken = null
                        }
                    } catch (e: Exception) {
                    }
                })
            }

            // oldState is recorded only once the post for any transition has been done.
            oldState = state
        }
    }

    companion object {
        private const val NOTICE_CONTROLLER_THREAD_NAME = "PPSDK3N:NoticeController"
        /**
         * Holds the single controller that getInstance creates on first use.
         */
        internal var instance: PP3NNoticeController? = null

        /**
         * 24 × 60 × 60 = 86400 seconds, one day.
         */
        const val DEVICE_TOKEN_UPDATE_INTERVAL = 24 * 60 * 60 // デバイストークン再収集実施間隔（sec）
        const val DEVICE_TOKEN_UPDATE_TIME_KEY = "device_token_update_time" // デバイストークン再収集実施時間Preferenceキー

        /**
         * Lock object for updateDeviceToken.
         */
        private val syncObj = Any()

        const val ACTION_NOTICE_CLICK =
            "jp.co.evvetro.ppsdk.notice.action.PP_NOTICE_CLICK"

        /**
         * Name of the per-tap thread that runs the broadcast result receiver.
         */
        const val NOTICE_CLICK_CHECK_WAIT =
            "PPSDK3N:NoticeController_ClickCheckWait"

        // 制御インスタンス取得（未生成なら生成する）
        fun getInstance(): PP3NNoticeController {
            // Creates the controller on the first call and returns that same instance afterwards.
            var controller = instance
            if (controller == null) {
                controller = PP3NNoticeController()
                instance = controller
            }
            return controller
        }
    }
}

/*
 * Coordinates check-in requests. updateLocationAndCheckIn marks a check-in as in progress and
 * launches CheckInCoroutine on the default dispatcher; a second call made meanwhile gets code
 * "1041" at once. Every result reaches the caller's completion through dispatchResult, which posts
 * to the main dispatcher under a lock. Once a dispatch with sendLog true has gone through, it
 * drops all later results until resetCheckIn clears both flags. Callbacks registered by id live in
 * a companion map shared by all instances, and helpers parse a timeout and poll the SDK state
 * until it leaves LOADING.
 */
package jp.co.evvetro.ppsdk.core.checkin

import android.app.Activity
import android.os.HandlerThread
import jp.co.evvetro.ppsdk.core.PPCheckInResult
import jp.co.evvetro.ppsdk.core.interfaces.PP3CCheckInAvailableResult
import jp.co.evvetro.ppsdk.core.interfaces.PP3CCheckInControllerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CCheckInIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class CheckInController(private val sdkContext: PP3CSDKContextIF) : PP3CCheckInControllerIF {

    /**
     * Set by updateLocationAndCheckIn and cleared only by resetCheckIn; while true, new check-in
     * calls get "1041" and checkAvailability forwards non-"0" codes.
     */
    private var checkInInProgress = false
    /**
     * Once true, dispatchResult delivers nothing more; only a dispatch with sendLog true sets it.
     */
    private var alertSent = false
    private val lock = Any()

    companion object {
        // Lives in the companion object, so every CheckInController shares one map; registering an
        // existing callBackId replaces the earlier callback.
        private val callbacks = HashMap<String, PP3CCheckInIF>()
    }

    /**
     * タイムアウト設定をパースします。
     *
     * @param userInfo APIに渡すパラメータHashMap
     * @return タイムアウト値（デフォルト9または指定値）
     */
    internal fun parseTimeout(userInfo: HashMap<String, String>?): Int {
        val defaultTimeout = 9
        return try {
            val timeoutStr = userInfo?.get("timeout")
            if (timeoutStr != null) {
                val timeoutInt = timeoutStr.toInt()
                // Accepts 1 through 3600; "0" or "3601" give 9, "abc" throws NumberFormatException
                // and falls to the catch giving 9, and a null map or missing key also gives 9.
                if (timeoutInt < 1 || timeoutInt >= 3601) defaultTimeout else timeoutInt
            } else {
                defaultTimeout
            }
        } catch (e: Exception) {
            defaultTimeout
        }
    }

    /**
     * SDK状態がLOADING以外になるまで待機します。
     *
     * LOADING状態の場合、100ms毎にstateをチェックして待機します。
     * LOADING状態が解除された後さらに100ms待機し、解除時の状態を返します。
     */
    internal suspend fun waitUntilNotLoading() : PP3CPPSdkState {
        var state: PP3CPPSdkState
        while (true) {
            // The loop has no upper bound: it polls for as long as the state stays LOADING, ending
            // early only if the coroutine is cancelled during delay.
            state = sdkContext.ppsdkStateAccessor.getPPSdkState()
            if (state == PP3CPPSdkState.LOADING) {
                delay(100) // 100msスリープ
            } else {
                break
            }
        }
        delay(100)
        return state
    }

    /**
     * チェックイン結果を通知します（重複通知防止付き）。
     *
     * @param code 結果コード
     * @param errorMessage エラーメッセージ
     */
    internal fun notifyCheckInResult(code: String?, errorMessage: String?, completion: (String?, String?, PPCheckInResult?) -> Unit) {
        dispatchResult(code, errorMessage, null, completion, sendLog = true)
    }

    /**
     * チェックイン可用性を確認します。
     *
     * @param result 可用性チェック結果
     * @return チェックイン可能な場合はtrue、不可能な場合はfalse
     */
    internal fun checkAvailability(result: PP3CCheckInAvailableResult, completion: (String?, String?, PPCheckInResult?) -> Unit) : Boolean
    {
        // With no check-in running, the result is not examined at all.
        if (!checkInInProgress) {
            return true
        }
        // Only code "0" counts as available; any other code, null included, is delivered with
        // sendLog true, which blocks later results until resetCheckIn.
        if ("0" != result.code) {
            dispatchResult(result.code, result.errorMessage, null, completion, sendLog = true)
            return false
        }
        return true
    }

    /**
     * 結果をコールバックへ通知します。
     * sendLogがtrueの場合、以降の通知は行いません。
     */
    internal fun dispatchResult(code: String? , message: String?, result: PPCheckInResult? = null, completion: (String?, String?, PPCheckInResult?) -> Unit, sendLog: Boolean) {
        // The check and set of alertSent share one lock, so two threads cannot both pass before it
        // is set; the completion itself runs later on the main thread.
        synchronized(lock) {
            if (!alertSent) {
                // With sendLog false, as in the "1041" busy reply, the result goes out without
                // setting alertSent, so the running check-in can still deliver its final result.
                if (sendLog) {
                    alertSent = true
                }
                CoroutineScope(Dispatchers.Main).launch {
                    completion(code, message, result)
                }
            }
        }
    }

    override fun updateState(sdkThread: HandlerThread) {
    }

    /**
     * Copies the values while holding the map's monitor so the caller can iterate the list freely.
     */
    internal fun callbacksSnapshot() = synchronized(callbacks) { callbacks.values.toList() }

    // Ends a check-in, so the next call runs again and its result is delivered.
    internal fun resetCheckIn() = synchronized(lock) {
        checkInInProgress = false
        alertSent = false
    }

    override fun addCheckInCallback(callBackId: String, checkInCallback: PP3CCheckInIF) {
        callbacks[callBackId] = checkInCallback
    }

    override fun updateLocationAndCheckIn(
        activity: Activity,
        userInfo: HashMap<String, String>?,
        completion: (String?, String?, PPCheckInResult?) -> Unit
    ) {
        if (checkInInProgress) {
            dispatchResult("1041", "現在チェックイン処理中", null, completion, false)
            return
        }
        // Set before launching, so a call arriving after this point gets the busy reply.
        checkInInProgress = true

        CoroutineScope(Dispatchers.Default).launch {
            CheckInCoroutine(userInfo, sdkContext, completion)
        }
    }
}

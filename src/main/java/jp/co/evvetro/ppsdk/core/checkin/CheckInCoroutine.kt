/*
 * The function extends CheckInController, so waitUntilNotLoading, callbacksSnapshot,
 * checkAvailability, notifyCheckInResult, dispatchResult and resetCheckIn are the controller's own
 * members. It returns early on the first failure: a wrong state, an unavailable library, a timeout
 * or an exception. The finally block runs the reset on every one of those exits.
 */
package jp.co.evvetro.ppsdk.core.checkin

import android.location.Location
import jp.co.evvetro.ppsdk.core.PPCheckInGeo
import jp.co.evvetro.ppsdk.core.PPCheckInResult
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One check-in: waits while the SDK is loading, then runs each registered library check-in under
 * the option's timeout (seconds; cancelCheckIn on timeout) and reports once: the first failing
 * code, or "0" with the locations and geo areas of all of them. The in-progress flags are reset at
 * the end, so the next check-in can run.
 */
internal suspend fun CheckInController.CheckInCoroutine(
    userInfo: HashMap<String, String>?,
    sdkContext: PP3CSDKContextIF,
    completion: (String?, String?, PPCheckInResult?) -> Unit,
) {
    try {
        if (waitUntilNotLoading() != PP3CPPSdkState.WORK) {
            notifyCheckInResult("1001", "PPSDKが起動していない", completion)
            return
        }
        // parseTimeout gives seconds. For example, 10 becomes 10000 ms for withTimeoutOrNull.
        val timeoutMillis = parseTimeout(userInfo) * 1000L
        var location: Location? = null
        val geos = ArrayList<PPCheckInGeo>()
        for (checkIn in callbacksSnapshot()) {
            // Availability is checked before each check-in and again on the flag the check-in
            // returns. A false result returns at once, so the remaining libraries are not tried.
            if (!checkAvailability(checkIn.isCheckInAvailable(), completion)) return
            val (available, result) = withTimeoutOrNull(timeoutMillis) { checkIn.checkIn(userInfo) } ?: run {
                checkIn.cancelCheckIn()
                notifyCheckInResult("1044", "チェックインがタイムアウトした", completion)
                return
            }
            if (!checkAvailability(available, completion)) return
            // The first library that reports a location wins and later locations are ignored,
            // while the geo areas of every library are merged.
            location = location ?: result.location
            geos.addAll(result.geos)
        }
        dispatchResult("0", null, PPCheckInResult(location, geos), completion, true)
    } catch (e: Exception) {
        sdkContext.debugLogGenerator.storeErrorLog(e)
        notifyCheckInResult("1900", e.message, completion)
    } finally {
        resetCheckIn()
    }
}

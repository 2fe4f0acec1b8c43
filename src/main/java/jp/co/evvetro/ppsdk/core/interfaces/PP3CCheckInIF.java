/*
 * A check-in handler: isCheckInAvailable returns an availability result, checkIn is a Kotlin
 * suspend function, and cancelCheckIn takes no arguments.
 */
package jp.co.evvetro.ppsdk.core.interfaces;

import java.util.HashMap;

import jp.co.evvetro.ppsdk.core.PPCheckInResult;

import kotlin.Pair;
import kotlin.coroutines.Continuation;

public interface PP3CCheckInIF {

    PP3CCheckInAvailableResult isCheckInAvailable();

    /**
     * Returns Object because a suspend function can return a suspension marker instead of the
     * Pair; Java callers must pass the Continuation themselves.
     */
    Object checkIn(
            HashMap<String, String> userInfo,
            Continuation<? super Pair<PP3CCheckInAvailableResult, PPCheckInResult>> $completion
    );

    void cancelCheckIn();
}

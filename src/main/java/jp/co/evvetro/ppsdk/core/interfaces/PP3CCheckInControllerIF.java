/*
 * Check-in coordination: the controller takes a worker HandlerThread in updateState, runs a
 * location update and check-in for an Activity with a String map of user info, and keeps
 * PP3CCheckInIF handlers under string IDs. The result arrives through a Kotlin Function3 taking
 * two Strings and a PPCheckInResult.
 */
package jp.co.evvetro.ppsdk.core.interfaces;

import android.app.Activity;
import android.os.HandlerThread;

import java.util.HashMap;

import jp.co.evvetro.ppsdk.core.PPCheckInResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public interface PP3CCheckInControllerIF {

    /**
     * Callback IDs of the kind addCheckInCallback takes; Companion holds the same two strings.
     */
    String CALLBACK_ID_BEACON = "beacon";
    String CALLBACK_ID_GEO = "geo";

    Companion Companion_2 = Companion.$$INSTANCE;

    void updateState(HandlerThread workerThread);

    void updateLocationAndCheckIn(
            Activity activity,
            HashMap<String, String> userInfo,
            Function3<? super String, ? super String, ? super PPCheckInResult, Unit> callback
    );

    void addCheckInCallback(String callbackId, PP3CCheckInIF libraryCheckInManager);

    @SuppressWarnings("unused")
    final class Companion {
        static final PP3CCheckInControllerIF.Companion $$INSTANCE = new PP3CCheckInControllerIF.Companion();

        public static final String CALLBACK_ID_GEO = "geo";
        public static final String CALLBACK_ID_BEACON = "beacon";

        private Companion() {}
    }
}

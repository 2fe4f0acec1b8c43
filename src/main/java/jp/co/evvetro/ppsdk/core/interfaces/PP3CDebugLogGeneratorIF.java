/*
 * Debug logging: after updateState receives a worker HandlerThread and setupCallback runs,
 * generateDebugLog records a level, message and Throwable and returns a long, while two other
 * methods store Throwables as error logs.
 */
package jp.co.evvetro.ppsdk.core.interfaces;

import android.os.HandlerThread;

public interface PP3CDebugLogGeneratorIF {

    //SYSログの種類
    String LEVEL_DEBUG = "debug";
    /**
     * The level strings generateDebugLog expects; Companion holds the same three values.
     */
    String LEVEL_ERROR = "error";
    String LEVEL_SYS = "sys";

    Companion Companion_2 = Companion.$$INSTANCE;

    void updateState(HandlerThread workerThread);

    void setupCallback();

    long generateDebugLog(String level, String message, Throwable stacktrace);

    /**
     * Both Throwable methods return nothing, unlike generateDebugLog, so a caller gets no value
     * back from them.
     */
    void storeErrorHandlerLog(Throwable error);

    void storeErrorLog(Throwable error);

    @SuppressWarnings("unused")
    final class Companion {
        static final PP3CDebugLogGeneratorIF.Companion $$INSTANCE = new PP3CDebugLogGeneratorIF.Companion();

        //SYSログの種類
        public static final String LEVEL_DEBUG = "debug";
        public static final String LEVEL_ERROR = "error";
        public static final String LEVEL_SYS = "sys";

        private Companion() {}
    }
}

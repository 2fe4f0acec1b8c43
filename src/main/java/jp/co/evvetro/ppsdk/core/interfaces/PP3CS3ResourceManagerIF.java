/*
 * S3 resource updates: doUpdateS3Resource returns a String and updateState takes a worker
 * HandlerThread. There are four callback sets, for geo, beacon, notice and remote config, and each
 * has an add and a del method keyed by a string ID. Every add takes a Function0 returning Boolean.
 */
package jp.co.evvetro.ppsdk.core.interfaces;

import android.os.HandlerThread;

import kotlin.jvm.functions.Function0;

public interface PP3CS3ResourceManagerIF {

    String GEO_RESOURCE_CALLBACK_ID = "UpdateGeoResourceCallback";

    /**
     * Holds the one Companion instance; GEO_RESOURCE_CALLBACK_ID can be reached both as an
     * interface field and as a static on Companion, with the same value.
     */
    Companion Companion_2 = Companion.$$INSTANCE;

    String doUpdateS3Resource();

    void updateState(HandlerThread workerThread);

    void addGeoCallback(
            String callbackId, Function0<Boolean> callbackCheckerFunction
    ); //コールバック用

    void delGeoCallback(String callbackId); //コールバック削除用

    //ビーコンリソースコールバック
    void addBeaconCallback(
            String callbackId, Function0<Boolean> callbackCheckerFunction
    );

    //ビーコンリソースコールバック
    void delBeaconCallback(String callbackId);

    void addNoticeCallback(
            String callbackId, Function0<Boolean> callbackCheckerFunction
    );

    /**
     * The del methods take only the ID, so the add for the same set must have used that exact
     * string.
     */
    void delNoticeCallback(String callbackId);

    void addRemoteConfigCallback(
            String callbackId, Function0<Boolean> callbackCheckerFunction
    );

    void delRemoteConfigCallback(String callbackId);

    @SuppressWarnings("unused")
    final class Companion {
        static final PP3CS3ResourceManagerIF.Companion $$INSTANCE = new PP3CS3ResourceManagerIF.Companion();

        public static final String GEO_RESOURCE_CALLBACK_ID = "UpdateGeoResourceCallback";

        private Companion() {}
    }
}

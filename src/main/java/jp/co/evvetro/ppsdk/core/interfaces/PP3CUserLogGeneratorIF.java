/*
 * User logging: updateState takes a worker HandlerThread, generateUserLog returns a long, and
 * callbacks are added and removed by string ID, each a Function0 returning Unit.
 */
package jp.co.evvetro.ppsdk.core.interfaces;

import android.os.HandlerThread;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface PP3CUserLogGeneratorIF {

    void updateState(HandlerThread workerThread);

    long generateUserLog();

    void addUserLogGeneratorCallback(String callbackId,
            Function0<Unit> executeWhenRegisteredFunction
    );

    void delUserLogGeneratorCallback(String targetCallBackID);

}

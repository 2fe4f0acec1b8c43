/*
 * Log sending: updateState takes a worker HandlerThread, sendRTLogs and resendLogWhenFailed may
 * throw InterruptedException or JSONException, and before-send callbacks are kept by string ID,
 * each a Function0 returning Boolean.
 */
package jp.co.evvetro.ppsdk.core.interfaces;

import android.os.HandlerThread;

import kotlin.jvm.functions.Function0;

import org.json.JSONException;

public interface PP3CLogSenderManagerIF {

    void updateState(HandlerThread workerThread);

    void sendRTLogs() throws InterruptedException, JSONException;

    void resendLogWhenFailed() throws InterruptedException, JSONException;

    //送信前ログ処理用コールバック
    void addBeforeLogSendCallback(
            String callbackId, Function0<Boolean> callbackCheckerFunction
    );

    //コールバック削除
    void delBeforeLogSendCallback(String callbackId);

}

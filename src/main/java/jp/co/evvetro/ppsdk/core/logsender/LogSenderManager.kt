/*
 * Reads the log DB page by page, turns each page into one JSON request body and hands every body
 * to the network accessor in one sendMultiLog call. Each body carries its own delete callback, so
 * a batch leaves the DB only when its own response code is "200"; other batches stay for a later
 * send. updateState queues SendLogTask only while the state is WORK, and that task sends
 * everything stored. send is synchronized, so a real-time send and a full resend never read or
 * delete batches at the same time.
 */
package jp.co.evvetro.ppsdk.core.logsender

import android.content.Context
import android.os.HandlerThread
import java.util.concurrent.ConcurrentHashMap
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSenderManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSendObj
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends the log DB to the log sink of the SDK's API server, at most 100 logs a request, and
 * deletes the logs of each request the server took. The before-send callbacks (the error log
 * flusher) run first. While the SDK works, a send task runs with the network job.
 */
internal class LogSenderManager(private val sdkContext: PP3CSDKContextIF) : PP3CLogSenderManagerIF {

    /**
     * Keyed by callback id; adding an existing id replaces its callback.
     */
    private val beforeSendCallbacks = ConcurrentHashMap<String, () -> Boolean>()

    override fun updateState(workerThread: HandlerThread) {
        if (sdkContext.ppsdkStateAccessor.getPPSdkState() == PP3CPPSdkState.WORK) {
            sdkContext.taskManager.addTask(SendLogTask(), true)
        }
    }

    /** Sends the real-time logs. */
    override fun sendRTLogs() = send(true)

    /** Sends every log still in the DB. */
    override fun resendLogWhenFailed() = send(null)

    override fun addBeforeLogSendCallback(callbackId: String, callbackCheckerFunction: () -> Boolean) {
        beforeSendCallbacks[callbackId] = callbackCheckerFunction
    }

    override fun delBeforeLogSendCallback(callbackId: String) {
        beforeSendCallbacks.remove(callbackId)
    }

    @Synchronized
    private fun send(isRealTimeEvents: Boolean?) {
        // The callbacks run before the DB is read, so anything they put in the log DB is part of
        // this send.
        for (callback in beforeSendCallbacks.values) callback()
        val db = sdkContext.logDBAccessor
        val context = sdkContext.applicationContext
        val sendObjs = ArrayList<PP3CLogSendObj>()
        // Null for the first page, then the id of the previous page's last log, handed back to
        // getLogList as the cursor. If each page continues after lastId, 250 logs give pages of
        // 100, 100 and 50, then an empty page ends the loop with three bodies.
        var lastId: Long? = null
        while (true) {
            val logs = db.getLogList(isRealTimeEvents, lastId, 100)
            if (logs.isEmpty()) break
            lastId = logs.last().id
            val body = JSONObject()
                .put("os", "android")
                .put("app", context.packageName)
                .put("uuid", sdkContext.userDataAccessor.uuid)
                .put("logs", JSONArray(logs.map { JSONObject(it.log).put("log_type", it.logType) }))
            // A copy per batch, so each delete callback removes only the ids of its own body.
            val ids = ArrayList(logs.map { it.id })
            sendObjs.add(PP3CLogSendObj(body.toString()) { code, _ -> if (code == "200") db.deleteLogListByIDList(ids) })
        }
        if (sendObjs.isEmpty()) return
        val headers = hashMapOf("Content-type" to "application/json")
        PP3CNetworkAccessorIF.defaultUserAgent?.let { headers["User-Agent"] = it }
        sdkContext.networkAccessor.sendMultiLog(headers, LOG_URL, sendObjs)
    }

    private inner class SendLogTask : PP3CBaseTask(PP3CTaskManagerIF.JOB_LOG_SEND) {
        override fun doTask(context: Context): Int {
            resendLogWhenFailed()
            return 0
        }
    }

    companion object {
        const val LOG_URL = "https://sdk-api.example/api/log"
    }
}

/*
 * Keeps every registered update checker in one map under a "kind:id" key and runs them all in key
 * order on each update. updateState queues UpdateS3ResourceTask only while the SDK state is WORK,
 * and that task runs the checkers and drops the summary string.
 */
package jp.co.evvetro.ppsdk.core.s3access

import android.content.Context
import android.os.HandlerThread
import java.util.concurrent.ConcurrentHashMap
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ResourceManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF

/**
 * Runs the resource update checkers the libraries register (geo, beacon, notice, remote config).
 * While the SDK works, an update task runs with the network job.
 */
internal class S3ResourceManager(private val sdkContext: PP3CSDKContextIF) : PP3CS3ResourceManagerIF {

    /**
     * The kind prefix keeps equal ids of different kinds apart, so geo "a" and beacon "a" are two
     * entries. A checker that throws counts as false and the rest still run: geo "a" returning
     * true and beacon "b" throwing give "beacon:b=false,geo:a=true"; no checkers give an empty
     * string.
     */
    private val callbacks = ConcurrentHashMap<String, () -> Boolean>()

    /** Runs every checker; returns "kind:id=result" for each, comma-separated. */
    override fun doUpdateS3Resource(): String =
        callbacks.entries.sortedBy { it.key }.joinToString(",") { "${it.key}=${runCatching { it.value() }.getOrDefault(false)}" }

    override fun updateState(workerThread: HandlerThread) {
        if (sdkContext.ppsdkStateAccessor.getPPSdkState() == PP3CPPSdkState.WORK) {
            sdkContext.taskManager.addTask(UpdateS3ResourceTask(), true)
        }
    }

    /**
     * Each del call removes only the entry of its own kind.
     */
    override fun addGeoCallback(callbackId: String, callbackCheckerFunction: () -> Boolean) { callbacks["geo:$callbackId"] = callbackCheckerFunction }
    override fun delGeoCallback(callbackId: String) { callbacks.remove("geo:$callbackId") }
    override fun addBeaconCallback(callbackId: String, callbackCheckerFunction: () -> Boolean) { callbacks["beacon:$callbackId"] = callbackCheckerFunction }
    override fun delBeaconCallback(callbackId: String) { callbacks.remove("beacon:$callbackId") }
    override fun addNoticeCallback(callbackId: String, callbackCheckerFunction: () -> Boolean) { callbacks["notice:$callbackId"] = callbackCheckerFunction }
    override fun delNoticeCallback(callbackId: String) { callbacks.remove("notice:$callbackId") }
    override fun addRemoteConfigCallback(callbackId: String, callbackCheckerFunction: () -> Boolean) { callbacks["remoteconfig:$callbackId"] = callbackCheckerFunction }
    override fun delRemoteConfigCallback(callbackId: String) { callbacks.remove("remoteconfig:$callbackId") }

    /**
     * Always reports 0, whatever the checkers returned.
     */
    private inner class UpdateS3ResourceTask : PP3CBaseTask(PP3CTaskManagerIF.JOB_S3_RESOURCE_Update) {
        override fun doTask(context: Context): Int {
            doUpdateS3Resource()
            return 0
        }
    }
}

/*
 * Runs one pass of a scheduled background job and logs the run for debugging. doWork starts
 * recordJobHistory as a child coroutine, picks a queue from the shared TaskManagerImpl instance by
 * JOB_ID, and runs TaskQueueRunner on it unless the queue is stopped. recordJobHistory adds an
 * entry to a JSON array kept in shared preferences.
 */
package jp.co.evvetro.ppsdk.core.job.taskmanager

import android.content.Context
import android.net.ConnectivityManager
import android.text.TextUtils
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import jp.co.evvetro.ppsdk.core.l2.PP3CSDKController
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

internal class PP3CJobWorkerJobWorker(private val context: Context, workerParameters: WorkerParameters) :
    CoroutineWorker(context, workerParameters) {

    companion object {
        var jobTime = 0L
        var jobId = 0L
        val stateLock = Any()
        val runLock = Any()
    }

    private val mutex = Mutex()

    /**
     * coroutineScope does not return until the launched history child finishes, so the run and its
     * log entry both complete before the result is reported.
     */
    override suspend fun doWork(): Result = coroutineScope {
        val currentJobId = inputData.getInt("JOB_ID", 0)

        // record this run in the debug job history
        launch { recordJobHistory(context, currentJobId) }

        // the network job (1000) runs the immediate queue, the other one the deferred queue
        val queue = if (currentJobId == 1000) {
            // Any ID other than 1000 selects the deferred queue, including 0 when JOB_ID is absent
            // from the input data.
            TaskManagerImpl.instance?.immediateQueue
        } else {
            TaskManagerImpl.instance?.deferredQueue
        }
        // If no TaskManagerImpl has been constructed in this process, instance is null and no
        // tasks run.
        if (queue != null && !queue.stopped) {
            TaskQueueRunner(queue, currentJobId, this, context).run()
        }

        // Success is returned whether or not a queue ran.
        Result.success()
    }

    private suspend fun recordJobHistory(context: Context, jobId: Int) {

        mutex.withLock {
            // Any exception, such as malformed stored JSON, is caught and discarded, so that run
            // is not logged and the stored array stays unchanged.
            try {
                PP3CSDKController.controllerFor(context).mSdkContext.sharePreferenceAccessor.getString(
                    "debug.pp3c_debug_job_history_info_key", null
                ).let { jobHistoryJsonString ->

                    val jobHistoryJsonArray = if (!TextUtils.isEmpty(jobHistoryJsonString)) {
                        // A null or empty stored string starts a new array instead of failing in
                        // the JSONArray parser.
                        JSONArray(jobHistoryJsonString)
                    } else {
                        JSONArray()
                    }

                    JSONObject().also { node ->
                        node.put("jobId", jobId)

                        // インターネット接続チェック
                        val cm = context.getSystemService(
                            Context.CONNECTIVITY_SERVICE
                        ) as ConnectivityManager
                        val info = cm.activeNetworkInfo
                        // A null activeNetworkInfo counts as not connected.
                        val net = info?.isConnected ?: false
                        node.put("isNetwork", net)
                        node.put("jobTime", System.currentTimeMillis())
                        jobHistoryJsonArray.put(node)
                    }

                    PP3CSDKController.controllerFor(context).mSdkContext.sharePreferenceAccessor.putString(
                        "debug.pp3c_debug_job_history_info_key", jobHistoryJsonArray.toString()
                    )
                }
            } catch (e: Exception) {
            }
        }
    }
}

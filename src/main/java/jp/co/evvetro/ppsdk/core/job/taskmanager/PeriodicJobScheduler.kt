/*
 * Registers the SDK's repeating WorkManager jobs. Each known job ID becomes a unique periodic
 * request named TAG_<id>. The request runs PP3CJobWorkerJobWorker and carries the ID in its input
 * data under JOB_ID.
 */
package jp.co.evvetro.ppsdk.core.job.taskmanager

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.UUID
import java.util.concurrent.TimeUnit

class PeriodicJobScheduler(val context: Context) {
    /**
     * An entry is added on every scheduling call, even when KEEP leaves the earlier schedule
     * running.
     */
    private val jobIds = mutableMapOf<UUID, Int>()

    fun scheduleJob(jobId: Int) {
        // Only IDs 1000 and 1001 are scheduled, and any other ID returns without enqueuing. Job
        // 1000 waits for a connected network, while 1001 runs without one.
        val networkType = when (jobId) {
            1000 -> {
                NetworkType.CONNECTED
            }
            1001 -> {
                NetworkType.NOT_REQUIRED
            }
            else -> {
                return
            }
        }
        val constraints: Constraints =
            Constraints.Builder().setRequiredNetworkType(networkType).build()

        // The interval is 15 minutes, the WorkManager minimum, and the flex also spans the whole
        // period.
        val workRequest = PeriodicWorkRequest.Builder(PP3CJobWorkerJobWorker::class.java,
            15L, TimeUnit.MINUTES, 15L, TimeUnit.MINUTES)
            .setInputData(Data.Builder().putInt("JOB_ID", jobId).build())
            .setConstraints(constraints).build()

        // The unique name ties repeated calls for one ID to a single schedule. For example,
        // calling scheduleJob(1000) twice still leaves one TAG_1000 job.
        val jobGroup = "TAG_$jobId"
        // With KEEP, an existing TAG_<id> schedule is left as it is and the new request is
        // dropped.
        val policy = ExistingPeriodicWorkPolicy.KEEP
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(jobGroup, policy, workRequest)

        jobIds[workRequest.id] = jobId
    }

}

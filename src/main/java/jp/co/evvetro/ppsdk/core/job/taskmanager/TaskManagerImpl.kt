/*
 * Owns the immediate and deferred task queues and starts or stops the periodic jobs that drain
 * them. addTask adds a task to a queue. updateState follows the SDK state, guarded by the running
 * flag. On a start it clears each queue's stopped flag and schedules jobs 1000 and 1001. On STOP
 * it marks both queues stopped, sets mGetWorkState on each queued task and cancels the two unique
 * works. Workers find the queues through the static instance.
 */
package jp.co.evvetro.ppsdk.core.job.taskmanager

import android.os.HandlerThread
import androidx.work.WorkManager
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF

internal class TaskManagerImpl(private val sdkContext: PP3CSDKContextIF): PP3CTaskManagerIF {
    private val jobScheduler = PeriodicJobScheduler(sdkContext.applicationContext)
    private var running = false

    // immediate/deferred
    val immediateQueue = TaskQueue()
    val deferredQueue = TaskQueue()

    companion object {
        // Set by each constructor, so the most recently constructed manager is the one workers
        // use.
        var instance: TaskManagerImpl? = null
    }
    init {
        instance = this
    }

    // queue one task
    override fun addTask(task: PP3CBaseTask, isImmediate: Boolean) {
        val queue = if (isImmediate) {
            immediateQueue
        } else {
            deferredQueue
        }

        // Every entry with a matching mTaskId is removed, then the new task is appended, so it
        // moves to the end: adding A' with A's ID to [A, B] gives [B, A'].
        if (queue.tasks.size > 0) {
            // replace a task with the same ID

            val iter: MutableIterator<PP3CBaseTask> = queue.tasks.iterator()
            while (iter.hasNext()) {
                val next = iter.next()
                if (next.mTaskId == task.mTaskId) {
                    iter.remove()
                }
            }
        }

        queue.tasks.add(task)
    }

    @Synchronized
    override fun updateState(sdkThread: HandlerThread) {
        val mState = sdkContext.ppsdkStateAccessor.getPPSdkState()
        when (mState) {
            // LOADING, WORK and REMOTE_STOP all count as running; a later WORK after LOADING
            // returns early and schedules nothing new.
            PP3CPPSdkState.LOADING, PP3CPPSdkState.WORK, PP3CPPSdkState.REMOTE_STOP -> {
                if (running) {
                    return
                }
                running = true
                // queues stopped by an earlier STOP run again
                immediateQueue.stopped = false
                deferredQueue.stopped = false

                // The worker maps ID 1000 to the immediate queue and any other ID to the deferred
                // queue.
                this.jobScheduler.scheduleJob(1000)
                this.jobScheduler.scheduleJob(1001)
            }
            PP3CPPSdkState.STOP -> {
                // STOP only acts after a start, so repeated STOP calls do nothing.
                if (!running) {
                    return
                }
                running = false

                // Setting `stopped` makes later worker runs skip this queue until the next start.
                immediateQueue.stopped = true
                for (task in immediateQueue.tasks) {
                    task.mGetWorkState = true
                }

                // Tasks stay in the queues after a stop and run again once a later start clears
                // stopped.
                deferredQueue.stopped = true
                for (task in deferredQueue.tasks) {
                    task.mGetWorkState = true
                }

                // Only the SDK's own periodic jobs are cancelled; the app's other work stays.
                WorkManager.getInstance(jobScheduler.context).cancelUniqueWork("TAG_1000")
                WorkManager.getInstance(jobScheduler.context).cancelUniqueWork("TAG_1001")
            }
            else -> {}
        }
    }

}

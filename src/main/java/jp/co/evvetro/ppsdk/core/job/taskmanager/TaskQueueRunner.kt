/*
 * run resets the queue's counters and lists under its lock and cancels the runners of an earlier
 * pass. It then starts three coroutines in the given scope. Each one takes a ready task, runs it
 * and reports it finished, which releases the tasks waiting on it. A runner exits once isFinished
 * holds, and run suspends until all three have returned.
 */
package jp.co.evvetro.ppsdk.core.job.taskmanager

import android.content.Context
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.l2.PP3CSDKController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay

/**
 * One pass over a queue. It sorts tasks into ready and waiting lists by prerequisites, then drains
 * them with three concurrent runners.
 */
internal class TaskQueueRunner(
    private val queue: TaskQueue,
    private val runId: Int,
    private val scope: CoroutineScope,
    private val context: Context
) {
    suspend fun run() {
        // build the ready and waiting lists

        synchronized(queue) {
            // remaining starts at the full task count and falls by one for each finished task.
            // isFinished needs it at zero.
            queue.remaining = queue.tasks.size
            queue.done = 0
            queue.ready.clear()

            queue.waiting.clear()
            // Clearing stopped lets a queue that was stopped in an earlier run be run again.
            queue.stopped = false
            queue.runId = runId
            for (task in queue.tasks) {
                val list: MutableList<PP3CBaseTask>
                // Only prerequisites present in this queue count. For example, with mPreTasks [A,
                // B] and only A queued, mPreTaskNum grows by 1 and the task waits.
                task.mPreTaskNum = 0
                if (task.mPreTasks.size != 0) {
                    // count the prerequisite tasks that are in this queue

                    for (preTaskID in task.mPreTasks) {
                        val exist = queue.tasks.any { it.mTaskId == preTaskID }
                        if (exist) {
                            task.mPreTaskNum += 1
                        }
                    }
                    if (task.mPreTaskNum > 0) {
                        list = queue.waiting
                    } else {
                        // None of the prerequisites are queued here, so the task starts ready.
                        task.mPreTaskNum = 0
                        list = queue.ready
                    }
                } else {
                    task.mPreTaskNum = 0
                    list = queue.ready
                }
                list.add(task)
            }
        }

        // cancel the runners of the previous run
        for (job in queue.jobs ?: mutableListOf()) {
            // Earlier runners are cancelled so they stop pulling from the lists rebuilt above.
            if (job.isActive) job.cancel()
        }
        queue.jobs = null

        // Three runners pull from the same queue concurrently.
        val parallel = 3

        // Each runner's whole loop is wrapped, so an exception from a queue call or from logging
        // ends only that runner.
        val queueJobList = (0 until parallel)
            .map {
                // parallel runners
                scope.async {
                    try {
                        while (true) {
                            // Passing null only takes a ready task and never marks anything
                            // finished.
                            val task = queue.nextTask(null)
                            if (task == null) {
                                // nothing ready: finish, or wait for prerequisites

                                if (queue.isFinished()) {
                                    break
                                }
                                // Poll once a second while tasks wait on prerequisites that other
                                // runners are still running.
                                delay(1000L)
                            } else {
                                // controllerFor creates the controller when none exists yet, so
                                // this logging also works in a worker that started without SDK
                                // setup.
                                PP3CSDKController.controllerFor(context).mSdkContext.debugLogGenerator.generateDebugLog("debug", "タスク 実行開始 TaskID:${task.mTaskId}", null)
                                // A task's exception is swallowed, so the runner moves on to the
                                // next task.
                                try {
                                    task.doTask(context).also {
                                        PP3CSDKController.controllerFor(context).mSdkContext.debugLogGenerator.generateDebugLog("debug", "タスク 実行終了 TaskID:${task.mTaskId}, 実行結果:$it", null)
                                    }
                                } catch (e: Exception) {
                                }
                                // Reached whether doTask returned or threw.
                                queue.nextTask(task.mTaskId)
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        // The runners are stored before awaiting, so a run started meanwhile on the same queue can
        // find and cancel them.
        queue.jobs = queueJobList

        // wait for all runners
        queue.jobs?.awaitAll()
    }
}

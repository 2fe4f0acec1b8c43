/*
 * Holds the shared state of one run, guarded by the queue's own monitor. TaskQueueRunner fills
 * ready and waiting under synchronized(queue), and nextTask and isFinished lock the same object.
 * remaining counts unfinished tasks and done counts finished ones. A run ends when nothing is
 * ready and remaining reaches zero, or when stopped is set.
 */
package jp.co.evvetro.ppsdk.core.job.taskmanager

import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import kotlinx.coroutines.Deferred

/**
 * A queue of tasks that a worker runs through TaskQueueRunner: ready tasks run first, a waiting
 * task becomes ready once the prerequisites it waits on have finished.
 */
internal class TaskQueue {
    val tasks = ArrayList<PP3CBaseTask>()
    @Volatile
    var stopped = false
    var remaining = 0
    var done = 0
    val ready: MutableList<PP3CBaseTask> = ArrayList()
    val waiting: MutableList<PP3CBaseTask> = ArrayList()
    var runId = 0
    var jobs: List<Deferred<Any?>>? = null

    /**
     * With null, takes the next ready task (null when none). With a task id, records that task as
     * finished and releases the tasks waiting on it; returns null.
     */
    @Synchronized
    fun nextTask(finishedId: String?): PP3CBaseTask? {
        if (finishedId == null) {
            return if (stopped || ready.isEmpty()) null else ready.removeAt(0)
        }
        done += 1
        remaining -= 1
        val iter = waiting.iterator()
        while (iter.hasNext()) {
            val task = iter.next()
            if (task.mPreTasks.contains(finishedId)) {
                // Each finished prerequisite lowers the count by one. For example, a task with a
                // count of 2 becomes ready when its second prerequisite finishes.
                task.mPreTaskNum -= 1
                if (task.mPreTaskNum <= 0) {
                    iter.remove()
                    ready.add(task)
                }
            }
        }
        return null
    }

    /** True when stopped, or when nothing is left to run. */
    @Synchronized
    fun isFinished() = stopped || (ready.isEmpty() && remaining <= 0)
}

/*
 * Abstract base for a task that has a fixed id and mutable bookkeeping fields, with subclasses
 * doing the work in doTask.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.content.Context
import java.io.IOException
import org.json.JSONException

abstract class PP3CBaseTask (taskId : String){
    val mTaskId: String = taskId
    var mPreTaskNum: Int = 0
    var mGetWorkState: Boolean = false
    var mPreTasks:ArrayList<String> = arrayListOf<String>()

    /**
     * These checked exceptions are declared so that Java callers must handle them.
     */
    @Throws(IOException::class, InterruptedException::class, JSONException::class)
    abstract fun doTask(context: Context):Int
}

/*
 * Helpers for Android app-state checks and for converting between Bundle, Map, JSONObject and JSON
 * text. getAppState combines hasRunningTask and isAppInForeground into GONE, FOREGROUND or
 * BACKGROUND. ReproTracker.forceReceivePush uses isAppInForeground to decide whether to pass a
 * push to ReproReceiver. The conversion and resource helpers log any Throwable and return null
 * instead of throwing.
 */
package analytics

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.google.gson.Gson
import jp.co.quarotia.QuarotiaFlutterApplication
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.UUID

class Utils {
    companion object UtilsHelper {
        val tag = "Utils"
        /**
         * On API 21 and later, appTasks lists only this app's own tasks, so any entry means a task
         * exists. Older versions scan all running tasks for one whose base activity belongs to
         * this package.
         */
        fun hasRunningTask(context: Context): Boolean {
            val am =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val tasks = am.appTasks
                return if (tasks.size <= 0) {
                    false
                } else {
                    true
                }
            } else {
                val tasks = am.getRunningTasks(Int.MAX_VALUE)
                for (task in tasks) {
                    if (task.baseActivity!!.packageName == context.packageName) {
                        return true
                    }
                }
                return false
            }
        }

        fun generateUuid():String {
            return UUID.randomUUID().toString()
        }

        /**
         * GONE is checked first, so an app with no task is GONE even when its process is in the
         * foreground.
         */
        fun getAppState(context: Context): AppLifecycleState {
            if (!hasRunningTask(context)) {
                return AppLifecycleState.GONE
            }
            return if (isAppInForeground(context)) {
                AppLifecycleState.FOREGROUND
            } else {
                AppLifecycleState.BACKGROUND
            }

        }

        /**
         * Returns true as soon as a process in runningAppProcesses that runs this package reports
         * IMPORTANCE_FOREGROUND.
         */
        fun isAppInForeground(context: Context): Boolean {
            val am =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // A process can host several packages. It counts only when one of them is this package
            // and its importance is exactly FOREGROUND; a visible or service process does not
            // count.
            for (appProcess in am.runningAppProcesses) {
                for (activeProcess in appProcess.pkgList) {
                    if (activeProcess == context.packageName && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true
                    }
                }
            }
            return false
        }

        fun readRawResource(resId: Int):String? {
            try {

                // Needs an application instance. When it is null, !! throws, the catch logs the
                // error and the method returns null.
                val app=QuarotiaFlutterApplication.instance!!
                val res = app.resources
                val inputStream = res.openRawResource(resId)
                val text = StringBuilder()
                val reader = BufferedReader(InputStreamReader(inputStream))
                var line:String? = null
                // readLine strips line endings and nothing adds them back, so a three-line
                // resource comes back as one joined string.
                while (reader.readLine()?.also { line = it } != null) {
                    text.append(line)
                }
                inputStream.close()

                return text.toString()

            } catch (e: Throwable) {
                Log.e(tag, "error occured,", e)
            }
            return null
        }

        fun bundleToJson(b: Bundle):String? {
            val data = bundleToMap(b)
            // Null values are dropped by bundleToMap before Gson serialises the rest. The result
            // is null if either step fails.
            return if (data != null) mapToJson(data) else null
        }
        fun jsonToMap(json: JSONObject):Map<String,Any>? {
            try {
                // LinkedHashMap keeps the order that json.keys() returns. Nested objects and
                // arrays stay as JSONObject and JSONArray values and are not converted.
                val map: MutableMap<String, Any> = LinkedHashMap()
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    map[key!!] = json[key]
                }
                return map
            } catch (e: Throwable) {
                Log.e(tag, "error occured,", e)
                return null
            }
        }
        fun mapToJson(map: Map<String, Any?>):String? {
            try {
                // Gson serialises the map. Any failure is logged, and the method falls through to
                // return null.
                return Gson().toJson(map).toString()
            } catch (e: Throwable) {
                Log.e(tag, "error occured,", e)
            }
            return null
        }

        fun bundleToMap(b: Bundle): MutableMap<String, Any>? {
            try {
                val map: MutableMap<String, Any> = LinkedHashMap()

                val ks = b.keySet()
                val iterator: Iterator<String?> = ks.iterator()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    val value = b.get(key)
                    // Keys whose value is null are left out, so the map can have fewer entries
                    // than the bundle.
                    if (value != null) {
                        map[key!!] = value
                    }
                }

                return map
            } catch (e: Throwable) {
                Log.e(tag, "error occured,", e)
            }

            return null
        }


    }
}

/*
 * Moves error logs saved in SharedPreferences into the log DB, running as a function registered by
 * setupCallback before logs are sent. When the owner is active and the error-log flag is not
 * false, it turns the single crash entry and each entry of the error list into an "error" level
 * debug record. Preference entries are removed only when registerLog does not return -1, so failed
 * ones stay for the next run. It returns true in every case.
 */
package jp.co.evvetro.ppsdk.core.debuglog

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * ログ送信前に、SharedPreferencesに保存されたエラーログをログDBへ登録します。
 */
internal class ErrorLogFlusher(private val owner: DebugLogGenerator)
    : () -> Boolean {
    override fun invoke() : Boolean {
        if (owner.sdkActive) {
            // A missing flag counts as true, matching generateDebugLog's handling of error level.
            val errorLogCreateFlag = owner.sdkContext.getRemoteConfigAccessor().getValue("debug.error_log_create_flag", Boolean::class.java, true) ?: true
            if (errorLogCreateFlag) {
                val errorLog = owner.errorLogPrefs.getString("errorHandlerLog", null)
                if (null != errorLog) {
                    val errorHandlerLog = JSONObject(errorLog)
                    val errorMsg = errorHandlerLog.getString("message")
                    val stackTrace = errorHandlerLog.getString("stacktrace")
                    val logMessage = JSONObject()
                    logMessage.put("type", "debug")
                    logMessage.put("time", System.currentTimeMillis())
                    // time is the flush time, not the time of the error; the header inside message
                    // keeps the original UTC time.
                    logMessage.put("log_idx", owner.sdkContext.getSharePreferenceAccessor().getLogIdx())
                    logMessage.put("level", "error")
                    logMessage.put("message", errorMsg)
                    logMessage.put("stack_trace", stackTrace)
                    val registerLogIdx = owner.sdkContext.getLogDBAccessor().registerLog("debug", logMessage.toString(), false)
                    // The crash entry is dropped only after a successful registration; otherwise
                    // it stays and is retried on the next call.
                    if (registerLogIdx > -1) {
                        owner.errorLogPrefs.edit().remove("errorHandlerLog").commit()
                    }
                }
                val preStore = owner.errorLogPrefs.getString("errorLog", null)
                if (null != preStore) {
                    val logs = JSONArray(preStore)
                    val newLogs = JSONArray()
                    var registerLogIdx: Long = 0
                    // Each entry is registered on its own and only those returning -1 are kept;
                    // with three stored and the second failing, newLogs holds just the second.
                    for (errorLogIdx in 0 until logs.length()) {
                        val errorLog = logs[errorLogIdx] as JSONObject
                        val errorMsg = errorLog.getString("message")
                        val stackTrace = errorLog.getString("stacktrace")
                        val logMessage = JSONObject()
                        logMessage.put("type", "debug")
                        logMessage.put("time", System.currentTimeMillis())
                        logMessage.put("log_idx", owner.sdkContext.getSharePreferenceAccessor().getLogIdx())
                        logMessage.put("level", "error")
                        logMessage.put("message", errorMsg)
                        logMessage.put("stack_trace", stackTrace)
                        registerLogIdx = owner.sdkContext.getLogDBAccessor().registerLog("debug", logMessage.toString(), false)
                        if (-1L == registerLogIdx) {
                            newLogs.put(errorLog)
                        }
                    }
                    val editor: SharedPreferences.Editor
                    // The key is removed entirely when every entry went through, otherwise
                    // rewritten with the failed ones only.
                    if (0 == newLogs.length()) {
                        editor = owner.errorLogPrefs.edit().remove("errorLog")
                    } else {
                        editor = owner.errorLogPrefs.edit().putString("errorLog", newLogs.toString())
                    }
                    editor.commit()
                }
            }
        }
        // Returns true whether or not anything was flushed or registered.
        return true
    }
}

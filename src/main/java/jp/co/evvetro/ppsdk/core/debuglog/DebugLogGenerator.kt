/*
 * Builds debug log records and keeps crash and error logs for later upload. generateDebugLog
 * checks sdkActive and a per-level remote config flag under a lock, prefixes a header with time,
 * thread, memory, storage and caller, and registers the JSON record in the log DB, returning its
 * index or -1. setupCallback chains a default uncaught-exception handler that saves the crash to
 * SharedPreferences before calling the previous handler, and registers an ErrorLogFlusher to run
 * before logs are sent. storeErrorHandlerLog keeps one crash entry and storeErrorLog up to three;
 * ErrorLogFlusher later reads both keys. updateState derives sdkActive from the SDK state.
 */
package jp.co.evvetro.ppsdk.core.debuglog

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Debug
import android.os.Environment
import android.os.HandlerThread
import android.os.StatFs
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import jp.co.evvetro.ppsdk.core.interfaces.PP3CDebugLogGeneratorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import org.json.JSONArray
import org.json.JSONObject

internal class DebugLogGenerator: PP3CDebugLogGeneratorIF {

    /**
     * Holds two keys read by ErrorLogFlusher: "errorHandlerLog", a single JSON object, and
     * "errorLog", a JSON array of objects with "message" and "stacktrace".
     */
    internal val errorLogPrefs: SharedPreferences
    /**
     * Serializes generateDebugLog only; the store methods run without it.
     */
    private val lock = Object()
    internal val sdkContext: PP3CSDKContextIF
    /**
     * Written by updateState and read by generateDebugLog and ErrorLogFlusher; stays false until
     * the SDK state first reaches WORK.
     */
    internal var sdkActive = false

    /**
     * コンストラクタ
     *
     * @param sdkContext SDKコンテキスト
     */
    constructor(sdkContext: PP3CSDKContextIF) {
        this.sdkContext = sdkContext
        val applicationContext = sdkContext.getApplicationContext()
        this.errorLogPrefs = applicationContext.getSharedPreferences("jp.evvetro.ppsdk3.pp3c.errorLog", Context.MODE_PRIVATE)
    }

    /**
     * ログヘッダーを生成します。
     *
     * SDKログの先頭に付加される情報を生成します。
     * 形式: "UTC時刻|スレッド情報|メモリ情報|ストレージ情報|クラス名|メソッド名|"の形式で出力されます。
     *
     * - タイムスタンプ（UTC形式）
     * - スレッド情報（名前、ID）
     * - メモリ情報（使用量-最大メモリ）
     * - ストレージ情報（使用量-空き容量-総容量）
     * - 呼び出し元のクラス名とメソッド名
     *
     * @return ログヘッダー文字列
     */
    private fun buildLogHeader(): String {
        val sb = StringBuilder()

        // UTC時刻（yyyy-MM-dd H:m:ss.SSS ZZZZZ形式）
        try {
            val timeZone = TimeZone.getTimeZone("UTC")
            val calendar = Calendar.getInstance(timeZone)
            // H and m are not zero-padded, so hours and minutes may be one digit while seconds
            // always have two.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd H:m:ss.SSS ZZZZZ", Locale.US)
            simpleDateFormat.timeZone = timeZone
            sb.append(simpleDateFormat.format(calendar.time))
        } catch (e: Exception) {
            // On failure the time field is left empty but its separator still follows, keeping
            // later fields in place.
            sb.append("")
        }
        sb.append("|")

        // スレッド情報
        val thread = Thread.currentThread()
        // Thread's toString gives its name, priority and group, and the numeric id is appended
        // after it.
        sb.append("${thread}" + ",id=" + thread.id)
        sb.append("|")

        // メモリ情報
        var maxHeap = ""
        val activityManager = this.sdkContext.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        if (activityManager != null) {
            // The app's heap limit in MB becomes the second number of the M field; it stays blank
            // when no ActivityManager is returned.
            val memoryClass = activityManager.getMemoryClass()
            maxHeap = memoryClass.toString()
        }
        val nativeHeapSize = Debug.getNativeHeapAllocatedSize()
        val nativeHeapSizeMB = (nativeHeapSize /1024 /1024).toInt()
        var totalMemory =  (Runtime.getRuntime().totalMemory() /1024 /1024).toInt()
        var freeMemory =  (Runtime.getRuntime().freeMemory() /1024 /1024).toInt()
        // Each part is truncated to whole MB before adding; with total 64, free 20 and native 10
        // the field reads M=54-<memory class>MB.
        val memory = totalMemory - freeMemory + nativeHeapSizeMB
        sb.append("M=${memory}-${maxHeap}MB")
        sb.append("|")

        // ストレージ情報
        val stat = StatFs(Environment.getDataDirectory().absolutePath)
        // Block counts and size are widened to Long before multiplying, so byte totals of large
        // volumes fit.
        var availableBlocks = stat.availableBlocks.toLong()
        val blockSize = stat.blockSize.toLong()
        var blockCount = stat.blockCount.toLong()
        var available = blockSize * availableBlocks
        val total = blockSize * blockCount
        // Example: a block size of 4096 and 256000 available blocks give 1048576000 bytes, which
        // becomes 1000 (MB).
        availableBlocks = available / 1024 / 1024
        blockCount = total / 1024 / 1024
        // availableBlocks and blockCount now hold MB, not blocks; 32000 total and 1000 available
        // give S=31000-1000-32000MB.
        val used = blockCount - availableBlocks
        sb.append("S=${used}-${availableBlocks}-${blockCount}MB")
        sb.append("|")

        // 呼び出し元情報
        // index 4で呼び出し元情報を取得
        val elements = Thread.currentThread().stackTrace
        // Index 4 counts frames from the top of the current stack, so the reported class and
        // method depend on call depth; adding or removing a method between the logging entry point
        // and here shifts them, and a stack of fewer than five frames throws.
        val callingElement = elements[4]
        sb.append(callingElement.className)
        sb.append("|")
        sb.append(callingElement.methodName)
        sb.append("|")

        return sb.toString()
    }

    /**
     * キャッチされなかった例外をハンドリングします。
     *
     * 例外情報をSharedPreferencesに保存した後、元のハンドラーを実行します。
     *
     * @param originalHandler 元の例外ハンドラー
     * @param thread 例外が発生したスレッド
     * @param throwable 発生した例外
     */
    private fun handleUncaughtException(originalHandler: Thread.UncaughtExceptionHandler?, thread: Thread, throwable: Throwable) {
        // The finally block runs the previous handler even if storing throws; with no previous
        // handler nothing further happens.
        try {
            storeErrorHandlerLog(throwable)
        } finally {
            originalHandler?.uncaughtException(thread, throwable)
        }
    }

    override fun generateDebugLog(level: String, message: String, throwable: Throwable?): Long {
        synchronized(lock) {
            if (sdkActive) {
                when (level) {
                    "error" -> {
                        // Error logs default on: only an explicit false skips them. Debug and sys
                        // logs default off, so null or false skips them. Any other level is not
                        // filtered.
                        val errorLogCreateFlag = this.sdkContext.getRemoteConfigAccessor().getValue("debug.error_log_create_flag", Boolean::class.java, true)
                        if (errorLogCreateFlag != null && !errorLogCreateFlag) {
                            return -1
                        }
                    }
                    "debug" -> {
                        val debugLogCreateFlag = this.sdkContext.getRemoteConfigAccessor().getValue("debug.debug_log_create_flag", Boolean::class.java, false)
                        if (debugLogCreateFlag == null || !debugLogCreateFlag) {
                            return -1
                        }
                    }
                    "sys" -> {
                        val sysLogCreateFlag = this.sdkContext.getRemoteConfigAccessor().getValue("debug.sys_log_create_flag", Boolean::class.java, false)
                        if (sysLogCreateFlag == null || !sysLogCreateFlag) {
                            return -1
                        }
                    }
                }

                val registerLogIdx: Long
                val innerMessage = JSONObject()
                val logBuilder = StringBuilder()

                innerMessage.put("type", "debug")
                innerMessage.put("time", System.currentTimeMillis())
                // log_idx is read from the shared-preference accessor when the record is built.
                innerMessage.put("log_idx", this.sdkContext.getSharePreferenceAccessor().getLogIdx())
                innerMessage.put("level", level)
                // sys records carry the bare message without the header.
                if ("sys" != level) {
                    logBuilder.append(this.buildLogHeader())
                }
                logBuilder.append(message)
                innerMessage.put("message", logBuilder.toString())

                throwable?.let {
                    val stringWriter = StringWriter()
                    val printWriter = PrintWriter(stringWriter)
                    it.printStackTrace(printWriter)
                    printWriter.flush()
                    val stackTrace = stringWriter.toString()
                    try {
                        stringWriter.close()
                        printWriter.close()
                    } catch (e: Exception) {
                        // Ignore
                    }
                    innerMessage.put("stack_trace", stackTrace)
                }

                // registerLog's index is returned as is; this method itself returns -1 when
                // inactive or filtered out.
                registerLogIdx = this.sdkContext.getLogDBAccessor().registerLog("debug", innerMessage.toString(), false)
                return registerLogIdx
            }
            return -1
        }
    }


    /**
     * The previous default handler is captured before replacement so it still runs after the crash
     * is stored; the flusher is registered under a fixed id with the log sender.
     */
    override fun setupCallback() {
        // 既存のデフォルトエラーハンドラーを取得
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // 新しいデフォルトエラーハンドラーを設定
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            handleUncaughtException(defaultHandler, thread, throwable)
        }
        // preLogSend
        this.sdkContext.getLogSenderManager().addBeforeLogSendCallback("GenerateDebugErrorLogCallback", ErrorLogFlusher(this))
    }

    override fun storeErrorHandlerLog(throwable: Throwable) {
        // A null exception message becomes the text "null".
        val logMsg = buildLogHeader() + throwable.message.toString()
        val stringWriter = StringWriter()
        val printWriter = PrintWriter(stringWriter)
        throwable.printStackTrace(printWriter)
        printWriter.flush()
        val stackTrace = stringWriter.toString()
        try {
            stringWriter.close()
            printWriter.close()
        } catch (e: Exception) {
            // Ignore
        }
        val errorContent = JSONObject().put("message", logMsg).put("stacktrace", stackTrace)
        // commit writes synchronously, so the entry is stored before the previous handler runs; it
        // overwrites any earlier unflushed crash entry, keeping only the latest.
        errorLogPrefs.edit().putString("errorHandlerLog", errorContent.toString()).commit()
    }

    override fun storeErrorLog(throwable: Throwable) {
        val preStore = errorLogPrefs.getString("errorLog", null)
        val cashedErrorLog = if (null != preStore) JSONArray(preStore) else JSONArray()
        // Caps the list at three: with [a,b,c] stored, a new d removes a first, giving [b,c,d].
        if (3 == cashedErrorLog.length()) {
            cashedErrorLog.remove(0)
        }
        val logMsg = buildLogHeader() + throwable.message.toString()
        val stringWriter = StringWriter()
        val printWriter = PrintWriter(stringWriter)
        throwable.printStackTrace(printWriter)
        printWriter.flush()
        val stackTrace = stringWriter.toString()
        try {
            stringWriter.close()
            printWriter.close()
        } catch (e: Exception) {
            // Ignore
        }
        val errorContent = JSONObject().put("message", logMsg).put("stacktrace", stackTrace)
        cashedErrorLog.put(errorContent)
        errorLogPrefs.edit().putString("errorLog", cashedErrorLog.toString()).commit()
    }

    override fun updateState(sdkThread: HandlerThread) {
        val ppSdkState = this.sdkContext.getPpsdkStateAccessor().getPPSdkState()

        // LOADING keeps the current value, WORK turns logging on, and any other state turns it
        // off.
        sdkActive = when (ppSdkState) {
            PP3CPPSdkState.LOADING -> this.sdkActive
            PP3CPPSdkState.WORK -> true
            else -> false
        }
    }
}

/*
 * Holds what every bridge job shares: marking results, answering with an error at once, and
 * finding the application and the main activity. sendError marks a failure and sets only the
 * message key. It then passes the JSON text to the callback's success method, so the error reaches
 * the caller as data. Both lookups return null when the context leads to neither the application
 * class nor a main activity.
 */
package logic

import android.content.Context
import channel.BridgeRouter
import jp.co.quarotia.QuarotiaFlutterApplication
import jp.co.quarotia.activity.MainActivity
import org.json.JSONObject

/**
 * Shared helpers of the bridge jobs. A result is a JSONObject: createResult makes it unmarked,
 * success() / failure() set its "result" key to true / false.
 */
abstract class BaseLogic {
    companion object {
        const val resultKey = "result"
        val errorKeys = ErrorKeys
    }

    object ErrorKeys {
        fun codeKey() = "errorCode"
        fun messageKey() = "errorMessage"
        fun errorValue() = "ERR_CD_EXCEPTION"
    }

    fun createResult() = JSONObject()

    fun JSONObject.success(): JSONObject = put(resultKey, true)

    fun JSONObject.failure(): JSONObject = put(resultKey, false)

    /** Answers the call at once with a failure that carries the message. */
    fun sendError(message: String, handler: BridgeRouter.Callback) {
        val result = createResult().failure()
        result.put(errorKeys.messageKey(), message)
        handler.success(result.toString())
    }

    fun findApplication(ctx: Context): QuarotiaFlutterApplication? =
        ctx.applicationContext as? QuarotiaFlutterApplication

    /**
     * Tries the context itself first, then the main activity the application holds.
     */
    fun Context.findMainActivity(): MainActivity? = this as? MainActivity ?: findApplication(this)?.mainActivity
}

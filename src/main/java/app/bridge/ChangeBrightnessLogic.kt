/*
 * Applies a brightness lock on the main activity on the main thread and reports the outcome later
 * through the Callback. handle stores the callback in the handler field and this instance in the
 * companion before launching a coroutine. A missing activity, missing parameters or a thrown
 * exception fall through to sendError with a message instead.
 */
package app.bridge

import android.content.Context
import channel.BridgeRouter.Callback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import logic.AsyncMethodHandler
import logic.BaseLogic
import org.json.JSONObject

/**
 * 画面の輝度設定処理
 *
 */
class ChangeBrightnessLogic: BaseLogic(), AsyncMethodHandler {
    companion object {
        private const val TAG = "ChangeBrightnessLogic"

        // callback引数
        var instance: ChangeBrightnessLogic? = null
    }

    // 処理結果をFlutter側へ送る引数
    var handler: Callback? = null
        private set

    override fun handle(ctx: Context, jsonObj: JSONObject?, handler: Callback) {
        val response = createResult()
        var brightnessLock = false

        var message = ""
        try {
            val acty = ctx.findMainActivity()
            if (acty == null) {
                message = "輝度設定時Activity取得不可"
            } else if (jsonObj == null) {
                message = "輝度設定時パラメータ取得不可"

            } else {
                // Only the string "1" under brightnessUp turns the lock on; a missing key or any
                // other value such as "0" or "true" gives false.
                brightnessLock = jsonObj.has("brightnessUp") && "1" == jsonObj.getString("brightnessUp")
                this.handler = handler
                // The companion keeps this instance until the result is sent; the coroutine
                // replies to this call's own handler, so a second call cannot take its reply.
                instance = this

                // GlobalScope with Dispatchers.Main runs the window change on the UI thread;
                // launch does not wait, so handle returns before the reply is sent.
                GlobalScope.launch(Dispatchers.Main) {
                    acty.setBrightnessLock(brightnessLock)
                    handler.success(response.success().toString())
                    instance = null
                }

                // Returning here skips sendError; the success reply comes only from the coroutine.
                return
            }
        }catch (th: Throwable) {
            message = "輝度設定時例外発生:${th}"
        }

        sendError(message, handler)
    }
}

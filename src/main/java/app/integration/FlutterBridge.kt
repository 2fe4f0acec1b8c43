/*
 * Connects a Flutter engine to native handlers through one method channel, kept in a process-wide
 * singleton. setupChannel must run with the engine before Flutter calls are answered or tokens can
 * be sent. Until then getChannel returns null and sendDeviceToken does nothing. Incoming calls are
 * resolved by method name through DefaultNativeLogicFactory and get their JSON parameters parsed.
 * Each is then answered either synchronously or by an asynchronous handler that owns the result
 * callback.
 */
package app.integration

import android.content.Context
import android.util.Log
import app.bridge.DefaultNativeLogicFactory
import logic.AsyncMethodHandler
import logic.JsonActionHandler
import io.flutter.embedding.engine.FlutterEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import channel.BridgeRouter
import io.flutter.plugin.common.MethodCall
import org.json.JSONObject

class FlutterBridge private constructor (context: Context) {
    companion object FlutterBridgeHolder {
        val tag = "NativeFlutterBridge"
        private var instance: FlutterBridge? = null
        /**
         * Creates the bridge on the first call only; later calls return that instance and ignore
         * their context, so the first context is the one every handler receives.
         */
        fun getInstance(context: Context): FlutterBridge {
            if (instance == null) {
                instance = FlutterBridge(context)
            }
            return instance!!
        }

        /**
         * MethodChannelとの通信用
         */
        private val channelName = "jp.co.quarotia_app/native"
    }

    private val logicFactory = DefaultNativeLogicFactory()

    private var context: Context = context
    // Flutter Engine
    private var engine: FlutterEngine? = null

    // MethodChannel
    private var channel: BridgeRouter? = null

    fun getChannel(): BridgeRouter? {
        return this.channel
    }


    fun logOkCall() {
        Log.d(tag, "@####@ OK call from Flutter ")
    }

    fun setupChannel(engine: FlutterEngine) {
        Log.d(tag, "@####@ start setup Handler")
        this.engine = engine
        val channel = BridgeRouter(engine.dartExecutor.binaryMessenger, channelName)
        this.channel = channel
        // ChannelにCallBackを設定
        // 以下のmethod, result引数をもつ処理が、Flutter側からmethodが呼ばれた際に実行されるブロック
        channel.setCallHandler() { call: MethodCall, result: BridgeRouter.Callback ->
            var returnValue: Any? = null
            // "testMethod" is answered with 0 without consulting the factory, so it works even when
            // no handler exists.
            if (call.method == "testMethod") {
                logOkCall()
                returnValue = 0
            } else {
                // 呼ばれたメソッドごとに処理を分岐
                val handler =  logicFactory.create(call.method)
                // Method names the factory does not know are reported back to Flutter as not
                // implemented.
                if (handler == null) {
                    result.notImplemented()
                    return@setCallHandler
                }
                // Parameters arrive as a JSON string. When the argument is absent the handler gets
                // null, and a malformed string makes JSONObject throw before any handler runs.
                val parameters = call.argument<String>("parameters")
                val json = parameters?.let { JSONObject(it) }
                when (handler) {
                    is JsonActionHandler -> {
                        // Synchronous handlers return a JSON object whose string form becomes the
                        // success value sent at the end of the callback.
                        val response = handler.handle(context, json)
                        returnValue = response.toString()
                    }
                    is AsyncMethodHandler -> {
                        // Asynchronous handlers receive the result callback and answer on their
                        // own, so the block returns here to avoid a second reply.
                        handler.handle(context, json, result)
                        return@setCallHandler
                    }
                    else -> return@setCallHandler
                }
            }
            //すべて出揃ったら result コールバック
            result.success(returnValue)

        }



        Log.d(tag, "@####@ complete setup Handler")
    }

    fun sendDeviceToken(
      deviceToken: String
    ) {
        Log.d(tag, ">>> FlutterへDEVICE_TOKENを通知")
        // Copied to a local so the null check still holds inside the coroutine; a token arriving
        // before setupChannel is dropped with no retry.
        val channel = this.channel
        if (channel != null) {
            val updateParams = mutableMapOf<String, Any>()
            updateParams["gcmregid"] = deviceToken
            // Dispatchers.Main makes invokeMethod run on the main thread whatever thread delivered
            // the token.
            GlobalScope.launch(Dispatchers.Main) {
                channel.invokeMethod("applyNewDeviceToken", updateParams)
                Log.d(tag, ">>> FlutterへDEVICE_TOKENを通知 実行")
            }
        }
    }
}

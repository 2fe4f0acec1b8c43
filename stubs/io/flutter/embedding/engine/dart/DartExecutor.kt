// Stand-in for the Flutter embedding's DartExecutor. Its messenger is the Dart side's end of every
// channel: a test calls a native handler with callFromDart and reads the reply, and reads in
// sentToDart what native code sent.
package io.flutter.embedding.engine.dart

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    /** One call from Dart: every answer native code gave to it, in order. */
    class Reply : MethodChannel.Result {
        /**
         * Keeps every answer, while Flutter throws IllegalStateException on a second reply.
         */
        val answers = mutableListOf<Any?>()
        val value: Any? get() = answers.lastOrNull()
        override fun success(result: Any?) { answers.add(result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answers.add(listOf("error", errorCode, errorMessage, errorDetails))
        }
        override fun notImplemented() { answers.add(NOT_IMPLEMENTED) }
    }

    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val sentToDart = mutableListOf<Pair<String, MethodCall>>()

    val binaryMessenger: BinaryMessenger get() = this

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall) {
        sentToDart.add(channel to call)
    }

    /** Plays Dart: calls [method] on [channel] on the main thread; with no handler, not implemented. */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        Handler(Looper.getMainLooper()).post {
            val handler = handlers[channel]
            try {
                // Gives null error details, while Flutter's channel sends the exception's stack
                // trace.
                if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
            } catch (e: RuntimeException) {
                // As the engine does, a handler's exception reaches Dart as an error reply.
                reply.error("error", e.message, null)
            }
        }
        return reply
    }

    companion object {
        const val NOT_IMPLEMENTED = "<not implemented>"
    }
}

package channel

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The app's method channel to Flutter: calls from Dart reach the call handler with a Callback
 * for the reply; invokeMethod sends to Dart.
 */
class BridgeRouter(messenger: BinaryMessenger, name: String) {
    interface Callback {
        fun success(result: Any?)
        fun notImplemented()
    }

    private val channel = MethodChannel(messenger, name)

    fun setCallHandler(handler: (MethodCall, Callback) -> Unit) {
        channel.setMethodCallHandler { call, reply ->
            handler(call, object : Callback {
                override fun success(result: Any?) = reply.success(result)
                override fun notImplemented() = reply.notImplemented()
            })
        }
    }

    fun invokeMethod(method: String, arguments: Any?) = channel.invokeMethod(method, arguments)
}

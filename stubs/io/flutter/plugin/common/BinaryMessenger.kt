// Stand-in for Flutter's BinaryMessenger: carries method calls between native code and the Dart
// side as objects (no byte encoding).
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
    fun send(channel: String, call: MethodCall)
}

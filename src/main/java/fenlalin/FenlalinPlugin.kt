/*
 * Opens the MethodChannel "sample-dev/fenlalin" when the Flutter engine attaches and sends its
 * calls to a ToastHandler built with the application context. On detach it removes the handler and
 * drops the channel.
 */
package fenlalin

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.embedding.engine.plugins.FlutterPlugin

/** FenlalinPlugin */
class FenlalinPlugin : FlutterPlugin {
  private var channel: MethodChannel? = null

  private fun setupChannel(messenger: BinaryMessenger, context: Context) {
    channel = MethodChannel(messenger, "sample-dev/fenlalin")
    channel?.setMethodCallHandler(ToastHandler(context))
  }

  private fun teardownChannel() {
    channel?.setMethodCallHandler(null)
    channel = null
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    setupChannel(binding.binaryMessenger, binding.applicationContext)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    teardownChannel()
  }
}

package fenlalin

import android.content.Context
import android.widget.Toast
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Shows the text Flutter sends as a toast. */
class ToastHandler(private val context: Context) : MethodChannel.MethodCallHandler {
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "showToast" -> {
        val long = call.argument<Boolean>("long") == true
        Toast.makeText(context, call.argument<String>("message"), if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        result.success(null)
      }
      else -> result.notImplemented()
    }
  }
}

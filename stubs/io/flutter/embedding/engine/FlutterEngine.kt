// Stand-in for the Flutter embedding's FlutterEngine: a Dart executor whose messenger a test drives
// as the Dart side, a plugin registry and a platform-view registry. No Dart code runs.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.platform.PlatformViewRegistry

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val platformViewRegistry = PlatformViewRegistry()
    private val binding =
        FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor, platformViewRegistry)
    val plugins = object : PluginRegistry {
        // Attaches on every call, while Flutter's registry ignores a plugin class it already has.
        override fun add(plugin: FlutterPlugin) = plugin.onAttachedToEngine(binding)
    }
}

// Stand-in for the Flutter embedding's plugin registry (FlutterEngine.getPlugins()).
package io.flutter.embedding.engine.plugins

/**
 * Has only add, while Flutter's also has get, has and remove.
 */
interface PluginRegistry {
    fun add(plugin: FlutterPlugin)
}

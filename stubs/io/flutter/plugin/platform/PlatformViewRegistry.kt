// Stand-in for Flutter's PlatformViewRegistry: view factories by view type; the Dart side (a test)
// looks a factory up to create a view.
package io.flutter.plugin.platform

class PlatformViewRegistry {
    val factories = HashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean {
        if (factories.containsKey(viewTypeId)) return false
        factories[viewTypeId] = factory
        return true
    }
}

// Stand-in for Flutter's PlatformView: a native view shown inside the Flutter UI.
package io.flutter.plugin.platform

import android.view.View

interface PlatformView {
    fun getView(): View?
    fun dispose()
    fun onFlutterViewAttached(flutterView: View) {}
    fun onFlutterViewDetached() {}
    fun onInputConnectionLocked() {}
    fun onInputConnectionUnlocked() {}
}

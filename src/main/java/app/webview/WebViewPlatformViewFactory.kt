/*
 * Builds a new WebViewPlatformView for every requested view id. All views share the one messenger,
 * and the creation args are ignored.
 */
package app.webview

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * WebViewPlugin用PlatformView Factoryクラス
 */
class WebViewPlatformViewFactory(private val messenger: BinaryMessenger) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        return WebViewPlatformView(context, messenger, viewId)
    }
}

/*
 * On attach, registers the view factory under CHANNEL_NAME as a platform view type, so Dart must
 * request exactly that type. Detaching does nothing.
 */
package app.webview

import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * WebViewのPlatformViewファクトリを登録するプラグイン
 */
class WebViewPlugin : FlutterPlugin {

    companion object {
        private const val TAG = "ExWebViewPlugin"
        private const val CHANNEL_NAME = "plugins.quarotia.views/exwebview"
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Every view built by the factory shares this engine's binary messenger.
        flutterPluginBinding.platformViewRegistry.registerViewFactory(CHANNEL_NAME, WebViewPlatformViewFactory(flutterPluginBinding.binaryMessenger))
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }
}

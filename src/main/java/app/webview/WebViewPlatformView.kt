/*
 * Wraps an Android WebView as a Flutter PlatformView. Each instance opens its own method channel
 * keyed by viewId so Dart can tell it which URL to load. WebView settings are fixed once in init.
 * The channel handles only setUrl, which starts Repro web-view tracking and then loads the URL.
 * dispose clears the handler before destroying the WebView.
 */
package app.webview

import android.content.Context
import android.os.Build
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import io.repro.android.Repro

/**
 * 指定されたURLを表示するWebViewのPlatformView
 */
class WebViewPlatformView(context: Context, messenger: BinaryMessenger, viewId: Int) :
    PlatformView, MethodChannel.MethodCallHandler {

    /**
     * Created in init and returned by getView for the whole life of the view.
     */
    private val webView: WebView

    /**
     * Named per instance, so several views on screen never share a channel.
     */
    private val channel: MethodChannel

    init {
        webView = WebView(context)
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.setGeolocationEnabled(true)
        webView.settings.useWideViewPort = true
        webView.settings.domStorageEnabled = true
        // Replaces the device's default user agent with the fixed USER_AGENT string.
        webView.settings.userAgentString = USER_AGENT
        // mixedContentMode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //混在コンテンツは互換モードで扱う
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // The Dart side must build the same name with the same viewId to reach this instance.
        channel = MethodChannel(messenger, "plugins.quarotia.views/exwebview_$viewId")
        channel.setMethodCallHandler(this)
    }


    //表示したいページのURLを設定する。
    private fun loadUrl(call: MethodCall, result: MethodChannel.Result) {
        // Throws ClassCastException if the arguments are not a String, and no URL is loaded.
        val url = call.arguments as String

        //reproにWebViewのトラッキングを追加
        Repro.startWebViewTracking(webView, null)

        Log.d("WebView", "@@@ native WebView")
        webView.loadUrl(url)
        // Replies as soon as the load is started, not when the page finishes.
        result.success(null)
    }

    //インスタンス使用後のdispose処理
    override fun dispose() {
        // The handler is cleared first so no setUrl can reach a destroyed WebView.
        channel.setMethodCallHandler(null)
        webView.destroy()
    }

    //PlatformView用のメソッド
    override fun getView(): View {
        return webView
    }


    /** PlatformViewの既定処理に委譲するメソッド */
    override
    /**
     * These overrides only delegate to the PlatformView defaults.
     */
    fun onInputConnectionUnlocked() {
        super.onInputConnectionUnlocked()
    }

    override
    fun onFlutterViewAttached(view: View) {
        super.onFlutterViewAttached(view)
    }

    override
    fun onInputConnectionLocked() {
        super.onInputConnectionLocked()
    }

    override
    fun onFlutterViewDetached() {
        super.onFlutterViewDetached()
    }


    companion object {
        private const val USER_AGENT =
            "Mozilla/5.0 (iPhone; CPU iPhone OS 8_3 like Mac OS X) AppleWebKit/600.14 (KHTML, like Gecko) Mobile/12F70"
    }


    //チャネルからのメソッド呼び出しを処理する
    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        // Any method other than setUrl is reported back as not implemented.
        when (methodCall.method) {
            //URLを設定関連の処理
            "setUrl" -> loadUrl(methodCall, result)
            else -> result.notImplemented()
        }
    }

}

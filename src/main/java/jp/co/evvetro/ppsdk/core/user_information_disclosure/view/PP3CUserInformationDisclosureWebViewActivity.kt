/*
 * Loads the disclosure through DisclosureModel with a GzipTextFetcher on a main-thread scope, then
 * renders the title and content as a small HTML page in a WebView. The scope is cancelled in
 * onDestroy, and the app's callback fires only when the activity is really finishing, not when it
 * is recreated.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.view

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.webkit.WebView
import jp.co.evvetro.ppsdk.core.consts.PP3CUserInformationDisclosureType
import jp.co.evvetro.ppsdk.core.network.request.GzipTextFetcher
import jp.co.evvetro.ppsdk.core.user_information_disclosure.DisclosureCallbackHolder
import jp.co.evvetro.ppsdk.core.user_information_disclosure.model.DisclosureModel
import jp.co.evvetro.ppsdk.core.user_information_disclosure.model.loadDisclosure
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The disclosure in a WebView: the title and content of the data under the path the intent gives
 * (INTENT_KEY_HTML_URL_PATH). Closing it calls the app's callback.
 */
class PP3CUserInformationDisclosureWebViewActivity : Activity() {
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        val model = DisclosureModel(applicationContext, PP3CUserInformationDisclosureType.WebView, GzipTextFetcher())
        // Without the extra the model keeps its own urlPath.
        intent.getStringExtra("INTENT_KEY_HTML_URL_PATH")?.let { model.urlPath = it }
        scope.launch {
            model.loadDisclosure {
                // Encoding comes first so markup in the texts shows as text; newlines become <br>
                // after it, so those tags survive.
                val html = "<html><body><h2>" + TextUtils.htmlEncode(it.title ?: "") + "</h2><p>" +
                    TextUtils.htmlEncode(it.content ?: "").replace("\n", "<br>") + "</p></body></html>"
                // urlPath as the base URL lets relative links in the page resolve against it.
                webView.loadDataWithBaseURL(model.urlPath, html, "text/html", "utf-8", null)
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
        if (isFinishing) DisclosureCallbackHolder.callback?.invoke()
    }
}

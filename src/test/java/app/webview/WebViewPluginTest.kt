/*
 * Creates a web view through the registered factory, as Flutter would, and talks to it on its own
 * channel to check that setUrl reaches the WebView.
 */
package app.webview

import android.webkit.WebView
import jp.co.quarotia.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The platform view Flutter creates through the factory the WebView plugin registers. */
@RunWith(RobolectricTestRunner::class)
class WebViewPluginTest : AppTest() {
    @Test
    fun setUrlOnTheViewsChannelLoadsTheUrl() {
        val factory = activity.flutterEngine!!.platformViewRegistry.factories.getValue("plugins.quarotia.views/exwebview")
        val view = factory.create(activity, 3, null)
        // The view's channel is the factory's type plus an underscore and the view id, so id 3
        // gives the _3 suffix.
        val reply = dart.callFromDart("plugins.quarotia.views/exwebview_3", "setUrl", "https://quarotia.example/menu")
        runUntil { reply.answers.isNotEmpty() }
        assertEquals(listOf(null), reply.answers)
        assertEquals("https://quarotia.example/menu", shadowOf(view.getView() as WebView).lastLoadedUrl)
    }
}

/*
 * Calls the plugin's own method channel and checks the toast Robolectric records: its text comes
 * from message and its length from the long flag.
 */
package fenlalin

import android.widget.Toast
import jp.co.quarotia.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The app's own Flutter plugin, registered through GeneratedPluginRegistrant. */
@RunWith(RobolectricTestRunner::class)
class FenlalinPluginTest : AppTest() {
    @Test
    fun showToastOnItsChannelShowsTheText() {
        val reply = dart.callFromDart("sample-dev/fenlalin", "showToast", mapOf("message" to "Hello", "long" to true))
        runUntil { reply.answers.isNotEmpty() }
        assertEquals("Hello", ShadowToast.getTextOfLatestToast())
        // long true maps to LENGTH_LONG.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
    }
}

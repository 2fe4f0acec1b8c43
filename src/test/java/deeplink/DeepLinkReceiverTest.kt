/*
 * Sends links with the app's scheme through DeeplinkReceiverActivity and checks how they reach
 * Flutter. With no main activity running, the receiver starts one and the link waits for
 * startApplication. With one running, the link goes out at once as a handleDeepLink call. Either
 * way, the link is parsed into a command and decoded parameters.
 */
package deeplink

import android.content.Intent
import android.net.Uri
import android.os.Looper
import jp.co.quarotia.AppTest
import jp.co.quarotia.activity.DeeplinkReceiverActivity
import jp.co.quarotia.activity.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Links with the app's URL scheme, as Android starts DeeplinkReceiverActivity with them. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkReceiverTest : AppTest() {
    private fun open(link: String) = Robolectric.buildActivity(DeeplinkReceiverActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()

    @Test
    fun aLinkStartsMainActivityWhichHandsItToFlutterOnce() {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("quarotiaApp://find_store"))
        // Resolving the intent checks that the manifest routes the scheme to the receiver.
        assertEquals(DeeplinkReceiverActivity::class.java.name, app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
        // The host matches regardless of case, so Find_Store gives the command FindStores, and q's
        // 50%25+off decodes to "50% off".
        val started = shadowOf(open("quarotiaApp://Find_Store?q=50%25+off&area=sg")).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        fun startApplication() = main.flutterEngine!!.dartExecutor.callFromDart(CHANNEL, "startApplication", null)
            .also { reply -> runUntil { reply.answers.isNotEmpty() } }.value as String
        val link = JSONObject(JSONObject(startApplication()).getString("deeplink_params"))
        assertEquals("FindStores", link.getString("command"))
        assertEquals("50% off", link.getJSONObject("parameters").getString("q"))
        // A second startApplication has no deeplink_params, so the link is handed over only once.
        assertFalse(JSONObject(startApplication()).has("deeplink_params"))
    }

    @Test
    fun aLinkWhileMainActivityLivesGoesStraightToFlutter() {
        // Reading activity brings the main activity up before the link arrives.
        activity
        open("quarotiaApp://maido_stamp?id=7")
        shadowOf(Looper.getMainLooper()).idle()
        val link = JSONObject(sentToDart("handleDeepLink").single().argument<String>("params")!!)
        assertEquals("MaidoStamp", link.getString("command"))
        assertEquals("7", link.getJSONObject("parameters").getString("id"))
    }
}

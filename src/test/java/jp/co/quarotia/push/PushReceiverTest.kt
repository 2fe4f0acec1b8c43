/*
 * Drives the app's push handling as Android would deliver it and checks the result at the Flutter
 * channel, the notification bar and Repro's records. In front, each c2dm push should reach Dart as
 * one handleServerPush call. In the background it becomes a notification. Tapping it goes through
 * DummyNotificationReceiverActivity and ends up in MainActivity's startApplication reply, or in
 * confirmHasProcForReturnBG once MainActivity runs.
 */
package jp.co.quarotia.push

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessagingService
import io.repro.android.Repro
import jp.co.quarotia.AppTest
import jp.co.quarotia.activity.DummyNotificationReceiverActivity
import jp.co.quarotia.activity.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppTask
import prefs.AppPrefs

/** Server pushes as Android delivers them: the ordered c2dm broadcast to PushReceiver, FCM to the messaging service. */
@RunWith(RobolectricTestRunner::class)
class PushReceiverTest : AppTest() {
    /**
     * Idling the main looper after sending delivers the ordered broadcast, so each push is handled
     * before the next is sent; from defaults to 424242.
     */
    private fun push(vararg extras: Pair<String, String>, from: String = "424242") {
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.packageName).putExtra("from", from)
        extras.forEach { intent.putExtra(it.first, it.second) }
        app.sendOrderedBroadcast(intent, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun eachHandlerSendsItsPushToFlutterWhileTheAppIsInFront() {
        // One app task plus a started MainActivity put the app in front for the pushes below.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setAppTasks(listOf(ShadowAppTask.newInstance()))
        activity
        // nanoTime makes the repro id unique to this run; it is sent twice, yet only one DeepLink
        // is expected.
        val repro = "r${System.nanoTime()}"
        push("rpr_title" to "T", "rpr_body" to "B", "rpr_url" to "quarotiaApp://login", "repro" to repro)
        push("rpr_title" to "T", "rpr_body" to "B", "rpr_url" to "quarotiaApp://login", "repro" to repro)
        push("ticket_type" to "MOBILE", "message" to "M")
        push("web" to "https://quarotia.example/news", "message" to "M")
        push("native" to "Questionnaire", "Questionnaire" to """{"title":"Q","url":"https://q.example"}""", "message" to "M")
        push("maido" to "5", "message" to "M")
        push("message" to "only")
        // Eight pushes but six expected types: the repeat and the push from another sender give
        // nothing.
        push("message" to "from elsewhere", from = "1")
        val pushes = sentToDart("handleServerPush").map { it.argument<String>("pushType") to JSONObject(it.argument<String>("params")!!) }
        assertEquals(listOf("DeepLink", "Reservation", "CampaignAndNews", "Questionnaire", "MaidoInformation", "MessageOnly"), pushes.map { it.first })
        assertEquals("quarotiaApp://login", pushes[0].second.getString("rpr_url"))
        assertEquals("MOBILE", pushes[1].second.getString("ticket_type"))
        assertEquals("https://quarotia.example/news", pushes[2].second.getString("web"))
        assertEquals("Q", pushes[3].second.getString("title"))
        assertEquals("5", pushes[4].second.getString("maido"))
        // A push with only a message is passed on with that text under rpr_body.
        assertEquals("only", pushes[5].second.getString("rpr_body"))
        assertEquals(repro, Repro.openedPushes.last())
    }

    @Test
    fun aPushInTheBackgroundIsANotificationWhoseTapHandsItToFlutter() {
        // No activity has been built, so the push must become a notification.
        push("web" to "https://quarotia.example/campaign", "message" to "Sale")
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val tap = shadowOf(notification.contentIntent).savedIntent
        val trampoline = Robolectric.buildActivity(DummyNotificationReceiverActivity::class.java, tap).setup().get()
        // The activity the trampoline started is built here as a second, separate MainActivity,
        // and its engine is the one asked below.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(trampoline).nextStartedActivity).setup().get()
        val reply = main.flutterEngine!!.dartExecutor.callFromDart(CHANNEL, "startApplication", null)
        runUntil { reply.answers.isNotEmpty() }
        // server_push_message is itself JSON text inside the reply.
        val pushed = JSONObject(JSONObject(reply.value as String).getString("server_push_message"))
        assertEquals("CampaignAndNews", pushed.getString("notification_typ"))
        assertEquals("Sale", pushed.getString("notification_message"))
        assertEquals("https://quarotia.example/campaign", pushed.getJSONObject("notification_params").getString("web"))

        // Builds the base's MainActivity so the app is running when the same tap arrives again.
        activity
        Robolectric.buildActivity(DummyNotificationReceiverActivity::class.java, tap).setup()
        // afterProcs is a JSON array held as text.
        val procs = JSONArray(callJson("confirmHasProcForReturnBG").getString("afterProcs"))
        assertEquals("Sale", procs.getJSONObject(0).getString("notification_message"))
    }

    @Test
    fun theMessagingServiceHandsOnTokensAndMarksMessagesForRepro() {
        val service = Robolectric.buildService(NothingTodoAppMessagingService::class.java).create()
        service.withIntent(Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fcm-2")).startCommand(0, 1)
        // One new token is stored both in AppPrefs and in Repro.
        assertEquals("fcm-2", AppPrefs.getFcmToken(app))
        assertEquals("fcm-2", Repro.pushRegistrationId)
        service.withIntent(Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("from", "424242").putExtra("repro", "r9")).startCommand(0, 2)
        // Only the repro entry is recorded; from is not among the data.
        assertEquals(mapOf("repro" to "r9"), Repro.receivedPushes.last())
    }
}

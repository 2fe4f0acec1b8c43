/*
 * Exercises the notice jobs end to end. Each test resets the core and notice singletons, and
 * installs a WorkManager whose executor runs each job on the thread that submits it. It serves
 * notice 5 (ending tomorrow), notice 7 (ended in 2020) and an app frequency file, starts the SDK,
 * and waits until the notice sync stores its update time. The tests then raise notices through
 * core's relay, through pushed messages and through a tapped notification. Results are read from
 * shadow notifications, the app's log tag, the notice event database and the "notice" rows of the
 * SDK log.
 */
package jp.co.evvetro.ppsdk.notice

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.firebase.messaging.FirebaseMessagingService
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity.EventType
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF
import jp.co.evvetro.ppsdk.core.job.taskmanager.TaskManagerImpl
import jp.co.evvetro.ppsdk.core.l2.PP3CSDKController
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeDBEntity
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeEventDBEntity
import jp.co.evvetro.ppsdk.notice.l2.NoticeContext
import jp.co.evvetro.ppsdk.notice.l2.PP3NNoticeController
import jp.co.evvetro.ppsdk.notice.noticeresource.NoticeResourceManager
import jp.co.quarotia.activity.PPSDKNotificationTopActivity
import jp.co.quarotia.push.NothingTodoAppMessagingService
import org.json.JSONArray
import org.json.JSONObject
import jp.co.bradavio.AIBeaconSDK.createProviders
import jp.co.bradavio.AIBeaconSDK.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ppsdkserver.PPSDKServer

/** The notice jobs, through the SDK as the app runs it, with the PPSDK servers' stand-in. */
@RunWith(RobolectricTestRunner::class)
class NoticeJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Same hash prefix as the geo files, but under "/notice/".
     */
    private val folder by lazy {
        "ppsdk3-s3/" + MessageDigest.getInstance("SHA-256").digest("android/${app.packageName}".toByteArray())
            .joinToString("") { "%02x".format(it) } + "/notice/"
    }
    /**
     * Exactly 24 h (86,400,000 ms) from now in the notice date format, so notices ending then are
     * still inside their publication window.
     */
    private val tomorrow = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN).format(Date(System.currentTimeMillis() + 86400000))

    @Before
    fun setUp() {
        createProviders(app)
        // a fresh SDK, notice controller and WorkManager for this test's application
        for ((cls, field) in listOf(PPSDKManager::class.java to "instance", PP3CSDKController::class.java to "controller", PP3NNoticeController::class.java to "instance")) {
            // Clears the static singletons by reflection so this test's application gets a fresh
            // SDK; a renamed field makes setUp throw.
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        NoticeResourceManager.updateEnabled = false
        // The executor runs each job synchronously on the submitting thread, so jobs finish before
        // the call that enqueued them returns.
        val config = Configuration.Builder().setExecutor { it.run() }.setDefaultProcessName(app.packageName).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
        PPSDKServer.start()
        // This call already builds the SDK controller before start(). Its key must equal the one
        // the server expects.
        sdk().appSettingAccessor.appAuthKey = "notice-test-key"
        PPSDKServer.appKeys[app.packageName] = "notice-test-key"
        // notice_resource_update_time 12 is the value start() waits for. The firebase block is the
        // project configuration the SDK hands to messaging.
        PPSDKServer.appSettings[app.packageName] = JSONObject()
            .put("geo_resource_update_time", 11).put("notice_resource_update_time", 12).put("beacon_resource_update_time", 13)
            .put("wifi_update_time", 14).put("geo_resource_mesh", 2).put("beacon_resource_mesh", 3).put("notice_start", true)
            .put("firebase", JSONObject().put("project_id", "p").put("application_id", "a").put("sender_id", "s").put("api_key", "k"))
            .toString()
        notice(5, tomorrow)
        // Its end date is in the past, so a geo event for it is blocked rather than shown.
        notice(7, "2020-01-01 00:00:00")
        // Limit 10, with file update time 300, which is the value later read back as the app
        // frequency time.
        PPSDKServer.files[folder + "appfrequency.json.gz"] = "{\"limit\":10}" to 300L
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Clears the logs so that appLog counts only lines from this test.
        ShadowLog.clear()
    }

    // the work ends here what it does with the SDK, which it gets by this test's application: after the next test's reset it
    // would build the SDK on this one
    @After
    fun tearDown() = waitUntil(30000) { WorkManager.getInstance(app).getWorkInfos(WorkQuery.Builder.fromStates(listOf(WorkInfo.State.RUNNING)).build()).get().isEmpty() }

    /**
     * Mutates and serves the passed extra object. The file update time is 100 + id, so notice 5 is
     * served with 105.
     */
    private fun notice(id: Int, end: String, extra: JSONObject = JSONObject()) {
        val json = extra.put("id", id).put("type", "notification_bar").put("publish_start", "").put("publish_end", end)
            .put("title", "title$id").put("message", "message$id").put("url", "https://example.com/$id").put("data", "")
        PPSDKServer.files["$folder$id.json.gz"] = JSONObject().put("notices", JSONArray().put(json)).toString() to 100L + id
    }

    private fun manager() = PPSDKManager.sharedManager(app)
    private fun sdk() = manager().testGetSDKController().mSdkContext
    private fun nc() = sdk().noticeContext as NoticeContext
    private fun notifications() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
    /**
     * The app's notice callbacks log under this tag; the filter keeps lines that start with the
     * callback name.
     */
    private fun appLog(message: String) = ShadowLog.getLogsForTag("PPSDKGeoEvent").filter { it.msg.startsWith(message) }

    /** Starts the SDK and waits until the notice resources are synced. */
    private fun start() {
        val done = CountDownLatch(1)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        manager().serviceStart(activity, hashMapOf("isRequestLocationPermit" to "false")) { _, _ -> done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        // The sync stores the server's notice_resource_update_time, 12, once it completes.
        waitUntil(30000) { sdk().sharePreferenceAccessor.getLong("notice_update_last_time", 0) == 12L }
    }

    /** A geo event for a notice through core's event relay, off the main thread as geo sends it. */
    private fun geoEvent(noticeId: Int) {
        val data = PP3CLibraryRelayDataEntity().apply {
            // 30 is the trigger id that later appears in the "imp" log.
            noticeDataEntity = PP3CLibraryRelayDataEntity.NoticeDataEntity(noticeId, EventType.geo, 30, 40, PP3CLibraryRelayDataEntity.TriggerEventType.at)
        }
        val t = Thread { sdk().detectNoticeManager.triggerEvent(EventType.notice, data) }.apply { start() }
        // Joins the thread by polling, so the notice is handled before the asserts run.
        waitUntil(30000) { !t.isAlive }
    }

    /**
     * Reads up to 1000 SDK log rows, keeps "notice" rows, and filters their JSON by action.
     */
    private fun noticeLogs(action: String) = sdk().logDBAccessor.getLogList(null, null, 1000)
        .filter { it.logType == "notice" }.map { JSONObject(it.log) }.filter { it.getString("action") == action }

    @Test
    fun resourcesAreSyncedAndUserInfoFetchedForConditionalNotices() {
        // Notice 6 requires group g1, so the sync also fetches user info.
        notice(6, tomorrow, JSONObject().put("conditions", JSONObject().put("group", JSONArray().put(JSONArray().put("g1")))))
        // Served per uuid before start, so the sync finds member group g1.
        PPSDKServer.userInfo[sdk().userDataAccessor.uuid] = "{\"status_code\":2000,\"created\":1,\"userinfo\":{\"member_group_id\":[\"g1\"]}}"
        start()
        assertEquals("title5", JSONObject(nc().noticeDBAccessor.getNoticeDataByNoticeID(5)!!.noticeData).getString("title"))
        assertNotNull(nc().noticeDBAccessor.getNoticeDataByNoticeID(6))
        assertEquals(300L, nc().appFrequencyAccessor.getAppFrequencyTime())
        assertEquals(listOf("g1"), nc().noticeUserInfoAccessor.getUserInfo()!!.getMemberGroupId().toList())
    }

    @Test
    fun geoEventShowsTheNoticeOrLogsWhyItWasBlocked() {
        start()
        geoEvent(5)
        assertEquals("title5", notifications().single().extras.getString("android.title"))
        assertEquals(1, appLog("noticeWillPush").size)
        // One impression event is stored for notice 5.
        assertEquals(1, nc().noticeEventDBAccessor.countNoticeEventData(5, "imp", 0))
        assertEquals(30, noticeLogs("imp").single().getJSONObject("trigger").getInt("id"))

        geoEvent(7)
        assertEquals(1, notifications().size)
        // Notice 7 adds no notification, only one block log whose comment names its closed
        // publication window.
        assertEquals("通知掲載期間外", noticeLogs("block").single().getString("comment"))
    }

    @Test
    fun remoteNoticesAndTheDeviceToken() {
        start()
        waitUntil(30000) { sdk().userDataManager.deviceToken != null }
        // the daily token task ran with the SDK's deferred work
        waitUntil(30000) { sdk().sharePreferenceAccessor.getLong(PP3NNoticeController.DEVICE_TOKEN_UPDATE_TIME_KEY, 0) > 0 }
        val token = sdk().userDataManager.deviceToken
        // A stale token that onNewToken must replace with a newly fetched one.
        sdk().userDataManager.deviceToken = "old"
        PP3NNoticeController.getInstance().onNewToken()
        waitUntil(30000) { sdk().userDataManager.deviceToken != "old" }
        assertNotEquals(token, sdk().userDataManager.deviceToken)

        // Delivers a messaging intent with string extras to the app's service, in the same way
        // messaging does.
        fun push(vararg data: Pair<String, String>) {
            val intent = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtras(Bundle().apply { for ((k, v) in data) putString(k, v) })
            Robolectric.buildService(NothingTodoAppMessagingService::class.java, intent).create().startCommand(0, 1)
        }
        // A server push shows its own title and message without a stored notice.
        push("request_type" to "serverPush", "pp2_asns_notice_id" to "9", "title" to "remote", "message" to "m", "url" to "https://example.com/9")
        waitUntil(30000) { notifications().isNotEmpty() }
        assertEquals("remote", notifications().single().extras.getString("android.title"))

        val inside = ArrayList<Int>()
        // An inside push is relayed to core as a geo event carrying its id.
        sdk().detectNoticeManager.setEvent(EventType.geo) { inside.add(it.detectDataEntity!!.insidePushId) }
        push("request_type" to "insidePush", "pp2_asns_inside_push_id" to "3")
        waitUntil(30000) { inside == listOf(3) }

        manager().setNoticeServiceFlag(false)
        // Turning the notice service off clears the stored device token.
        waitUntil(30000) { sdk().userDataManager.deviceToken == null }
    }

    @Test
    fun tapRecordsTheClickAndAsksTheApp() {
        start()
        geoEvent(5)
        // The tap is simulated by starting the activity with the notification's saved content
        // intent.
        val tap = shadowOf(notifications().single().contentIntent).savedIntent
        Robolectric.buildActivity(PPSDKNotificationTopActivity::class.java, tap).create()
        waitUntil(30000) { noticeLogs("click").isNotEmpty() }
        assertEquals(1, nc().noticeEventDBAccessor.countNoticeEventData(5, "click", 0))
        assertEquals(1, appLog("noticeDidClick").size)
        // the app handled the tap, so the SDK opens no URL
        assertEquals(false, noticeLogs("click").single().getJSONObject("push").getBoolean("continue"))
        // Since continue is false, no activity follows.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun housekeepingDeletesEventsOfNoticesNoLongerStored() {
        start()
        // Notice 5 is stored but 99 is not, so only the events for 5 may survive.
        for (id in listOf(5, 99)) nc().noticeEventDBAccessor.registerNoticeEventData(PP3NNoticeEventDBEntity().apply { noticeID = id; noticeAction = "imp" })
        val task = (sdk().taskManager as TaskManagerImpl).deferredQueue.tasks.single { it.mTaskId == PP3CTaskManagerIF.JOB_DELETE_NOTICE_EVENT }
        // The deferred task returns 0 after the run.
        assertEquals(0, task.doTask(app))
        assertEquals(listOf(5), nc().noticeEventDBAccessor.getNoticeIdList())
    }

    @Test
    fun resyncKeepsUnchangedNoticesPastOneDatabasePageAndDeletesRemovedOnes() {
        // Stores 1002 notices with update time "1". The server keeps 1000–2000 unchanged at time 1
        // and drops 2001.
        for (id in 1000..2001) {
            val path = "$folder$id.json.gz"
            nc().noticeDBAccessor.registerNoticeData(PP3NNoticeDBEntity().apply { noticeID = id; noticeData = "{}"; noticeS3FilePath = path; lastUpdateTime = "1" })
            if (id != 2001) PPSDKServer.files[path] = "{}" to 1L
        }
        start()
        val stored = nc().noticeDBAccessor.getNoticeS3FilePathDataList(null, 5000)!!.map { it.noticeS3FilePath.removePrefix(folder) }
        // Notices 1000–2000 stay in order, 5 and 7 are appended, and 2001 is deleted.
        assertEquals((1000..2000).map { "$it.json.gz" } + listOf("5.json.gz", "7.json.gz"), stored)
    }

    @Test
    fun noticeFrequencyAndConditionsBlockWithTheirReason() {
        // Frequency limit 1: the first event shows notice 8 and the second is blocked.
        notice(8, tomorrow, JSONObject().put("frequency", JSONObject().put("limit", 1)))
        // The user is only in g1, and the test expects this group condition to block notice 6.
        notice(6, tomorrow, JSONObject().put("conditions", JSONObject().put("group", JSONArray().put(JSONArray().put("g1").put("g2")))))
        PPSDKServer.userInfo[sdk().userDataAccessor.uuid] = "{\"status_code\":2000,\"created\":1,\"userinfo\":{\"member_group_id\":[\"g1\"]}}"
        start()
        geoEvent(8)
        geoEvent(8)
        geoEvent(6)
        // Only the first event for notice 8 produced a notification.
        assertEquals(1, notifications().size)
        assertEquals(listOf("通知フリークエンシー制限", "グループ条件不一致"), noticeLogs("block").map { it.getString("comment") })
        // The frequency block records the one earlier impression of notice 8.
        assertEquals(1, noticeLogs("block")[0].getJSONObject("frequency").getJSONObject("notice").getInt("count"))
    }
}

/*
 * Runs PPSDKManager end to end on Robolectric against PPSDKServer and StubHttps. It covers start
 * and stop, authentication replies and failures, check-in timeouts, the task queues, resource
 * listing, log sending and the disclosure screens. setUp clears the manager and controller
 * singletons, installs a WorkManager that runs work on the calling thread, and gives the server
 * this package's key and settings, all before any test calls manager(). The start helper drives
 * serviceStart to its callback and, on code 0, waits until the SDK reports WORK. tearDown waits
 * for running work and then stops the SDK, so the next test begins from STOP.
 */
package jp.co.evvetro.ppsdk.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import jp.co.evvetro.ppsdk.core.consts.PP3CUserInformationDisclosureType
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CCheckInAvailableResult
import jp.co.evvetro.ppsdk.core.interfaces.PP3CCheckInIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.l2.PP3CSDKController
import jp.co.evvetro.ppsdk.core.user_information_disclosure.view.PP3CUserInformationDisclosureWebViewActivity
import jp.co.evvetro.ppsdk.core.util.UrlPaths
import kotlinx.coroutines.delay
import org.json.JSONObject
import jp.co.bradavio.AIBeaconSDK.createProviders
import jp.co.bradavio.AIBeaconSDK.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import ppsdkserver.PPSDKServer
import stubserver.StubHttps

/** A work of the app's own, beside the SDK's. */
class AppWork(context: Context, params: WorkerParameters) : Worker(context, params) {
    /**
     * Always succeeds. It only has to stay queued, so the stop test can see that serviceStop
     * leaves the app's own work alone.
     */
    override fun doWork() = Result.success()
}

@RunWith(RobolectricTestRunner::class)
class PPSDKManagerTest {
    /**
     * One Robolectric application serves the whole class, and sharedManager is always called with
     * it or with an activity of it.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        createProviders(app)
        // a fresh SDK and WorkManager for this test's application
        PPSDKManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        PP3CSDKController::class.java.getDeclaredField("controller").apply { isAccessible = true }.set(null, null)
        // Robolectric leaves applicationInfo.processName unset, so name the process WorkManager runs work in
        val config = Configuration.Builder().setExecutor { it.run() }.setDefaultProcessName(app.packageName).build()
        // setDelegate makes WorkManager.getInstance return this instance. Its direct executor runs
        // each task on the thread that hands it over.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
        // Nulls the static trackers instance, so no trackers from a previous test are reused.
        Trackers::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        PPSDKServer.start()
        val metaData = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
        // The server's key for this package is the manifest's ppsdk3_app_auth_key meta-data, and
        // the !! fails setUp if that entry is missing. With any other key, serviceStart answers
        // 1003.
        PPSDKServer.appKeys[app.packageName] = metaData.getString("ppsdk3_app_auth_key")!!
        // The authentication reply holds the update times, meshes, Firebase fields and
        // remote-config key that the start test reads back, such as notice time 12, beacon mesh 3
        // and sender id "s".
        PPSDKServer.appSettings[app.packageName] = JSONObject()
            .put("geo_resource_update_time", 11).put("notice_resource_update_time", 12).put("beacon_resource_update_time", 13)
            .put("wifi_update_time", 14).put("geo_resource_mesh", 2).put("beacon_resource_mesh", 3)
            .put("firebase", JSONObject().put("project_id", "p").put("application_id", "a").put("sender_id", "s").put("api_key", "k"))
            .put("remote_config", JSONObject().put("etag", 5).put("s3_key", "ppsdk3-s3/config/remoteconfig.json"))
            .toString()
        // This is the file that the reply's s3_key names. After a start, its debug flag comes back
        // true from the remote config.
        PPSDKServer.files["ppsdk3-s3/config/remoteconfig.json"] = "{\"debug.debug_log_create_flag\": true}" to 1L
        // the notice library asks for the notification permission; granted, the SDK starts without a dialog
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // setup takes the activity through create, start and resume, so it can be passed to
        // serviceStart and can show dialogs.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    // an SDK left working would stop, and cancel its work, when a later test's activity resumes; the work ends here what it
    // does with the SDK, which it gets by this test's application: after the next test's reset it would build it on this one
    @After
    fun tearDown() {
        // Waits, within waitUntil's 10 seconds, until no work is RUNNING, and only then stops the
        // SDK.
        waitUntil { WorkManager.getInstance(app).getWorkInfos(WorkQuery.Builder.fromStates(listOf(WorkInfo.State.RUNNING)).build()).get().isEmpty() }
        manager().serviceStop()
    }

    private fun manager() = PPSDKManager.sharedManager(app)
    /**
     * The controller's SDK context, through which tests reach the state, settings and accessors
     * directly.
     */
    private fun sdk() = manager().testGetSDKController().mSdkContext

    // no permission dialog, whichever libraries are loaded, so the start ends in WORK
    private fun start(option: HashMap<String, String>? = hashMapOf("isRequestLocationPermit" to "false",
        "isRequestBluetoothPermit" to "false", "isRequestPushPermit" to "false")): Pair<String, String> {
        var result: Pair<String, String>? = null
        val done = CountDownLatch(1)
        // The callback may come from another thread. The latch gives it 10 seconds, and the
        // assertion fails the test if it has not arrived.
        manager().serviceStart(activity, option) { code, message -> result = code to message; done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        // Only a success code goes on to wait for WORK; error codes return at once.
        if (result!!.first == "0") waitUntil { sdk().ppsdkStateAccessor.getPPSdkState() == PP3CPPSdkState.WORK }
        return result!!
    }

    @Test
    fun sharedManagerBuildsOneSdkThatStaysStoppedUntilStarted() {
        // An activity and its application give the same manager.
        assertTrue(manager() === PPSDKManager.sharedManager(activity))
        assertEquals(PP3CPPSdkState.STOP, sdk().ppsdkStateAccessor.getPPSdkState())
        assertFalse(manager().getServiceFlag())
        assertEquals(app, sdk().applicationContext)
    }

    @Test
    fun serviceStartAuthenticatesAppliesTheReplyAndSavesOptions() {
        val (code, message) = start()
        assertEquals("0", code)
        assertTrue(message.startsWith("認証に成功しました。ロードしたライブラリ:"))
        assertTrue(manager().getServiceFlag())
        val setting = sdk().appSettingAccessor
        assertEquals(12L, setting.noticeResourceUpdateTime)
        assertEquals(3, setting.beaconResourceMesh)
        assertEquals("s", setting.firebaseSenderID)
        assertEquals(true, sdk().remoteConfigAccessor.getValue("debug.debug_log_create_flag", Boolean::class.java, false))
        // The default of true is not used, which shows that the option "false" was saved at start.
        assertFalse(sdk().sharePreferenceAccessor.getBoolean(PPSDKManager.SDK_START_OPTION_REQUEST_LOCATION_PERMIT, true))

        // the stop cancels the SDK's periodic jobs, not the app's own work
        val workManager = WorkManager.getInstance(app)
        // A one-hour delay keeps the app's work ENQUEUED while the stop runs.
        val appWork = OneTimeWorkRequest.Builder(AppWork::class.java).setInitialDelay(1, TimeUnit.HOURS).build()
        workManager.enqueue(appWork).result.get()
        manager().serviceStop()
        assertEquals(PP3CPPSdkState.STOP, sdk().ppsdkStateAccessor.getPPSdkState())
        // single() also requires exactly one work under the unique name TAG_1000.
        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfosForUniqueWork("TAG_1000").get().single().state)
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfoById(appWork.id).get()!!.state)
    }

    @Test
    fun serviceStartReportsRefusalAndUnreachableServer() {
        PPSDKServer.appKeys[app.packageName] = "another key"
        // A key the server does not hold is refused with 1003, and the service flag stays off.
        assertEquals("1003", start().first)
        assertFalse(manager().getServiceFlag())
        // a reply without the resources' update times is refused too
        PPSDKServer.appKeys[app.packageName] = "key"
        PPSDKServer.appSettings[app.packageName] = "{\"geo_resource_mesh\": 1}"
        assertEquals("1003", start().first)

        // With no active network info, the start answers 1002.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        assertEquals("1002", start().first)
    }

    @Test
    fun serviceStopDropsTheReplyOfAnAuthenticationStillInFlight() {
        val asked = CountDownLatch(1)
        val answer = CountDownLatch(1)
        // Serves sdk-api.example:443 with a handler that counts down asked once the authentication
        // request has arrived. It then holds the reply until answer opens or 10 seconds pass.
        StubHttps.serve("sdk-api.example", 443) { ex ->
            asked.countDown()
            answer.await(10, TimeUnit.SECONDS)
            val body = PPSDKServer.appSettings[app.packageName]!!.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        var code: String? = null
        manager().serviceStart(activity, null) { c, _ -> code = c }
        // Read by reflection after serviceStart, when the authentication thread exists, so that it
        // can be joined later.
        val auth = PPSDKManager::class.java.getDeclaredField("mAppAuthThread").apply { isAccessible = true }.get(manager()) as Thread
        assertTrue(asked.await(10, TimeUnit.SECONDS))
        // The stop happens while the server still holds the reply, and only after it is the reply
        // released.
        manager().serviceStop()
        answer.countDown()
        auth.join(10000)
        // code stays null because the callback is never called for the dropped reply, and the flag
        // stays off.
        assertEquals(null, code)
        assertFalse(manager().getServiceFlag())
    }

    @Test
    fun serviceFlagsAndUserData() {
        val manager = manager()
        manager.setGeoServiceFlag(true)
        assertTrue(manager.getGeoServiceFlag())
        assertTrue(manager.setLogLinkId("crm-1"))
        // A 161-character id is refused, and the stored value stays crm-1.
        assertFalse(manager.setLogLinkId("x".repeat(161)))
        assertEquals("crm-1", manager.getLogLinkId())
        assertTrue(manager.setUserSegmentWithKey("userGroup", "gold"))
        // A key with a hyphen is refused, so only userGroup is in the segment map.
        assertFalse(manager.setUserSegmentWithKey("user-group", "gold"))
        assertEquals(hashMapOf("userGroup" to "gold"), manager.getUserSegmentHash())
        manager.clearUserSegment()
        assertEquals(null, manager.getUserSegmentWithKey("userGroup"))
        assertTrue(manager.setPushMemberId("m1"))
        // An id with an underscore is refused, so m1 is kept.
        assertFalse(manager.setPushMemberId("m_1"))
        assertEquals("m1", manager.getPushMemberId())
        val uuid = manager.getPPUUID()!!
        // The id has 36 characters and is the same on the second call.
        assertEquals(36, uuid.length)
        assertEquals(uuid, manager.getPPUUID())
        // The token is set on the user data manager directly and read back through the manager.
        sdk().userDataManager.deviceToken = "token"
        assertEquals("token", manager.getDeviceToken())
    }

    /**
     * A check-in callback with a fixed result. With null, checkIn suspends for 60000 ms, far past
     * the timeout used here. cancelCheckIn only records that it was called.
     */
    private class FakeCheckIn(private val result: PPCheckInResult?) : PP3CCheckInIF {
        var cancelled = false
        override fun isCheckInAvailable() = PP3CCheckInAvailableResult("0", null)
        override suspend fun checkIn(headers: HashMap<String, String>?): Pair<PP3CCheckInAvailableResult, PPCheckInResult> {
            if (result == null) delay(60000)
            return PP3CCheckInAvailableResult("0", null) to result!!
        }
        override fun cancelCheckIn() { cancelled = true }
    }

    /**
     * waitUntil runs the main looper until the callback has stored its reply, which is then
     * returned as code, message and result.
     */
    private fun checkIn(option: HashMap<String, String>?): Triple<String?, String?, PPCheckInResult?> {
        var reply: Triple<String?, String?, PPCheckInResult?>? = null
        manager().updateLocationAndCheckIn(activity, option) { code, message, result -> reply = Triple(code, message, result) }
        waitUntil { reply != null }
        return reply!!
    }

    @Test
    fun checkInRunsEachLibraryUnderTheTimeoutAndAgainAfterwards() {
        // Before any start, a check-in answers 1001.
        assertEquals("1001", checkIn(null).first)
        start()
        val geo = PPCheckInGeo(7, "shop", PPCheckInGeoState.IN, Date(), PPCheckInGeoKind.CIRCLE,
            PPCheckInGeoLocation(35.0, 139.0), 50.0, null, arrayListOf())
        // The geo callback answers at once with the geo whose id 7 the reply must carry.
        sdk().checkInController.addCheckInCallback("geo", FakeCheckIn(PPCheckInResult(null, arrayListOf(geo))))
        val first = checkIn(null)
        assertEquals("0", first.first)
        assertEquals(7, first.third!!.geos.single().geoID)

        val slow = FakeCheckIn(null)
        // The slow callback is registered under the same name, and it is the one the next check-in
        // runs.
        sdk().checkInController.addCheckInCallback("geo", slow)
        // The timeout option "1" ends the check-in with 1044 and cancels the running callback.
        assertEquals("1044", checkIn(hashMapOf("timeout" to "1")).first)
        assertTrue(slow.cancelled)
    }

    @Test
    fun queuedTasksRunWithTheirPeriodicWorkAfterTheirPrerequisitesAndAgainAfterARestart() {
        // the immediate queue runs with the work that needs a (validated) network, the deferred one with the other
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The active network is marked VALIDATED, so work that needs a validated network can run.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        val ran = java.util.Collections.synchronizedList(ArrayList<String>())
        // Queued in the order second, first, network before the start. Only network goes to the
        // immediate queue.
        for ((id, immediate) in listOf("second" to false, "first" to false, "network" to true)) {
            sdk().taskManager.addTask(object : PP3CBaseTask(id) {
                override fun doTask(context: Context): Int { ran.add(mTaskId); return 0 }
            }.apply { if (id == "second") mPreTasks.add("first") }, immediate)
        }
        start()
        waitUntil { ran.size == 3 }
        // network is filtered out, since only the order of first and second is checked.
        assertEquals(listOf("first", "second"), ran.filter { it != "network" })

        manager().serviceStop()
        ran.clear()
        start()
        // All three run again after a stop and a new start.
        waitUntil { ran.size == 3 }
    }

    @Test
    fun dataServerListingAndObjects() {
        // Two entries per page split the three notice files across two index pages.
        PPSDKServer.pageSize = 2
        for (name in listOf("a", "b", "c")) PPSDKServer.files["ppsdk3-s3/h/notice/$name.json.gz"] = "{\"n\":\"$name\"}" to 100L
        PPSDKServer.files["ppsdk3-s3/h/plain.json"] = "{\"plain\":1}" to 1L
        val s3 = sdk().s3ResourceAccessor
        val page1 = s3.listObjects("ppsdk3-s3/h/notice/list/index1.json.gz?t=0")!!
        // The first page holds a and b and is marked truncated. The second page, holding c, is
        // not.
        assertTrue(page1.isTruncated)
        assertEquals("ppsdk3-s3/h/notice/", page1.prefix)
        assertEquals(listOf("a.json.gz", "b.json.gz"), page1.files.map { it.s3Key })
        assertFalse(s3.listObjects("ppsdk3-s3/h/notice/list/index2.json.gz?t=0")!!.isTruncated)
        // The plain file comes back as its stored text.
        assertEquals("{\"plain\":1}", s3.getObject("ppsdk3-s3/h/plain.json?t=1"))

        val got = java.util.concurrent.ConcurrentHashMap<String, String>()
        // Each request is built from the page prefix, the file name and ?t=0, the same form as the
        // key checked below. A concurrent map takes the callbacks on whatever thread they run.
        s3.getMultiObj(ArrayList(page1.files.map { jp.co.evvetro.ppsdk.core.interfaces.PP3CS3Obj(page1.prefix + it.s3Key + "?t=0", it.fileLastModified) })) { obj, body -> got[obj.url] = body!! }
        assertEquals("{\"n\":\"b\"}", got["ppsdk3-s3/h/notice/b.json.gz?t=0"])
    }

    @Test
    fun debugAndErrorLogsAreStoredThenSent() {
        start()
        sdk().debugLogGenerator.generateDebugLog("debug", "hello", null)
        sdk().debugLogGenerator.storeErrorLog(IllegalStateException("boom"))
        // resendLogWhenFailed sends the stored debug and error logs to the server.
        sdk().logSenderManager.resendLogWhenFailed()
        // Each posted body holds a logs array, and the entries of all bodies are flattened into
        // one list.
        val sent = PPSDKServer.logs.flatMap { body -> (0 until body.getJSONArray("logs").length()).map { body.getJSONArray("logs").getJSONObject(it) } }
        assertTrue(sent.any { it.getString("level") == "debug" && it.getString("message").endsWith("hello") })
        assertTrue(sent.any { it.getString("level") == "error" && it.getString("message").contains("boom") })
        // No log rows are left stored after the send.
        assertEquals(0, sdk().logDBAccessor.countLogData())
    }

    @Test
    fun disclosureScreensShowTheServersDisclosure() {
        // The disclosure data lives under the encoded folder android/<package name>.
        val folder = UrlPaths.encode("android/" + app.packageName)
        PPSDKServer.files["ppsdk3/$folder/data.json.gz"] =
            "{\"status_code\":2000,\"data\":{\"title\":\"利用者情報\",\"content\":\"位置情報を送ります\"}}" to 1L
        var closed = false
        // The Dialog type shows the server's title and content, and its callback runs once the
        // dialog is dismissed.
        manager().showUserInformationDisclosure(activity, PP3CUserInformationDisclosureType.Dialog, hashMapOf()) { closed = true }
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val texts = ArrayList<String>()
        // Walks the dialog's view tree depth first, collecting the text of every TextView.
        fun collect(v: android.view.View) {
            if (v is TextView) texts.add(v.text.toString())
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(texts.containsAll(listOf("利用者情報", "位置情報を送ります")))
        ShadowDialog.getLatestDialog().dismiss()
        waitUntil { closed }

        // The WebView type instead starts an activity whose intent carries the URL of the
        // disclosure folder on the data host.
        manager().showUserInformationDisclosure(activity, PP3CUserInformationDisclosureType.WebView, hashMapOf()) {}
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("https://sdk-data.example/ppsdk3/$folder", intent.getStringExtra("INTENT_KEY_HTML_URL_PATH"))
        val page = Robolectric.buildActivity(PP3CUserInformationDisclosureWebViewActivity::class.java, intent).setup().get()
        // The WebView is the first child of the content view.
        val webView = shadowOf(page.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.webkit.WebView)
        // The page counts as loaded once the data given to the WebView contains the disclosure
        // content.
        waitUntil { webView.lastLoadDataWithBaseURL?.data?.contains("位置情報を送ります") == true }
    }
}

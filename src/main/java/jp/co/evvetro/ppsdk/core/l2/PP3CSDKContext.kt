/*
 * Builds every SDK component once, in field order, and hands out the same instances through the
 * getters for the context's whole life. Most components receive this object while it is still
 * being built. If a component calls a getter during its own construction, it gets null for any
 * component declared below it. The field order therefore matters. One UserDataStore serves as both
 * the user data accessor and the manager.
 */
package jp.co.evvetro.ppsdk.core.l2

import android.content.Context
import jp.co.evvetro.ppsdk.core.checkin.CheckInController
import jp.co.evvetro.ppsdk.core.debuglog.DebugLogGenerator
import jp.co.evvetro.ppsdk.core.detectnotice.DetectNoticeManager
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.job.taskmanager.TaskManagerImpl
import jp.co.evvetro.ppsdk.core.logdb.LogDBAccessor
import jp.co.evvetro.ppsdk.core.logsender.LogSenderManager
import jp.co.evvetro.ppsdk.core.network.NetworkAccessorImpl
import jp.co.evvetro.ppsdk.core.s3access.S3ResourceAccessor
import jp.co.evvetro.ppsdk.core.s3access.S3ResourceManager
import jp.co.evvetro.ppsdk.core.setting.AppSettingAccessor
import jp.co.evvetro.ppsdk.core.setting.PPSdkStateAccessor
import jp.co.evvetro.ppsdk.core.setting.RemoteConfigAccessor
import jp.co.evvetro.ppsdk.core.setting.SharePreferenceAccessor
import jp.co.evvetro.ppsdk.core.userdata.UserDataStore

/**
 * The SDK context: the components, created in dependency order (the application context first,
 * which the debug log generator and the task manager read when they are made).
 */
internal class PP3CSDKContext(private var context: Context) : PP3CSDKContextIF {
    /**
     * Created first because the app-setting accessor and the user data store are built on it.
     */
    private val sharePreferenceAccessor = SharePreferenceAccessor(context)
    private val appSettingAccessor = AppSettingAccessor(context, sharePreferenceAccessor)
    private val userDataStore = UserDataStore(sharePreferenceAccessor)
    /**
     * Receives the half-built context, and only the components declared above it exist at this
     * point.
     */
    private val remoteConfigAccessor = RemoteConfigAccessor(this)
    private val ppsdkStateAccessor = PPSdkStateAccessor()
    private val logDBAccessor = LogDBAccessor(context)
    private val logSenderManager = LogSenderManager(this)
    private val debugLogGenerator = DebugLogGenerator(this)
    private val networkAccessor = NetworkAccessorImpl(this)
    private val s3ResourceAccessor = S3ResourceAccessor(this)
    private val s3ResourceManager = S3ResourceManager(this)
    private val taskManager = TaskManagerImpl(this)
    private val checkInController = CheckInController(this)
    private val detectNoticeManager = DetectNoticeManager()
    /**
     * Null until set. The type is Any, so the core needs no geo classes.
     */
    private var geoContext: Any? = null
    private var noticeContext: Any? = null

    override fun getApplicationContext() = context
    /**
     * Replacing the context doesn't reach the preference, app-setting or log DB components, which
     * were given the original directly. Components given this see the new context only if they
     * read it through the getter.
     */
    override fun setApplicationContext(applicationContext: Context) { context = applicationContext }
    override fun getAppSettingAccessor() = appSettingAccessor
    override fun getSharePreferenceAccessor() = sharePreferenceAccessor
    override fun getDebugLogGenerator() = debugLogGenerator
    /**
     * Both user-data getters return the same store, so whatever is written through the manager is
     * what the accessor reads.
     */
    override fun getUserDataAccessor() = userDataStore
    override fun getUserDataManager() = userDataStore
    override fun getTaskManager() = taskManager
    override fun getRemoteConfigAccessor() = remoteConfigAccessor
    override fun getDetectNoticeManager() = detectNoticeManager
    override fun getPpsdkStateAccessor() = ppsdkStateAccessor
    override fun getNetworkAccessor() = networkAccessor
    override fun getCheckInController() = checkInController
    override fun getS3ResourceAccessor() = s3ResourceAccessor
    override fun getS3ResourceManager() = s3ResourceManager
    override fun getLogDBAccessor() = logDBAccessor
    override fun getLogSenderManager() = logSenderManager
    override fun getGeoContext() = geoContext
    override fun setGeoContext(geoContext: Any?) { this.geoContext = geoContext }
    override fun getNoticeContext() = noticeContext
    override fun setNoticeContext(noticeContext: Any?) { this.noticeContext = noticeContext }
}

/*
 * Builds and owns the notice library's component set for one SDK context. Properties initialize in
 * declaration order. The frequency controller therefore gets database and app frequency accessors
 * that are already built. The log generator and the managers receive this object while it is still
 * being built, and the managers, declared last, see every earlier property set.
 */
package jp.co.evvetro.ppsdk.notice.l2

import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.frequency.FrequencyController
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeContextIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeStateAccessorIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeUserInfoAccessorIF
import jp.co.evvetro.ppsdk.notice.l3.db.NoticeDbHolder
import jp.co.evvetro.ppsdk.notice.l3.db.NoticeEventDbHolder
import jp.co.evvetro.ppsdk.notice.local.notification.LocalNotificationProcManager
import jp.co.evvetro.ppsdk.notice.log.NoticeLogGenerator
import jp.co.evvetro.ppsdk.notice.noticeresource.NoticeResourceManager
import jp.co.evvetro.ppsdk.notice.storage.AppFrequencyAccessor
import jp.co.evvetro.ppsdk.notice.storage.NoticeStateProvider
import jp.co.evvetro.ppsdk.notice.userInfo.UserInfoAccessor

/**
 * 通知ライブラリの制御系インスタンス一式
 * The managers come last: their constructors register with core and may be called back at once.
 */
class NoticeContext(sdkContext: PP3CSDKContextIF) : PP3NNoticeContextIF {
    /**
     * The database, user info and frequency accessors all receive the application context.
     */
    override val noticeStateAccessor: PP3NNoticeStateAccessorIF = NoticeStateProvider(sdkContext)
    override val noticeDBAccessor = NoticeDbHolder(sdkContext.applicationContext)
    override val noticeEventDBAccessor = NoticeEventDbHolder(sdkContext.applicationContext)
    override val noticeUserInfoAccessor: PP3NNoticeUserInfoAccessorIF = UserInfoAccessor(sdkContext.applicationContext)
    override val appFrequencyAccessor = AppFrequencyAccessor(sdkContext.applicationContext)
    override val frequencyController = FrequencyController(noticeEventDBAccessor, appFrequencyAccessor)
    /**
     * This object is passed before construction finishes. NoticeLogGenerator reads
     * noticeStateAccessor only in updateState, never in its constructor.
     */
    override val noticeLogGenerator = NoticeLogGenerator(sdkContext, this)
    val locationNoticeScheduler = LocationNoticeScheduler()
    val localNotificationProcManager = LocalNotificationProcManager(sdkContext, this)
    val noticeResourceManager = NoticeResourceManager(sdkContext, this)
}

/*
 * Bundles the notice library's shared accessors, frequency controller and log generator so that
 * each component receives one object holding them. NoticeContext implements it by constructing
 * each one.
 */
package jp.co.evvetro.ppsdk.notice.interfaces

import jp.co.evvetro.ppsdk.notice.frequency.FrequencyController
import jp.co.evvetro.ppsdk.notice.l3.db.NoticeDbHolder
import jp.co.evvetro.ppsdk.notice.l3.db.NoticeEventDbHolder
import jp.co.evvetro.ppsdk.notice.log.NoticeLogGenerator
import jp.co.evvetro.ppsdk.notice.storage.AppFrequencyAccessor

/**
 * 通知ライブラリの制御系インスタンス一式
 */
interface PP3NNoticeContextIF {
    val noticeStateAccessor: PP3NNoticeStateAccessorIF
    val noticeDBAccessor: NoticeDbHolder
    val noticeEventDBAccessor: NoticeEventDbHolder
    val noticeUserInfoAccessor: PP3NNoticeUserInfoAccessorIF
    val appFrequencyAccessor: AppFrequencyAccessor
    val frequencyController: FrequencyController
    val noticeLogGenerator: NoticeLogGenerator
}

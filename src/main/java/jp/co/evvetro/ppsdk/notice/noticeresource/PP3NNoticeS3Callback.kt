/*
 * Callback that runs runUpdateCallback for its manager and returns that call's boolean result.
 */
package jp.co.evvetro.ppsdk.notice.noticeresource

/**
 * S3リソース更新時のコールバック: 通知リソースを更新する
 */
class PP3NNoticeS3Callback(private val manager: NoticeResourceManager) : () -> Boolean {
    override fun invoke(): Boolean = runUpdateCallback(manager)
}

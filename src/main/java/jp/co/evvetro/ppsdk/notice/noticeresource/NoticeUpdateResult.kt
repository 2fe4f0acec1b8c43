/*
 * Outcome of a notice resource update: it succeeded, it failed, or there was nothing to do.
 */
package jp.co.evvetro.ppsdk.notice.noticeresource

/**
 * 通知リソース更新結果
 */
enum class NoticeUpdateResult {
    Success, Failure, NoProcessing
}

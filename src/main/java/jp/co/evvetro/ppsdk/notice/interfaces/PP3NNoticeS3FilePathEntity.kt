package jp.co.evvetro.ppsdk.notice.interfaces

/**
 * noticeテーブルのS3パスと更新日時
 */
class PP3NNoticeS3FilePathEntity(
    val noticeS3FilePath: String,
    var lastUpdateTime: String,
)

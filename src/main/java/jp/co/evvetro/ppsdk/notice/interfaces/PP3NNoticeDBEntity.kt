/*
 * Mutable holder for one notice table row, read and written by NoticeDbHolder.
 */
package jp.co.evvetro.ppsdk.notice.interfaces

/**
 * noticeテーブルの1レコード
 */
class PP3NNoticeDBEntity {
    var noticeID: Int = 0
    var noticeData: String = ""
    var noticeS3FilePath: String = ""
    var lastUpdateTime: String = ""
}

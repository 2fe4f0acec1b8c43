/*
 * Base for a single database operation whose execute returns a task-specific result.
 */
package jp.co.evvetro.ppsdk.notice.l3.db

/**
 * 通知DBに対する1回の処理
 */
internal abstract class NoticeDbTask {
    abstract fun execute(): Any?
}

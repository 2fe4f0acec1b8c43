package jp.co.evvetro.ppsdk.notice.interfaces

/**
 * 通知公開日時レスポンス構造
 * 通知3.0の通知公開日時レスポンスをマッピングするためのクラス
 *
 * @property publishStart 公開期間開始日時
 * @property publishEnd 公開期間終了日時
 * @property now システムの現在日時
 */
data class PP3NPublishDateResult(
    val publishStart: String,
    val publishEnd: String,
    val now: String,
)

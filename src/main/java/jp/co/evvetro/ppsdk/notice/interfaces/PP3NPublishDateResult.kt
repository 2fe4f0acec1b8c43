package jp.co.evvetro.ppsdk.notice.interfaces

/**
 * 通知公開日時レスポンス構造
 * 通知3.0の通知公開日時レスポンスをマッピングするためのクラス
 *
 * @property startDate 公開期間開始日時
 * @property endDate 公開期間終了日時
 * @property currentDate システムの現在日時
 */
data class PP3NPublishDateResult(
    val startDate: String,
    val endDate: String,
    val currentDate: String,
)

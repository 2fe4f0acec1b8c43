package jp.co.evvetro.ppsdk.notice.interfaces

/**
 * フリークエンシー判定結果
 * @property checkResult 通知してよい場合true
 * @property count 期間内の掲載(imp)回数
 * @property limit 掲載回数の上限
 */
data class PP3NFrequencyCheckResult(
    val checkResult: Boolean,
    val count: Int? = null,
    val limit: Int? = null,
)

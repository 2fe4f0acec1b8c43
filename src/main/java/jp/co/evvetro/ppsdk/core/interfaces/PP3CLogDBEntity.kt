package jp.co.evvetro.ppsdk.core.interfaces

/**
 * One row of the log DB.
 */
class PP3CLogDBEntity(
    val id: Long,
    val logType: String,
    val log: String,
    val isRealTimeEvents: Boolean,
    val created: String,
)

/*
 * Geo event kinds, each carrying its lowercase name in value.
 */
package jp.co.evvetro.ppsdk.geo

/**
 * ジオイベント種別
 */
enum class PPGEOEvent(val value: String) {
    AT("at"),
    LEFT("left"),
    INSIDE("inside"),
    NONE("none")
}

/*
 * Geo area shapes, each carrying its lowercase name in value.
 */
package jp.co.evvetro.ppsdk.geo

/**
 * ジオエリア形状
 */
enum class PPGEOKind(val value: String) {
    CIRCLE("circle"),
    POLYGON("polygon"),
    UNKNOWN("unknown")
}

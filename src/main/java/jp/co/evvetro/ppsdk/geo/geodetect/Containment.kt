/*
 * Lists geo area states and state changes, each paired with the lowercase string used to store or
 * send it.
 */
package jp.co.evvetro.ppsdk.geo.geodetect

/**
 * ジオエリアに対する位置の判定結果・状態変化
 */
enum class Containment(val value: String) {
    UNKNOWN("unknown"),
    IN("in"),
    OUT("out"),
    REGISTER("register"),
    REMOVE("remove"),
    INSIDE("inside")
}

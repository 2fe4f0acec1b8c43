/*
 * Maps each segment key to its allowed values, and andOr says how the keys combine.
 */
package jp.co.evvetro.ppsdk.notice.local.notification

/**
 * セグメント条件1件: セグメントキーと許可する値の一覧、およびAND/OR
 */
class SegmentConditionMap : HashMap<String, Array<String>>() {
    var andOr: String? = null
}

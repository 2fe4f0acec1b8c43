package jp.co.evvetro.ppsdk.notice.interfaces

import java.util.HashMap

import org.json.JSONArray

/**
 * 通知取得のレスポンス構造
 * 通知3.0の取得成功時レスポンスをマッピングするためのクラス
 *
 * @property segment Segment指定の通知レスポンスオブジェクト
 * @property poi POI指定の通知レスポンスオブジェクト
 * @property group Group指定の通知レスポンスオブジェクト
 */
data class PP3NConditionsResult(
    val segment: PP3NConditionSegmentData? = null,
    val poi: PP3NConditionPoiData? = null,
    val group: PP3NConditionGroupData? = null
) {

    /**
     * Segment指定の通知レスポンスオブジェクト
     * @property segmentData 通知情報
     * @property userSegments ユーザー情報
     */
    data class PP3NConditionSegmentData(
        val segmentData: JSONArray,
        val userSegments: HashMap<String, String>?
    )

    /**
     * POI指定の通知レスポンスオブジェクト
     * @property poiData 通知情報
     * @property userInfo ユーザー情報
     */
    data class PP3NConditionPoiData(
        val poiData: JSONArray,
        val userInfo: PP3NUserInfoEntity?
    )

    /**
     * Group指定の通知レスポンスオブジェクト
     * @property groupData 通知情報
     * @property userInfo ユーザー情報
     */
    data class PP3NConditionGroupData(
        val groupData: JSONArray,
        val userInfo: PP3NUserInfoEntity?
    )
}

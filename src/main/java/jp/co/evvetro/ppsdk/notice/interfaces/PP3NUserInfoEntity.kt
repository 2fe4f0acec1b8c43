/*
 * Holds a parsed userinfo response: its status code, creation time, the POI tag id lists and the
 * member group ids. Each list is exposed through a getter whose result is never null, so callers
 * such as NoticeLogGenerator can use the arrays directly.
 */
package jp.co.evvetro.ppsdk.notice.interfaces

/**
 * ユーザー情報(userinfo API)のレスポンス
 * An absent list reads as an empty array, which matches nothing, as an absent one does.
 */
class PP3NUserInfoEntity(
    val statusCode: Int,
    val created: Long,
    private val poi_geoareatag_id_home: Array<String>?,
    private val poi_geoareatag_id_work: Array<String>?,
    private val poi_geoareatag_id_other: Array<String>?,
    private val member_group_id: Array<String>?,
) {
    fun getHome(): Array<String> = poi_geoareatag_id_home ?: emptyArray()
    fun getWork(): Array<String> = poi_geoareatag_id_work ?: emptyArray()
    fun getOther(): Array<String> = poi_geoareatag_id_other ?: emptyArray()
    fun getMemberGroupId(): Array<String> = member_group_id ?: emptyArray()
}

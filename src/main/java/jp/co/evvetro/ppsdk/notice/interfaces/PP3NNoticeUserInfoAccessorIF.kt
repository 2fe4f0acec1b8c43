/*
 * Stores userinfo response text and returns it as a parsed entity, or null.
 */
package jp.co.evvetro.ppsdk.notice.interfaces

/**
 * ユーザー情報(userinfo API)の保存・取得
 */
interface PP3NNoticeUserInfoAccessorIF {
    fun getUserInfo(): PP3NUserInfoEntity?
    fun setUserInfo(userInfoData: String): Boolean
}

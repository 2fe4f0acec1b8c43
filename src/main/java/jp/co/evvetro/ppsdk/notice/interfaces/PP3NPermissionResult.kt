package jp.co.evvetro.ppsdk.notice.interfaces

/**
 * 通知3.0の通知許可設定状態を返却するためのクラス
 * @property osPermission デバイスの全体としての通知ON/OFF状態
 * @property channelPermission デバイスのアプリとしての通知ON/OFF状態
 */
data class PP3NPermissionResult(
    val osPermission: Boolean? = null,
    val channelPermission: Boolean? = null,
)

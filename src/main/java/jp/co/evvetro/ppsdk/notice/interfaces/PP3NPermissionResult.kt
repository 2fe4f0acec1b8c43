package jp.co.evvetro.ppsdk.notice.interfaces

/**
 * 通知3.0の通知許可設定状態を返却するためのクラス
 * @property enable デバイスの全体としての通知ON/OFF状態
 * @property channelEnable デバイスのアプリとしての通知ON/OFF状態
 */
data class PP3NPermissionResult(
    val enable: Boolean? = null,
    val channelEnable: Boolean? = null,
)

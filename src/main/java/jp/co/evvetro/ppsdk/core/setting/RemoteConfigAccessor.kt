/*
 * Serves typed values from the stored config JSON and refreshes that JSON through the S3 resource
 * accessor. The etag is stored as the remote config update time in the app settings.
 */
package jp.co.evvetro.ppsdk.core.setting

import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import org.json.JSONObject

/**
 * Remote config: a flat JSON object ("debug.debug_log_create_flag": true, "push.stop": false, ...)
 * fetched from the data server under the key the app authentication names, kept in the
 * preferences and fetched again when its etag changes.
 */
internal class RemoteConfigAccessor(private val sdkContext: PP3CSDKContextIF) : PP3CRemoteConfigAccessorIF {

    /**
     * A getter, so every use goes through the current sdkContext accessor.
     */
    private val prefs get() = sdkContext.sharePreferenceAccessor

    @Suppress("UNCHECKED_CAST")
    override fun <T> getValue(key: String, type: Class<T>, defaultValue: T): T {
        // The whole config is parsed on every read; no config or no key gives null, which fails
        // the type check and returns defaultValue.
        val value = prefs.getString(KEY_CONFIG, null)?.let { JSONObject(it).opt(key) }
        // Boolean::class.java is the primitive class, so compare with its boxed form.
                return if ((type as Class<Any>).kotlin.javaObjectType.isInstance(value)) value as T else defaultValue
    }

    override fun getS3key(): String? = prefs.getString(KEY_S3_KEY, null)
    override fun setS3key(s3key: String) = prefs.putString(KEY_S3_KEY, s3key)
    override fun getUpdateTime() = sdkContext.appSettingAccessor.remoteconfigUpdateTime
    override fun setUpdateTime(updateTime: Long) { sdkContext.appSettingAccessor.remoteconfigUpdateTime = updateTime }

    /** Fetches the config when the etag or key differs from the stored one; a failed fetch keeps the old config. */
    override fun updateRemoteConfig(serverEnv: String, remoteConfigEtag: Long, remoteConfigS3Key: String) {
        // Skips only when both match: stored etag 5 and key "a" against a call with 5 and "b"
        // still fetches.
        if (remoteConfigEtag == updateTime && remoteConfigS3Key == s3key) return
        val body = sdkContext.s3ResourceAccessor.getObject("$remoteConfigS3Key?t=$remoteConfigEtag&env=$serverEnv") ?: return
        // A body that is not a JSON object throws here, before anything is stored.
        prefs.putString(KEY_CONFIG, JSONObject(body).toString())
        // Key and etag are saved only after the config, so a failed fetch leaves them unchanged
        // and the next call tries again.
        setS3key(remoteConfigS3Key)
        updateTime = remoteConfigEtag
    }

    private companion object {
        const val KEY_CONFIG = "remoteconfig"
        const val KEY_S3_KEY = "remoteconfigS3Key"
    }
}

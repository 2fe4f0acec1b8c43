/*
 * Computes a keyed SHA-256 MAC over the UTF-8 bytes of target.
 */
package jp.co.evvetro.ppsdk.core.util

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The "app_auth" proof of the API requests: HMAC-SHA256 of the target string, keyed by the app
 * authentication key, in lowercase hex.
 */
object AuthHashUtil {
    fun encrypt(key: String, target: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        // Two hex digits per byte, negative bytes included, so the 32-byte MAC gives 64
        // characters.
        return mac.doFinal(target.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}

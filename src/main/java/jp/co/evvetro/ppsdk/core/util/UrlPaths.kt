/*
 * Hashes a string to a fixed-length name.
 */
package jp.co.evvetro.ppsdk.core.util

import java.security.MessageDigest

/**
 * A server folder name for a platform path: its SHA-256 in lowercase hex.
 */
object UrlPaths {
    /**
     * Always 64 hex characters, whatever the input length.
     */
    fun encode(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}

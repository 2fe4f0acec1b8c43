/*
 * Mutable data holder pairing a result code with an optional error message.
 */
package jp.co.evvetro.ppsdk.core.interfaces

data class PP3CCheckInAvailableResult(var code: String, var errorMessage: String?)

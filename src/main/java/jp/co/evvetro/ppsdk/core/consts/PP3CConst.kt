/*
 * const val inlines this value into every Kotlin caller at compile time.
 */
package jp.co.evvetro.ppsdk.core.consts

object PP3CConst {
    /** Host of the user-information disclosure data (the SDK's data server). */
    const val userInformationDisclosureDomain = "sdk-data.example"
}

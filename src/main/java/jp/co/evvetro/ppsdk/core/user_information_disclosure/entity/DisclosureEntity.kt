/*
 * Plain holder; both fields stay null until the parser sets them.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.entity

/**
 * The user-information disclosure to show.
 */
class DisclosureEntity {
    var title: String? = null
    var content: String? = null
}

/*
 * One method to implement: the URL goes in whole and the text comes back whole.
 */
package jp.co.evvetro.ppsdk.core.network.request

/**
 * Fetches the text at a URL; null when nothing could be read.
 */
interface TextFetcher {
    fun fetchText(url: String): String?
}

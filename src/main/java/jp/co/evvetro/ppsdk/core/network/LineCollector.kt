/*
 * Joins read lines into one string, so lines "a" and "b" become "ab".
 */
package jp.co.evvetro.ppsdk.core.network

/**
 * Appends each line read to the builder, with no separator.
 */
internal class LineCollector(private val sb: StringBuilder) : (String) -> Unit {
    override fun invoke(line: String) {
        sb.append(line)
    }
}

/*
 * Starts with isTruncated false, an empty prefix and no files. files is a fixed list that is only
 * appended to.
 */
package jp.co.evvetro.ppsdk.core.interfaces

/**
 * A parsed list index of the data server: the common prefix of its files and whether more pages
 * follow.
 */
class PP3CS3ObjIndex {
    var isTruncated: Boolean = false
    var prefix: String = ""
    val files: ArrayList<PP3CS3IndexDataEntity> = ArrayList()
}

/*
 * Mutable record of an S3 object key and its last-modified string, both empty by default.
 */
package jp.co.evvetro.ppsdk.core.interfaces

class PP3CS3IndexDataEntity {
    var s3Key: String = ""
    var fileLastModified:String = ""

    fun setRelativePath(rpath: String) {
        this.s3Key = rpath
    }

    fun setlastModified(lastModified: String) {
        this.fileLastModified = lastModified
    }

}

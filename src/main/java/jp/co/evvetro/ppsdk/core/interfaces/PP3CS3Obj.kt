package jp.co.evvetro.ppsdk.core.interfaces

/**
 * One object to fetch from the data server: its path and the last-modified time the list gave.
 */
class PP3CS3Obj(val url: String, val s3FileLastModified: String)

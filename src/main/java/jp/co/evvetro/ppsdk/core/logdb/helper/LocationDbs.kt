/*
 * Opens existing location DB files at fixed paths under the app's files folder instead of its
 * databases folder, one helper subclass per file, all at version 1; the helpers never create or
 * alter tables.
 */
package jp.co.evvetro.ppsdk.core.logdb.helper

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The location DB files that LocationDbOpener opens: this SDK's (V3) and the older ones (V2 and
 * the logger plug-in's), whose schemas are theirs.
 */
open class LocationDbFile(context: Context, path: String) : SQLiteOpenHelper(context, "${context.filesDir}/$path", null, 1) {
    /**
     * Left empty, so a file that doesn't exist yet is created with no tables.
     */
    override fun onCreate(db: SQLiteDatabase) {}
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}

class LocationDbV3(context: Context) : LocationDbFile(context, "ppsdk3/db/location.ppdb")

class LocationDbV2(context: Context) : LocationDbFile(context, "ppsdk2/db/location.ppdb")

class PluginLocationDb(context: Context) : LocationDbFile(context, "db/profilepassportlogger/pplogger_location.ppdb")

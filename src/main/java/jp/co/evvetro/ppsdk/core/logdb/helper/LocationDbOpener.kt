package jp.co.evvetro.ppsdk.core.logdb.helper

import android.content.Context
import java.io.File

/**
 * Factory class for LocationDB implementations.
 */
class LocationDbOpener {

    /**
     * Retrieves the V3 LocationDB instance.
     *
     * @param context The application context.
     * @return LocationDbV3 instance or null if the database directory cannot be created.
     */
    @Synchronized
    fun openLocationDbV3(context: Context): LocationDbV3? {
        // The parent of ".../ppsdk3/db/location.ppdb" is the ".../ppsdk3/db" directory. This path
        // always has a parent, so the !! cannot throw.
        val dbDirPath = File("${context.filesDir}/ppsdk3/db/location.ppdb").parentFile!!
        
        // mkdirs is tried only when the directory is missing. If it fails, null is returned
        // instead of a database whose file could not be created.
        if (!dbDirPath.exists() && !dbDirPath.mkdirs()) {
            return null
        }
        return LocationDbV3(context)
    }

    /**
     * Retrieves the V2 LocationDB instance if it exists in the legacy path.
     *
     * @param context The application context.
     * @return LocationDbV2 instance or null if the file does not exist.
     */
    @Synchronized
    fun openLocationDbV2(context: Context): LocationDbV2? {
        val file = File("${context.filesDir}/ppsdk2/db/location.ppdb")
        // A directory at this path also counts as absent. V2 opens only over an existing file, so
        // this method never creates a legacy database.
        if (!file.exists() || !file.isFile) {
            return null
        }
        return LocationDbV2(context)
    }

    /**
     * Retrieves the LocationDB instance stored under the logger's database path.
     *
     * @param context The application context.
     * @return PluginLocationDb instance or null if the file does not exist.
     */
    @Synchronized
    fun openPluginLocationDb(context: Context): PluginLocationDb? {
        val file = File("${context.filesDir}/db/profilepassportlogger/pplogger_location.ppdb")
        if (!file.exists() || !file.isFile) {
            return null
        }
        return PluginLocationDb(context)
    }
}

/*
 * Base class for geo database tasks. Subclasses put their query in execute and call withDb, which
 * runs every task under DB_LOCK one at a time and closes the helper afterwards.
 */
package jp.co.evvetro.ppsdk.geo.store.db

import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.geo.l3.db.helper.GeoDatabaseHelper

/**
 * ジオDBタスクの基底。run() は execute() を実行し、例外時は null を返す。
 */
internal abstract class DbTask {

    abstract fun execute(): Any?

    fun run(): Any? {
        return try {
            execute()
        } catch (e: Exception) {
            // A null result can mean either an exception or a null from execute, and callers
            // cannot tell the two apart.
            null
        }
    }

    /** DB_LOCK の下でDBを開き、終了後にヘルパーを閉じる */
    protected fun <T> withDb(accessor: GeoDatabaseAccessor, block: (SQLiteDatabase) -> T): T? {
        synchronized(GeoDatabaseAccessor.DB_LOCK) {
            val helper = GeoDatabaseHelper.getInstance(accessor.context) ?: return null
            try {
                return block(helper.writableDatabase)
            } finally {
                helper.close()
            }
        }
    }
}

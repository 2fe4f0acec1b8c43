/*
 * Base class for table DAOs. It binds one SQLiteDatabase and one table name, stamps the created
 * column with DaoCommon.now() on every insert and update, and builds the SELECT * text that
 * subclasses extend with their own clauses.
 */
package jp.co.evvetro.ppsdk.geo.cache.db.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * BaseDao
 */
abstract class BaseDao internal constructor(private val db: SQLiteDatabase, private val tableName: String) {
    /**
     * updateRecord
     * @return  update result count
     */
    fun updateRecord(values: ContentValues, whereClauses: String, whereArgs: Array<String>): Int {
        // Update also overwrites created, so the column holds the time of the latest write rather
        // than the first insert.
        values.put("created", DaoCommon.now())
        return db.update(tableName, values, whereClauses, whereArgs)
    }

    /**
     * insertRecord
     * @return insert data id
     */
    fun insertRecord(values: ContentValues): Long {
        values.put("created", DaoCommon.now())
        return db.insert(tableName, null, values)
    }

    internal fun queryRaw(query: String): Cursor {
        return db.rawQuery(query, null)
    }

    fun getSelectQuery(): String {
        return "SELECT * FROM " + tableName
    }
}

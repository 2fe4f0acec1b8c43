/*
 * Deletes the geo_state rows whose geo_id is in the given list, holding
 * GeoDatabaseAccessor.DB_LOCK and closing both the compiled statement and the helper in finally
 * blocks. It returns false only when no helper is available; otherwise it returns true once
 * execute completes.
 */
package jp.co.evvetro.ppsdk.geo.store.db

import android.database.sqlite.SQLiteStatement
import jp.co.evvetro.ppsdk.geo.l3.db.helper.GeoDatabaseHelper

/**
 *　 geo_stateデータ削除タスク
 */
internal class GeoStateDeleteTask(
    private val accessor: GeoDatabaseAccessor,
    private val geoIds: ArrayList<Int>
) : DbTask() {

    public override fun execute(): Any? {
        synchronized(GeoDatabaseAccessor.DB_LOCK) {
            val helper = GeoDatabaseHelper.getInstance(accessor.context) ?: return false
            try {
                val db = helper.writableDatabase

                val query = StringBuilder("DELETE FROM ")
                    .append("geo_state")
                val whereArgs = StringBuilder()

                // For ids [4, 9], the statement text becomes "DELETE FROM geo_state WHERE geo_id
                // IN(4, 9);".
                query.append(" WHERE geo_id IN(")
                for (geoId in geoIds) {
                    if (whereArgs.isNotEmpty()) {
                        whereArgs.append(", ")
                    }
                    whereArgs.append(geoId)
                }
                query.append(whereArgs).append(");")

                var statement: SQLiteStatement? = null
                try {
                    statement = db.compileStatement(query.toString())
                    statement?.execute()
                } finally {
                    //クローズ
                    statement?.close()
                }

                return true

            } finally {
                helper.close()
            }
        }
    }
}

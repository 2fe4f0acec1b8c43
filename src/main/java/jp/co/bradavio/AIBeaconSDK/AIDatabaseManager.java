/*
 * Stores beacon contact records and location records in a local SQLite database through one
 * process-wide helper, and gives out their row ids from a per-table counter table. Each insert
 * takes the next id from the sequence table, and that counter goes back to 1 past the per-table
 * maximum, so INSERT OR REPLACE reuses ids. Reads walk a table in _id order in 20,000-row chunks
 * inside one transaction and return a trimmed array. Deletes remove either a range of the oldest
 * rows or every row. A background HandlerThread opens the database when the helper is built, and
 * perform queues work onto that same thread.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.util.Arrays;

/**
 * Only one instance is built, in the static field below; the constructor is private and callers
 * reach it through sharedInstance.
 */
class AIDatabaseManager extends SQLiteOpenHelper {
    // CONSTANTS

    private static final String SQL_CREATE_CONTACT_INFO = "CREATE TABLE IF NOT EXISTS contact_info (_id INTEGER PRIMARY KEY,unit_id TEXT,range INTEGER,rssi INTEGER,time INTEGER)";
    private static final String SQL_CREATE_LOCATION_INFO = "CREATE TABLE IF NOT EXISTS location_info (_id INTEGER PRIMARY KEY,lat REAL,lon REAL,time INTEGER)";
    /**
     * These two drops are used only by onUpgrade, which also drops the sequence table before
     * rebuilding all three.
     */
    private static final String SQL_DELETE_CONTACT_INFO = "DROP TABLE IF EXISTS contact_info";
    private static final String SQL_DELETE_LOCATION_INFO = "DROP TABLE IF EXISTS location_info";
    public static final String DATABASE_NAME = "AIDatabase.db";
    /**
     * Any change to this number makes SQLiteOpenHelper call onUpgrade or onDowngrade, and both
     * drop every table, so stored rows and counters are lost.
     */
    public static final int DATABASE_VERSION = 1;
    // 許容するレコードの最大数(1つのテーブルで最大100万件)
    static final int maxNumberOfRecordsPerTable = 1000000;

    // 既知の問題
    // ・件数が多すぎると、問い合わせ結果を返す CursorWindow でオーバーフローする(エラーが出る)
    //   全データを取得しようとはせず、分割して取得するようにした

    // 1回の問い合わせで処理するレコード数
    static final int maxNumberOfRecordsProcessedAtOnce = 100000;
    // メモリ容量を考慮して問い合わせを分割する場合の1回あたりのレコード数
    static final int maxRecordNumberOfSplittingQuery = 20000;

    // MEMBER VARIABLES

    private static AIDatabaseManager instance = getInstance();
    /**
     * Null when AIBeaconApplication.applicationContext was null at class load; onCreate then
     * returns before creating any table.
     */
    private Context context = null;
    private String dbName = null;
    /**
     * The constructor's open step and every block given to perform run on this one thread, one at
     * a time, in the order they were posted.
     */
    HandlerThread handlerThread;
    Handler handler;

    enum SentResultCode {
        Error(-1),              // エラーが発生した
        ContinueSending(0),     // 送信継続
        EndOfData(1);           // 送信するデータがない

        final int value;

        SentResultCode(int value) {
            this.value = value;
        }
    }

    /**
     * Marker type for work queued by perform; it adds nothing to Runnable.
     */
    interface PerformBlock extends Runnable {

    }

    // PRIVATE CONSTRUCTORS

    private AIDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        DebugLog("instance created");
        
        this.context = context;
        this.dbName = name;

        DebugLog("context = " + this.context);
        DebugLog("dbName = " + this.dbName);

        // データベースを開いてみる
        final String threadName = "jp.co.bradavio.AIBeaconSDK.AIDatabaseManagerThread";
        DebugLog("threadName = " + threadName);
        handlerThread = new HandlerThread(threadName, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        final AIDatabaseManager self = this;
        // getReadableDatabase creates or upgrades the file on its first call, so this posted step
        // runs onCreate or onUpgrade on the background thread unless another caller opens the
        // database first.
        handler.post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = self.getReadableDatabase();
                logDebug("db = " + db);
                logDebug("sqlite version: " + getSqliteVersion(db));
            }
        });
    }
    
    // PRIVATE STATIC METHODS
    
    private static void DebugLog(String message) {
        // The flag is looked up on every call, under the key DEBUG_ followed by this class's
        // simple name.
        boolean debug = AIUtils.getBuildConfigBoolean("DEBUG_" + AIDatabaseManager.class.getSimpleName());
        if(debug) {
            AILog.d(message, 1);
        }
    }

    static void logDebug(String message) {
        // 同じクラスパッケージ内から呼ばれるためのラッパー
        // (private static void DebugLog() と同じ)
        DebugLog(message);
    }

    /**
     * Deletes limitTo rows in _id order after skipping limitFrom of them, using SQLite's LIMIT
     * offset, count form; for example (0, 500) removes the 500 lowest ids. A limitTo of zero or
     * less deletes every row. An SQLException is only logged, and the transaction then rolls back
     * because it was never marked successful.
     */
    public static void deleteContactInfo(long limitFrom, long limitTo) {
        DebugLog("invoke");
        AIDatabaseManager manager = AIDatabaseManager.sharedInstance();
        SQLiteDatabase db = manager.getWritableDatabase();

        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM ");
        sql.append("contact_info");

        // limit = 0 なら条件は付けない
        if (limitTo > 0) {
            sql.append(" WHERE _id IN ");
            sql.append("(");
            sql.append("SELECT _id FROM contact_info ORDER BY _id ASC");
            sql.append(" LIMIT ");
            sql.append(limitFrom);
            sql.append(", ");
            sql.append(limitTo);
            sql.append(")");
        }

        String sqlDeleteContactInfo = sql.toString();
        DebugLog("sql = " + sqlDeleteContactInfo);

        // contact_info
        try {
            db.beginTransaction();
            db.execSQL(sqlDeleteContactInfo);
            db.setTransactionSuccessful();
        }
        catch(SQLException sqlException) {
            DebugLog("SQLException: message = " + sqlException.getMessage());
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Same as deleteContactInfo, applied to location_info.
     */
    public static void deleteLocationInfo(long limitFrom, long limitTo) {
        DebugLog("invoke");
        AIDatabaseManager manager = AIDatabaseManager.sharedInstance();
        SQLiteDatabase db = manager.getWritableDatabase();

        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM ");
        sql.append("location_info");

        // limit = 0 なら条件は付けない
        if(limitTo > 0) {
            sql.append(" WHERE _id IN ");
            sql.append("(");
            sql.append("SELECT _id FROM location_info ORDER BY _id ASC");
            sql.append(" LIMIT ");
            sql.append(limitFrom);
            sql.append(", ");
            sql.append(limitTo);
            sql.append(")");
        }

        String sqlDeleteLocationInfo = sql.toString();
        DebugLog("sql = " + sqlDeleteLocationInfo);

        // location_info
        try {
            db.beginTransaction();
            db.execSQL(sqlDeleteLocationInfo);
            db.setTransactionSuccessful();
        }
        catch(SQLException sqlException) {
            DebugLog("SQLException: message = " + sqlException.getMessage());
        }
        finally {
            db.endTransaction();
        }
    }

    public static AIContactInfo[] getContactInfo() {
        // Zero for both bounds means the whole table, read in chunks from the first row.
        return getContactInfo(0, 0);
    }

    // 件数が多すぎると、問い合わせ結果を返す CursorWindow でオーバーフローする(エラーが出る)
    // 全データを取得しようとはせず、分割して取得するようにした
    public static AIContactInfo[] getContactInfo(long limitFrom, long limitTo) {
        DebugLog("invoke");
        DebugLog("offset = " + limitFrom + ", limit = " + limitTo);

        AIContactInfo[] rows = null;
        long offset = limitFrom;
        int total = 0;
        AIDatabaseManager manager = AIDatabaseManager.sharedInstance();
        SQLiteDatabase db = manager.getReadableDatabase();
        // limit 0 means no limit: every row after the offset, read in the same chunks.
        if (limitTo <= 0) {
            // For example, 50,000 rows with limitFrom 10,000 gives limitTo 40,000; an offset past
            // the end clamps to 0, which makes repeat 0 and returns an empty array.
            limitTo = Math.max(0, DatabaseUtils.queryNumEntries(db, "contact_info") - limitFrom);
        }

        // CursorWindow の容量オーバー対策
        DebugLog("query by splitting (workaround for 'CursorWindow: Window is full')");
        // Worked example: limitTo 45,000 gives fullLoop 2, modulo 5,000 and repeat 3, so the
        // chunks read 20,000, 20,000 and 5,000 rows, starting at limitFrom, limitFrom + 20,000 and
        // limitFrom + 40,000.
        long fullLoop = limitTo / maxRecordNumberOfSplittingQuery;
        long modulo = limitTo % maxRecordNumberOfSplittingQuery;
        long repeat = fullLoop + (modulo != 0 ? 1 : 0);
        DebugLog("repeat = " + repeat);

        // Sized for the requested count; when the table holds fewer rows the tail stays null, and
        // copyOfRange at the end trims the array to total.
        rows = new AIContactInfo[(int)limitTo];
        int index = 0;

        // リクエストされた件数を処理できるようにする
        db.beginTransaction();

        // Every chunk query runs inside the transaction opened just above, so writes from other
        // threads through this helper wait until endTransaction, and the offsets stay stable
        // between chunks.
        String sqlSelectContactInfo = "SELECT * FROM contact_info ";
        // Ordering by _id makes each LIMIT offset cover the range right after the previous chunk,
        // with no overlap.
        sqlSelectContactInfo += " ORDER BY _id ASC";
        try {
            for (long i = 1; i <= repeat; i++) {
                // 分割して配列に格納する

                // 今回の問い合わせで取得する件数(最後だけ端数)
                long count = (modulo != 0 && repeat == i) ? modulo : maxRecordNumberOfSplittingQuery;

                // limit = 0 なら条件は付けない
                String limit = limitTo > 0 ?
                        " LIMIT " + offset + ", " + count :
                        "";

                String subSql = sqlSelectContactInfo + limit + ";";
                Cursor subCursor = db.rawQuery(subSql, null);
                try {
                    // total counts the rows actually returned; it can fall short of limitTo and
                    // sets the length of the returned array.
                    total += subCursor.getCount();

                    // 戻り値セット
                    while (subCursor.moveToNext()) {
                        AIContactInfo contactInfo = new AIContactInfo();
                        contactInfo.unitId = subCursor.getString(
                                subCursor.getColumnIndexOrThrow("unit_id")
                        );
                        contactInfo.proximity = subCursor.getInt(
                                subCursor.getColumnIndexOrThrow("range")
                        );
                        contactInfo.rssi = subCursor.getInt(
                                subCursor.getColumnIndexOrThrow("rssi")
                        );
                        contactInfo.time = subCursor.getLong(
                                subCursor.getColumnIndexOrThrow("time")
                        );
                        rows[index] = contactInfo;
                        index++;
                    }
                } finally {
                    // カーソルを閉じる
                    subCursor.close();
                }

                // Advances by the requested count rather than by the rows read, so the next chunk
                // starts right after this chunk's range.
                offset += count;
            }
        } finally {
            // 終了を通知
            db.endTransaction();
        }

        DebugLog("query end");

        DebugLog("total = " + total);
        return Arrays.copyOfRange(rows, 0, total);
    }

    /**
     * Runs once, from the static field initializer, so the context is whatever
     * AIBeaconApplication.applicationContext holds when this class is first used.
     */
    private static AIDatabaseManager getInstance() {
        Context context = AIBeaconApplication.applicationContext;
        return new AIDatabaseManager(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Same chunked read as getContactInfo(long, long), mapping lat, lon and time into
     * AILocationInfo; a limitTo of zero or less means every row after limitFrom.
     */
    public static AILocationInfo[] getLocationInfo(long limitFrom, long limitTo) {
        DebugLog("invoke");
        DebugLog("offset = " + limitFrom + ", limit = " + limitTo);

        AILocationInfo[] rows = null;
        int total = 0;
        long offset = limitFrom;

        AIDatabaseManager manager = AIDatabaseManager.sharedInstance();
        SQLiteDatabase db = manager.getReadableDatabase();
        // limit 0 means no limit: every row after the offset, read in the same chunks.
        if (limitTo <= 0) {
            limitTo = Math.max(0, DatabaseUtils.queryNumEntries(db, "location_info") - limitFrom);
        }

        // CursorWindow の容量オーバー対策
        DebugLog("query by splitting (workaround for 'CursorWindow: Window is full')");
        long fullLoop = limitTo / maxRecordNumberOfSplittingQuery;
        long modulo = limitTo % maxRecordNumberOfSplittingQuery;
        long repeat = fullLoop + (modulo != 0 ? 1 : 0);
        DebugLog("repeat = " + repeat);

        rows = new AILocationInfo[(int)limitTo];
        int index = 0;

        // リクエストされた件数を処理できるようにする
        db.beginTransaction();

        String sqlSelectLocationInfo = "SELECT * FROM location_info ";
        sqlSelectLocationInfo += " ORDER BY _id ASC";
        try {
            for (long i = 1; i <= repeat; i++) {
                // 分割して配列に格納する

                // 今回の問い合わせで取得する件数(最後だけ端数)
                long count = (modulo != 0 && repeat == i) ? modulo : maxRecordNumberOfSplittingQuery;

                // limit = 0 なら条件は付けない
                String limit = limitTo > 0 ?
                        " LIMIT " + offset + ", " + count :
                        "";
                String subSql = sqlSelectLocationInfo + limit + ";";
                Cursor subCursor = db.rawQuery(subSql, null);
                try {
                    total += subCursor.getCount();

                    // 戻り値セット
                    while (subCursor.moveToNext()) {
                        AILocationInfo locationInfo = new AILocationInfo(
                                subCursor.getDouble(subCursor.getColumnIndexOrThrow("lat")),
                                subCursor.getDouble(subCursor.getColumnIndexOrThrow("lon")),
                                subCursor.getLong(subCursor.getColumnIndexOrThrow("time"))
                        );
                        rows[index] = locationInfo;
                        index++;
                    }
                } finally {
                    // カーソルを閉じる
                    subCursor.close();
                }

                offset += count;
            }
        } finally {
            // 終了を通知
            db.endTransaction();
        }

        DebugLog("query end");
        DebugLog("total = " + total);
        return Arrays.copyOfRange(rows, 0, total);
    }
    
    /**
     * Returns the counter's current value for tableName and advances it, so the stored value is
     * the next id to give out; for example, stored 5 returns 5 and leaves 6. With no row for
     * tableName it returns 0 and changes nothing. incrementSequence opens its own transaction
     * inside this one, and on Android a nested transaction commits only when the outer one does.
     */
    private long getSequence(String tableName) {
        DebugLog("invoke");
        DebugLog("tableName = " + tableName);
        SQLiteDatabase db = getReadableDatabase();

        long seq = 0;

        // The read and the increment share one transaction, so two threads never take the same id.
        db.beginTransaction();
        try {
            // 問い合わせ(レコード取得)
            // selectionArgs を設定すると、SQL文の ? (クエスチョンマーク) が指定した値で置き換えられる
            String query = "SELECT seq FROM sequence WHERE name=?;";
            String[] selectionArgs = {tableName};
            Cursor cursor = db.rawQuery(query, selectionArgs);
            if(cursor.moveToNext()) {
                seq = cursor.getLong(
                    cursor.getColumnIndexOrThrow("seq")
                );
                incrementSequence(tableName, seq);
            }
            // カーソルを閉じる
            cursor.close();
            db.setTransactionSuccessful();
        }
        catch(SQLException sqlException) {
            DebugLog("SQLException: message = " + sqlException.getMessage());
        }
        finally {
            db.endTransaction();
        }

        DebugLog("seq = " + seq);
        return seq;
    }

    /**
     * Joins every row of the version query into one string; the result is empty if no row comes
     * back.
     */
    public static String getSqliteVersion(SQLiteDatabase db) {
        // 問い合わせ(レコード取得)
        String query = "SELECT sqlite_version() AS sqlite_version;";
        Cursor cursor = db.rawQuery(query, null);

        StringBuilder stringBuilder = new StringBuilder();

        // 取得レコードのメモリ上への構築
        while(cursor.moveToNext()) {
                String version = cursor.getString(0);
                stringBuilder.append(version);
        }

        // カーソルを閉じる
        cursor.close();

        return stringBuilder.toString();
    }
    
    /**
     * Once the next value would exceed maxNumberOfRecordsPerTable, the counter goes back to 1. Ids
     * then wrap, and INSERT OR REPLACE overwrites the oldest rows, keeping each table at or below
     * 1,000,000 rows. For example, current 1000000 gives next 1000001, which is over the limit, so
     * the next call returns 1.
     */
    private void incrementSequence(String tableName, long currentValue) {
        DebugLog("invoke");
        SQLiteDatabase db = getWritableDatabase();
        long newValue = currentValue + 1;
        if(newValue > maxNumberOfRecordsPerTable) {
            DebugLog("reset due to over limit");
            resetSequence(tableName);
        }
        else {
            try {
                // トランザクションによる処理
                db.beginTransaction();
                // シーケンス番号を更新する
                String sqlUpdateSeq = "UPDATE sequence SET seq=? WHERE name=?;";
                db.execSQL(
                    sqlUpdateSeq,
                    new Object[] {
                        newValue,
                        tableName
                    }
                );
                // コミットする
                db.setTransactionSuccessful();
            }
            catch(SQLException sqlException) {
                DebugLog("SQLException: message = " + sqlException.getMessage());
            }
            finally {
                // 終了を通知する
                db.endTransaction();
            }
        }
    }
    
    /**
     * Inserts one row under the next sequence id and returns that id, or -1 for null input. An
     * SQLException is only logged, and -1 is returned.
     */
    public static long insertContactInfo(AIContactInfo contactInfo) {
        DebugLog("invoke");
        if(contactInfo == null) {
            // エラー
            return -1;
        }
        
        AIDatabaseManager manager = AIDatabaseManager.sharedInstance();
        SQLiteDatabase db = manager.getWritableDatabase();
    
        // getSequence takes the id and commits the counter in its own transaction before the
        // insert starts, so a failed insert still uses up that id.
        long sequence = manager.getSequence("contact_info");

        String unitId = contactInfo.unitId();
        Integer range = contactInfo.proximity();
        Integer rssi = contactInfo.rssi();
        Long time = contactInfo.time;
    
        try {
            // INSERT OR REPLACE lets a reused id overwrite the row that already holds it instead
            // of failing on the primary key.
            db.beginTransaction();
            // set
            String sqlContactInfoInsert = "INSERT OR REPLACE INTO contact_info (_id, unit_id, range, rssi, time) VALUES (?, ?, ?, ?, ?);";
            // execute sql command
            db.execSQL(
                sqlContactInfoInsert,
                new Object[] {
                    sequence,
                    unitId,
                    range,
                    rssi,
                    time
                }
            );
            // コミットする
            db.setTransactionSuccessful();
        }
        catch(SQLException sqlException) {
            DebugLog("SQLException: message = " + sqlException.getMessage());
            sequence = -1;
        }
        finally {
            // 終了を通知する
            db.endTransaction();
        }

        // 追加したレコードのIDを返す(引数が null または失敗なら -1)
        return sequence;
    }

    /**
     * Inserts all rows in one transaction, so an SQLException rolls back every row together with
     * the counter updates made inside it. Returns the last id assigned, or -1 when nothing was
     * stored.
     */
    public static long insertLocationInfo(AILocationInfo[] locations) {
        DebugLog("invoke");
        if(locations == null) {
            // エラー
            return -1;
        }

        if(locations.length == 0) {
            return -1;
        }

        long id = 0;
        AIDatabaseManager manager = AIDatabaseManager.sharedInstance();
        SQLiteDatabase db = manager.getWritableDatabase();

        try {
            db.beginTransaction();

            for (AILocationInfo item : locations) {
                // Each row takes its own id, so the ids in one call run consecutively unless the
                // counter passes the maximum mid-batch; for example, stored 1,000,000 hands out
                // 1,000,000 and then 1.
                long sequence = manager.getSequence("location_info");
                Double lat = item.lat;
                Double lon = item.lon;
                Long time = item.time;

                // set
                String sql = "INSERT OR REPLACE INTO location_info (_id, lat, lon, time) VALUES (?, ?, ?, ?);";

                // execute sql command
                db.execSQL(
                        sql,
                        new Object[]{
                                sequence,
                                lat,
                                lon,
                                time
                        }
                );
                // Only the last id survives the loop, so callers get the final id, not the first.
                id = sequence;
            }

            // コミットする
            db.setTransactionSuccessful();
        }
        catch(SQLException sqlException) {
            DebugLog("SQLException: message = " + sqlException.getMessage());
            id = -1;
        }
        finally {
            // 終了を通知する
            db.endTransaction();
        }

        // 最後に追加したレコードのIDを返す(引数が null または空、または失敗なら -1)
        return id;
    }
    
    /**
     * Returns as soon as the block is queued; the block runs later on the database thread, after
     * anything posted before it, so its effects are not visible when this returns.
     */
    public static void perform(PerformBlock performBlock) {
        // スレッドをまたがってデータベース処理をする
        AIDatabaseManager manager = AIDatabaseManager.sharedInstance();
        manager.handler.post(performBlock);
    }

    /**
     * Writes 1, not 0, because the stored value is the next id to give out, and ids start at 1, as
     * the column default does.
     */
    private void resetSequence(String tableName) {
        DebugLog("invoke");
        SQLiteDatabase db = getWritableDatabase();
    
        try {
            db.beginTransaction();
            // reset sequence number
            String sqlUpdateSeq = "UPDATE sequence SET seq=1 WHERE name=?;";
            db.execSQL(
                sqlUpdateSeq,
                new Object[] {
                    tableName
                }
            );
            // commit
            db.setTransactionSuccessful();
        }
        catch(SQLException sqlException) {
            DebugLog("SQLException: message = " + sqlException.getMessage());
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * The instance is built eagerly by the static initializer; this method never creates one.
     */
    static AIDatabaseManager sharedInstance() {
        return AIDatabaseManager.instance;
    }

    // INTERFACE METHODS

    @Override
    public void onCreate(SQLiteDatabase db) {
        // TABLEを作成する
        DebugLog("invoke");
        if(context == null) {
            DebugLog("context is null");
            return;
        }

        // The path is built only for the debug log.
        String filePath = context.getDatabasePath(dbName)+"";
        DebugLog("filePath = " + filePath);

        try {
            DebugLog("create table 'contact_info'");
            db.execSQL(SQL_CREATE_CONTACT_INFO);
            DebugLog("create table 'location_info'");
            db.execSQL(SQL_CREATE_LOCATION_INFO);
            DebugLog("create sequence");
            // Each name row starts at seq 1, so the first id given out for either table is 1.
            db.execSQL("CREATE TABLE IF NOT EXISTS sequence (name TEXT PRIMARY KEY, seq INTEGER DEFAULT 1);");
            // プライマリがフィールド名(ここでは"name")だけなので、
            //"INSERT OR REPLACE INTO" にしてしまうと "seq" もリセットされてしまう、
            // なので "OR IGNORE" を使っている
            db.execSQL(
                    "INSERT OR IGNORE INTO sequence (name) VALUES (?), (?);",
                    new Object[] {"contact_info", "location_info"}
            );
        }
        catch(SQLException sqlException) {
            // A failure is only logged, so the open can finish with some tables missing.
            DebugLog("SQLException: message = " + sqlException.getMessage());
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // onUpgrade(db, oldVersion, newVersion) と同じ処理
        DebugLog("invoke");
        // Delegating makes a version decrease rebuild the tables the same way an upgrade does,
        // instead of SQLiteOpenHelper's default of throwing.
        this.onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // テーブルを作成し直す
        DebugLog("invoke");
        try {
            DebugLog("delete table 'contact_info'");
            db.execSQL(SQL_DELETE_CONTACT_INFO);
            DebugLog("delete table 'location_info'");
            db.execSQL(SQL_DELETE_LOCATION_INFO);
            DebugLog("delete sequence");
            // Without IF EXISTS this throws when the table is absent; the catch below logs it, and
            // onCreate still runs after the two data tables have already been dropped.
            db.execSQL("DROP TABLE sequence;");
        }
        catch(SQLException sqlException) {
            DebugLog("SQLException: message = " + sqlException.getMessage());
        }
        // Rebuilds all three tables empty, so every stored row and both counters are lost on any
        // version change.
        this.onCreate(db);
    }
}

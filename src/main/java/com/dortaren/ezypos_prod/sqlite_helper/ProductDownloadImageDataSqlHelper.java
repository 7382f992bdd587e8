/*
 * Opens and manages a local SQLite database with one table of per-item image records. Each record
 * holds an integer item id as key, an item code, an image path, a downloaded flag, and created and
 * modified timestamps stored as text. Callers get a connection through the synchronized accessors,
 * which switch it to write-ahead logging, and close it themselves afterwards. deleteAllTable
 * empties the table but keeps its schema.
 */
package com.dortaren.ezypos_prod.sqlite_helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ProductDownloadImageDataSqlHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "downloaded_product_image_ind_data";
    public static final int DATABASE_VERSION = 1;
    private final static String TAG = "ProductDownloadImageDat";

    public ProductDownloadImageDataSqlHelper(Context context) {super(context, DATABASE_NAME, null, DATABASE_VERSION);}

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs when the database file is first created; IF NOT EXISTS lets onUpgrade run the same
        // statement without failing on a table that is already there.
        String QUERY_PRODUCT_DOWNLOADER_IMAGE = "CREATE TABLE IF NOT EXISTS product_image_downloader_ezypos(item_id INTEGER PRIMARY KEY," +
                "item_code TEXT," +
                "image_path__ TEXT," +
                "is_downloaded__ INTEGER," +
                "created_dt__ TEXT," +
                "modified_dt__ TEXT);";
        sqLiteDatabase.execSQL(QUERY_PRODUCT_DOWNLOADER_IMAGE);
    }

    /**
     * Re-runs the create statement, so an existing table and its rows are kept as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {onCreate(sqLiteDatabase);}

    /**
     * Synchronized so two threads do not open and reconfigure the connection at once; write-ahead
     * logging lets reads go on while a write is in progress.
     */
    public synchronized SQLiteDatabase getWritableDatabase_(final String TAG){
        final SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.enableWriteAheadLogging();
        return getWritableDatabase();
    }

    public synchronized SQLiteDatabase getReadableDatabase_(final String TAG){
        final SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        sqLiteDatabase.enableWriteAheadLogging();
        return sqLiteDatabase;
    }

    public void closeDatabase(ProductDownloadImageDataSqlHelper database, String caller) {
        Log.i(TAG,"closeDatabase: "+caller);
        database.close();
    }

    public void closeDatabaseInstance(ProductDownloadImageDataSqlHelper database,SQLiteDatabase dbInstance, String caller) {
        dbInstance.close();
    }

    /**
     * Removes every row but keeps the table, then closes the connection taken from the given
     * helper.
     */
    public void deleteAllTable(ProductDownloadImageDataSqlHelper database){
        SQLiteDatabase conn = database.getWritableDatabase();
        String QUERY_DELETE = "DELETE FROM product_image_downloader_ezypos;";
        conn.execSQL(QUERY_DELETE);
        conn.close();
    };
}

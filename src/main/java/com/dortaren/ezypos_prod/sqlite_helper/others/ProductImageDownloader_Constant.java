/*
 * Defines the SQLite table that records a product image path per item code together with a
 * downloaded flag, plus static helpers to read, count, update and clear its rows. Each helper gets
 * a database from the passed ProductDownloadImageDataSqlHelper and runs its statement. It closes
 * any cursor it opened, then hands the database back through closeDatabaseInstance.
 * getProductImageDownloaderCursor turns the current cursor row into an MdlProductImageDownloader
 * for both the list query and the single-row lookup. updateProductImage first does that lookup by
 * item code and writes only when the lookup finds a row.
 */
package com.dortaren.ezypos_prod.sqlite_helper.others;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortaren.ezypos_prod.models.pos_system.MdlProductImageDownloader;
import com.dortaren.ezypos_prod.sqlite_helper.ProductDownloadImageDataSqlHelper;

import java.util.ArrayList;
import java.util.List;

public class ProductImageDownloader_Constant {

    private static final String TAG = "ProductImageDownloader_";

    /**
     * Every statement below builds its SQL from these names, so renaming a column here changes the
     * CREATE statement and all reads and writes together.
     */
    public static final String TABLE = "product_image_downloader_ezypos";
    public static final String ITEM_ID = "item_id";
    public static final String ITEM_CODE = "item_code";
    public static final String IMAGE_PATH = "image_path__";
    public static final String IS_DOWNLOADED = "is_downloaded__";
    public static final String CREATED_DT = "created_dt__";
    public static final String MODIFIED_DT = "modified_dt__";

    /**
     * IF NOT EXISTS lets this run against a database that already has the table without touching
     * its rows; is_downloaded__ holds 0 or 1 because SQLite has no boolean column type.
     */
    public static final String QUERY = "CREATE TABLE IF NOT EXISTS "+TABLE+""
        + "(" + ITEM_ID + " INTEGER PRIMARY KEY,"
        + "" + ITEM_CODE + " TEXT,"
        + "" + IMAGE_PATH + " TEXT,"
        + "" + IS_DOWNLOADED + " INTEGER,"
        + "" + CREATED_DT + " TEXT,"
        + "" + MODIFIED_DT + " TEXT);";

    /**
     * Reads the row the cursor is already positioned on. getColumnIndexOrThrow throws if a column
     * is missing, so the cursor must come from a query that returns all these columns; item_id is
     * not read.
     */
    public static final MdlProductImageDownloader getProductImageDownloaderCursor(Cursor cursor) {
        MdlProductImageDownloader toReturn = new MdlProductImageDownloader(
                cursor.getString(cursor.getColumnIndexOrThrow(ITEM_CODE)),
                cursor.getString(cursor.getColumnIndexOrThrow(IMAGE_PATH))
        );
        // Only the stored value 1 maps to true; 0 or any other number maps to false.
        int downloaded = cursor.getInt(cursor.getColumnIndexOrThrow(IS_DOWNLOADED));
        toReturn.setDownloaded(downloaded == 1);
        toReturn.setCreatedDT(cursor.getString(cursor.getColumnIndexOrThrow(CREATED_DT)));
        toReturn.setModifiedDT(cursor.getString(cursor.getColumnIndexOrThrow(MODIFIED_DT)));
        return toReturn;
    }

    /**
     * Returns every row whose flag matches, e.g. false becomes WHERE is_downloaded__ = 0; the list
     * is empty, not null, when nothing matches.
     */
    public static final List<MdlProductImageDownloader> getProductImageDownloader(ProductDownloadImageDataSqlHelper dataSQL, boolean isDownloaded) {
        int intIsDownloaded = isDownloaded ? 1 : 0;
        List<MdlProductImageDownloader> toReturn = new ArrayList<>();
        SQLiteDatabase database = dataSQL.getReadableDatabase_(TAG+" getProductImageDownloader");
        // The flag is written into the SQL as a literal, which is limited to 0 or 1 by the
        // conversion above.
        String QUERY = "SELECT * FROM "+TABLE+" WHERE "+IS_DOWNLOADED+" = " + intIsDownloaded + ";";
        Cursor c = database.rawQuery(QUERY, null);
        if(c!= null) {
            // moveToFirst is false for an empty result, which skips the do-while so no read
            // happens on an unpositioned cursor.
            if(c.moveToFirst()) {
                do{
                    toReturn.add(getProductImageDownloaderCursor(c));
                }while (c.moveToNext());
            }
            c.close();
        }
        dataSQL.closeDatabaseInstance(dataSQL, database, "getProductImageDownloader");
        return toReturn;
    }

    public static final int getCountProductImageDownloader(ProductDownloadImageDataSqlHelper dataSQL, boolean isDownloaded) {
        int intIsDownloaded = isDownloaded ? 1 : 0;
        int toReturn = 0;
        SQLiteDatabase database = dataSQL.getReadableDatabase_(TAG+" getCountProductImageDownloader");
        // The ROW_COUNT alias lets the count be fetched by column name below; the method returns 0
        // if no row comes back.
        String QUERY = "SELECT COUNT(*) AS 'ROW_COUNT' FROM "+TABLE+" WHERE "+IS_DOWNLOADED+" = " + intIsDownloaded + ";";
        Cursor c = database.rawQuery(QUERY, null);
        if(c!= null) {
            if(c.moveToFirst()) {
                toReturn = c.getInt(c.getColumnIndexOrThrow("ROW_COUNT"));
            }
            c.close();
        }
        dataSQL.closeDatabaseInstance(dataSQL, database, "getCountProductImageDownloader");
        return toReturn;
    }

    /**
     * Counts rows regardless of flag, so it equals the two flag counts added together only while
     * every flag is 0 or 1.
     */
    public static final int getCountAllProductImageDownloader(ProductDownloadImageDataSqlHelper dataSQL) {
        int toReturn = 0;
        SQLiteDatabase database = dataSQL.getReadableDatabase_(TAG+" getCountAllProductImageDownloader");
        String QUERY = "SELECT COUNT(*) AS 'ROW_COUNT' FROM "+TABLE+";";
        Cursor c = database.rawQuery(QUERY, null);
        if(c!= null) {
            if(c.moveToFirst()) {
                toReturn = c.getInt(c.getColumnIndexOrThrow("ROW_COUNT"));
            }
            c.close();
        }
        dataSQL.closeDatabaseInstance(dataSQL, database, "getCountAllProductImageDownloader");
        return toReturn;
    }

    /**
     * Maps only the first matching row, or returns null when the item code has no row.
     */
    public static final MdlProductImageDownloader getProductImageOnItemCode(ProductDownloadImageDataSqlHelper dataSQL, String itemCode) {
        MdlProductImageDownloader toReturn = null;
        SQLiteDatabase db = dataSQL.getReadableDatabase_(TAG+" getProductImageOnItemCode");
        String QUERY = "SELECT * FROM "+TABLE+" WHERE "+ITEM_CODE+" = ?;";
        // The code is bound as a parameter; String.valueOf turns a null code into the text "null",
        // which is then matched literally.
        Cursor c = db.rawQuery(QUERY, new String[]{String.valueOf(itemCode)});
        if(c!= null) {
            if(c.moveToFirst()) {
                toReturn = getProductImageDownloaderCursor(c);
            }
            c.close();
        }
        dataSQL.closeDatabaseInstance(dataSQL, db, "getProductImageOnItemCode");
        return toReturn;
    }

    /**
     * Writes only when a row exists for the item code and its stored path differs: stored "a.jpg"
     * with new "b.jpg" sets the path to b.jpg and the flag to 1, an equal path changes nothing,
     * and a missing row is not inserted.
     */
    public static void updateProductImage(ProductDownloadImageDataSqlHelper dataSQL, MdlProductImageDownloader mdl) {
        MdlProductImageDownloader check = getProductImageOnItemCode(dataSQL, mdl.getItemCode());
        if(check != null && !check.getImagePath().equals(mdl.getImagePath())) {
            SQLiteDatabase dbx = dataSQL.getWritableDatabase_(TAG + " updateProductImage");
            String QUERY = "UPDATE " + TABLE + " SET " + IMAGE_PATH + " = ?, "+IS_DOWNLOADED+" = 1 WHERE " + ITEM_CODE + " = ?;";
            dbx.execSQL(QUERY, new Object[]{String.valueOf(mdl.getImagePath()), String.valueOf(mdl.getItemCode())});
            dataSQL.closeDatabaseInstance(dataSQL, dbx, "updateProductImage");
        }
    }

    /**
     * Sets the flag on every row in one statement, e.g. false resets all rows to 0 so the list
     * query with false then returns the whole table.
     */
    public static void updateAllProductImage(ProductDownloadImageDataSqlHelper dataSQL, boolean isDownloaded) {
        int intIsDownloaded = isDownloaded ? 1 : 0;
        SQLiteDatabase db = dataSQL.getWritableDatabase_(TAG+" deleteAll");
        db.execSQL("UPDATE "+TABLE+" SET "+IS_DOWNLOADED+" = "+intIsDownloaded+";");
        dataSQL.closeDatabaseInstance(dataSQL, db, "updateAllProductImage");
    }

    /**
     * Removes every row but keeps the table itself.
     */
    public static void deleteAll(ProductDownloadImageDataSqlHelper dataSQL) {
        SQLiteDatabase db = dataSQL.getWritableDatabase_(TAG+" deleteAll");
        db.execSQL("DELETE FROM "+TABLE+";");
        dataSQL.closeDatabaseInstance(dataSQL, db, "updateAllProductImage");
    }
}

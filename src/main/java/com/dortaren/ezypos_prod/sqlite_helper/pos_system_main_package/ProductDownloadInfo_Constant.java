/*
 * Records for each data category when its data was created, modified and last downloaded.
 * insertProductDownloadInfo inserts a row when no row carries the category and otherwise updates
 * the modified and download dates of the existing row. The read methods map rows through
 * getProductDownloadInfo. Every method other than that mapper hands the database back with
 * closeDatabaseInstance when done.
 */
package com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.models.pos_system.MdlProductDownloadInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProductDownloadInfo_Constant {
    private static final String TAG = Product_Constant.class.getSimpleName();

    public static final String TABLE = "product_download_info_super_seven";
    public static final String ITEM_ID = "item_id";
    public static final String DATA_CATEGORY = "data_category_";
    public static final String CREATED_DT = "created_dt_";
    public static final String MODIFIED_DT = "modified_dt_";
    public static final String DOWNLOAD_DT = "download_dt_";

    /**
     * As an INTEGER PRIMARY KEY the id is SQLite's rowid, so inserts that leave it out get the
     * next id.
     */
    public static final String QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE
            + "("
            + ITEM_ID + " INTEGER PRIMARY KEY,"
            + DATA_CATEGORY + " TEXT,"
            + CREATED_DT + " TEXT,"
            + MODIFIED_DT + " TEXT,"
            + DOWNLOAD_DT + " TEXT"
            + ");";

    public static void insertProductDownloadInfo(DownloadedDataSqlHelper helper, MdlProductDownloadInfo mdl) {
        SQLiteDatabase db = helper.getWritableDatabase_("insertProductDownloadInfo");
        // The count, insert and possible update below commit or roll back together.
        db.beginTransactionNonExclusive();
        try {
            ContentValues cv = new ContentValues();
            cv.put(DATA_CATEGORY, mdl.getDataCategory());
            // Created and modified dates go through the shared millisecond format, while the
            // download date is stored exactly as the model holds it.
            cv.put(CREATED_DT, Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(mdl.getCreatedDT()));
            cv.put(MODIFIED_DT, Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(mdl.getModifiedDT()));
            cv.put(DOWNLOAD_DT, mdl.getDownloadDT());

            // If a row for the category already exists, update that row instead
            long insert = -1L;
            // Inserts only when the category has no row yet. insertWithOnConflict with
            // CONFLICT_IGNORE also returns -1 if the insert is refused, and that case falls
            // through to the update.
            if (DatabaseUtils.queryNumEntries(db, TABLE, DATA_CATEGORY + "=?", new String[]{mdl.getDataCategory()}) == 0) {
                insert = db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            }
            // Runs when the category already existed or the insert was ignored. The existing row
            // keeps its created date, and its modified date becomes the current time rather than
            // the model's.
            if(insert == -1L) {
                ContentValues up = new ContentValues();
                // The modified time is written with milliseconds, as a fresh insert writes it and
                // the model reads it.
                up.put(MODIFIED_DT, Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date()));
                up.put(DOWNLOAD_DT, mdl.getDownloadDT());
                db.update(TABLE, up, DATA_CATEGORY + "=?", new String[]{mdl.getDataCategory()});
            }
            // If any step throws, this line is skipped and endTransaction in finally rolls the
            // work back. The database is handed back either way.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            helper.closeDatabaseInstance(helper, db, TABLE);
        }
    }

    /**
     * Reads the category and the created, modified and download dates of the row.
     */
    public static final MdlProductDownloadInfo getProductDownloadInfo(Cursor c) {
        MdlProductDownloadInfo p = new MdlProductDownloadInfo();
        p.setDataCategory(c.getString(c.getColumnIndexOrThrow(DATA_CATEGORY)));
        p.setCreatedDT(c.getString(c.getColumnIndexOrThrow(CREATED_DT)));
        p.setModifiedDT(c.getString(c.getColumnIndexOrThrow(MODIFIED_DT)));
        p.setDownloadDT(c.getString(c.getColumnIndexOrThrow(DOWNLOAD_DT)));
        return p;
    }

    /**
     * Returns the first row with the given category, or null when none exists.
     */
    public static MdlProductDownloadInfo getDownloadInfoByCategory(DownloadedDataSqlHelper dataSqlHelper, String category) {
        MdlProductDownloadInfo p = null;
        String QUERY = "SELECT * FROM " + TABLE
                + " WHERE " + DATA_CATEGORY + " = ?" + ";";
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("Product_Constant getDownloadInfoByCategory");
        Cursor c = db.rawQuery(QUERY, new String[]{String.valueOf(category)});
        if (c != null) {
            if (c.moveToFirst()) {
                p = getProductDownloadInfo(c);
            }
            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
        db.close();
        return p;
    }


    /**
     * Returns every row in SQLite's order, or an empty list for an empty table.
     */
    public static List<MdlProductDownloadInfo> getAllDownloadInfo(DownloadedDataSqlHelper dataSqlHelper) {
        List<MdlProductDownloadInfo> p = new ArrayList<>();
        String QUERY = "SELECT * FROM " + TABLE + ";";
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("Product_Constant getAllDownloadInfo");
        Cursor c = db.rawQuery(QUERY, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    p.add(getProductDownloadInfo(c));
                } while (c.moveToNext());
            }
            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
        return p;
    }

    /**
     * Overwrites both dates for every row of the category with the given text, unlike the insert
     * path, which formats the modified date itself. Because of String.valueOf, a null argument is
     * stored as the text null.
     */
    public static void updateDownloadDT(DownloadedDataSqlHelper dataSqlHelper, String modifiedDT, String downloadDT, String category) {
        String QUERY = "UPDATE " + TABLE
                + " SET " + MODIFIED_DT + " = ?, "
                + DOWNLOAD_DT + " = ?"
                + " WHERE " + ProductDownloadInfo_Constant.DATA_CATEGORY + " = ?" + ";";
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("Product_Constant updateDownloadDT");
        db.execSQL(QUERY, new Object[]{String.valueOf(modifiedDT), String.valueOf(downloadDT), String.valueOf(category)});
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
    }

    /**
     * Removes only the rows of one category, while deleteDownloadDT below clears the whole table.
     */
    public static void deleteDownloadDTByCategory(DownloadedDataSqlHelper dataSqlHelper, String category) {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("Product_Constant deleteDownloadDT");
        db.execSQL("DELETE FROM " + TABLE + " WHERE " + DATA_CATEGORY + " = ?;", new Object[]{String.valueOf(category)});
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
    }

    public static void deleteDownloadDT(DownloadedDataSqlHelper dataSqlHelper) {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("Product_Constant deleteDownloadDT");
        db.execSQL("DELETE FROM " + TABLE + ";");
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
    }
}

/*
 * Keeps closing numbers, each with a creation time stored as text. Both insert methods first look
 * for a row with the same closing number and insert only if none exists, so calling either one
 * twice with, say, 7 still leaves one row for 7. insertCloseReport stamps the current time, and
 * insertCloseReportOnDate stores a time the caller gives. getAllCloseReport maps every row through
 * getCloseReport, and deleteCloseNo removes rows by number.
 */
package com.dortaren.ezypos_prod.sqlite_helper.others;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.models.close_report.MdlCloseReport;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class CloseReport_Constant
{
    private static final String TAG = "CloseReport_Constant";

    //table
    public static final String TABLE = "close_report_super_seven";

    //columns
    public static final String ITEM_ID = "item_id";
    public static final String CLOSING_NO = "closing_no";
    public static final String CREATED_DT = "created_dt_";

    public static final String QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE
            + "("
            + ITEM_ID + " INTEGER PRIMARY KEY,"
            + CLOSING_NO + " INTEGER,"
            + CREATED_DT + " TEXT"
            + ");";

    /*inserts the closing no with the current time, only if it is not stored yet*/
    public static void insertCloseReport(DownloadedDataSqlHelper dataSqlHelper, int closeNo)
    {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_(TAG + " insertCloseReport");
        // The existence check and the insert use the same writable handle, and the check must come
        // first for the skip to work.
        String cmd = "SELECT * FROM " + TABLE + " WHERE " + CLOSING_NO + " = " + closeNo + ";";
        Cursor cursor = db.rawQuery(cmd, null);
        boolean isExist = false;
        if(cursor != null)
        {
            if (cursor.moveToFirst())
                isExist = true;
            cursor.close();
        }
        if(!isExist)
        {
            // Only closing_no and created_dt_ are bound; item_id is an INTEGER PRIMARY KEY, so
            // SQLite assigns it.
            DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, TABLE);
            ih.prepareForInsert();
            ih.bind(ih.getColumnIndex("closing_no"), closeNo);
            // The time comes from the shared Constants format at the moment of the call, not from
            // the caller.
            ih.bind(ih.getColumnIndex("created_dt_"), Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date()));
            ih.execute();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
    }

    /**
     * Works like insertCloseReport, but createdDt is stored exactly as given, so the caller is
     * responsible for its format.
     */
    public static void insertCloseReportOnDate(DownloadedDataSqlHelper dataSqlHelper, int closeNo, String createdDt)
    {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_(TAG + " insertCloseReport");
        String cmd = "SELECT * FROM " + TABLE + " WHERE " + CLOSING_NO + " = " + closeNo + ";";
        Cursor cursor = db.rawQuery(cmd, null);
        boolean isExist = false;
        if(cursor != null)
        {
            if (cursor.moveToFirst())
                isExist = true;
            cursor.close();
        }
        if(!isExist)
        {
            DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, TABLE);
            ih.prepareForInsert();
            ih.bind(ih.getColumnIndex("closing_no"), closeNo);
            ih.bind(ih.getColumnIndex("created_dt_"), createdDt);
            ih.execute();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
    }

    /**
     * The cursor must sit on a row that has both columns, or getColumnIndexOrThrow throws
     * IllegalArgumentException.
     */
    public static MdlCloseReport getCloseReport(Cursor c)
    {
        MdlCloseReport res = new MdlCloseReport();
        res.setCloseReport(c.getInt(c.getColumnIndexOrThrow(CLOSING_NO)));
        res.setCreatedDT(c.getString(c.getColumnIndexOrThrow(CREATED_DT)));
        return res;
    }

    public static List<MdlCloseReport> getAllCloseReport(DownloadedDataSqlHelper dataSqlHelper)
    {
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_(TAG + " getAllCloseReport");
        List<MdlCloseReport> res = new ArrayList<>();
        String QUERY = "SELECT * FROM " + TABLE + ";";
        Cursor c = db.rawQuery(QUERY, null);
        // An empty table gives an empty list, never null.
        if(c != null && c.moveToFirst())
        {
            do
            {
                res.add(getCloseReport(c));
            }while (c.moveToNext());
        }
        if(c != null)
            c.close();
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
        return res;
    }
    public static void deleteCloseNo(DownloadedDataSqlHelper dataSqlHelper, int closeNo)
    {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_(TAG + " deleteCloseNo");
        // If no row has that closing number, the delete changes nothing.
        db.execSQL("DELETE FROM " + TABLE + " WHERE " + CLOSING_NO + " = " + closeNo + ";");
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
    }
}

/*
 * Defines the SQLite table of terminal log entries and static helpers that insert, read, mark and
 * delete them through a DownloadedDataSqlHelper. Each helper opens a database from the helper and
 * runs its statement or statements. It closes any cursor it opened, then returns the database
 * through closeDatabaseInstance. getCursorTerminalLog maps rows for both list queries. The upload
 * flag is kept as the integer 0 or 1; updateTerminalLog writes 1 and getAllTerminalLogOnPending
 * selects rows holding 1.
 */
package com.dortaren.ezypos_prod.sqlite_helper.others;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.models.MdlTerminalLog;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class TerminalLog_Constant {

    private static final String TAG = "TerminalLog_Constant";
    
    public static final String TABLE = "terminal_log_super_seven";
    public static final String ITEM_ID = "item_id";
    public static final String LOG_ID = "log_id";
    public static final String ACTION = "action__";
    public static final String APPROVED_BY = "approved_by";
    public static final String CREATED_DT = "created_dt__";
    public static final String IS_UPLOAD = "is_upload__";

    /**
     * item_id is an INTEGER PRIMARY KEY that the insert never binds, so SQLite assigns it for each
     * new row.
     */
    public static final String QUERY = "CREATE TABLE IF NOT EXISTS "+TABLE+""
        + "(" + ITEM_ID + " INTEGER PRIMARY KEY,"
        + "" + LOG_ID + " TEXT,"
        + "" + ACTION + " TEXT,"
        + "" + APPROVED_BY + " TEXT,"
        + "" + CREATED_DT + " TEXT,"
        + "" + IS_UPLOAD + " INTEGER);";

    /**
     * Stores one log row whose created time is always the current time formatted with
     * Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS, not any time carried by the model.
     */
    public static void insertTerminalLog(DownloadedDataSqlHelper mDB, MdlTerminalLog mdl) {
        SQLiteDatabase dbWrite = mDB.getWritableDatabase_(TAG + " insertTerminalLog");
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(dbWrite, TABLE);
        // prepareForInsert has to come before the binds, which then fill the single row that
        // execute writes.
        ih.prepareForInsert();
        // Each column index is looked up by name, so the bind order does not need to match the
        // table's column order.
        int column = ih.getColumnIndex(LOG_ID);
        ih.bind(column, mdl.getLogID());

        column = ih.getColumnIndex(ACTION);
        ih.bind(column, mdl.getAction());

        column = ih.getColumnIndex(APPROVED_BY);
        ih.bind(column, mdl.getApprovedBy());

        column = ih.getColumnIndex(CREATED_DT);
        ih.bind(column, Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date()));

        column = ih.getColumnIndex(IS_UPLOAD);
        // The boolean is stored as 1 for true and 0 for false, matching the == 1 check when
        // reading.
        ih.bind(column, mdl.isUpload() ? 1 : 0);

        ih.execute();
        mDB.closeDatabaseInstance(mDB, dbWrite, TAG);
    }

    /**
     * Reads the row the cursor is positioned on; item_id is not read, and upload is true only for
     * the stored value 1.
     */
    public static MdlTerminalLog getCursorTerminalLog(Cursor cursor) {
        MdlTerminalLog toRes = new MdlTerminalLog();
        toRes.setLogID(cursor.getString(cursor.getColumnIndexOrThrow(LOG_ID)));
        toRes.setAction(cursor.getString(cursor.getColumnIndexOrThrow(ACTION)));
        toRes.setApprovedBy(cursor.getString(cursor.getColumnIndexOrThrow(APPROVED_BY)));
        toRes.setCreatedDT(cursor.getString(cursor.getColumnIndexOrThrow(CREATED_DT)));
        toRes.setUpload(cursor.getInt(cursor.getColumnIndexOrThrow(IS_UPLOAD)) == 1);
        return toRes;
    }

    public static List<MdlTerminalLog> getAllTerminalLog(DownloadedDataSqlHelper mDB) {
        List<MdlTerminalLog> toRes = new ArrayList<>();
        SQLiteDatabase db = mDB.getReadableDatabase_(TAG+" getAllTerminalLog");
        String QUERY = "SELECT * FROM "+TABLE+";";
        Cursor c = db.rawQuery(QUERY, null);
        // The null check runs before moveToFirst, and closing happens separately so the cursor is
        // closed whether or not any rows came back.
        if (c != null && c.moveToFirst()) {
            do {
                toRes.add(getCursorTerminalLog(c));
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
        mDB.closeDatabaseInstance(mDB, db, TAG);
        return toRes;
    }

    public static  List<MdlTerminalLog> getAllTerminalLogOnPending(DownloadedDataSqlHelper mDB) {
        List<MdlTerminalLog> toRes = new ArrayList<>();
        SQLiteDatabase db = mDB.getReadableDatabase_(TAG+" getAllTerminalLogOnPending");
        // Selects rows whose flag is 1, the value updateTerminalLog writes; the list is empty when
        // none match.
        String QUERY = "SELECT * FROM "+TABLE+" WHERE "+IS_UPLOAD+" = 1;";
        Cursor c = db.rawQuery(QUERY, null);
        if (c != null && c.moveToFirst()) {
            do {
                toRes.add(getCursorTerminalLog(c));
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
        mDB.closeDatabaseInstance(mDB, db, TAG);
        return toRes;
    }

    /**
     * Sets the flag to 1 on every row with this log id; no row changes when the id is absent.
     */
    public static void updateTerminalLog(DownloadedDataSqlHelper mDB, String logId) {
        SQLiteDatabase database = mDB.getWritableDatabase_(TAG+" updateTerminalLog");
        String QUERY = "UPDATE "+TABLE+" SET "+IS_UPLOAD+" = 1 WHERE "+LOG_ID+" = ?;";
        database.execSQL(QUERY, new Object[]{String.valueOf(logId)});
        mDB.closeDatabaseInstance(mDB, database, TAG);
    }

    /**
     * Runs one DELETE per id on the same open database; an empty list deletes nothing, a repeated
     * id matches no row the second time, and with no enclosing transaction an exception partway
     * leaves the earlier deletions in place.
     */
    public static void deleteTerminalLog(DownloadedDataSqlHelper mDB, List<String> terminalLogs) {
        SQLiteDatabase db = mDB.getWritableDatabase_(TAG+" deleteTerminalLog");
        for(String logId : terminalLogs) {
            String QUERY = "DELETE FROM "+TABLE+" WHERE "+ LOG_ID +" = ?;";
            db.execSQL(QUERY, new Object[]{String.valueOf(logId)});
        }
        mDB.closeDatabaseInstance(mDB, db, TAG);
    }
}

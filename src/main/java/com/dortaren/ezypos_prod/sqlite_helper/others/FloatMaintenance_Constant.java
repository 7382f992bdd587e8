/*
 * Stores float maintenance entries for a cashier, terminal and shop, each with an action, a value
 * and a remark. Two per-row states drive the workflow. closing_no__ stays 0 until updateClosingNo
 * stamps every unclosed row with a number. is_upload__ stays 0 until updateUploadStatus marks the
 * rows of a float id. The query methods return all rows, the unclosed rows of one action, or the
 * rows not yet uploaded, and each maps rows through getFloatMaintenance.
 */
package com.dortaren.ezypos_prod.sqlite_helper.others;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlFloatMaintenance;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class FloatMaintenance_Constant
{
    private static final String TAG = "FloatMaintenance_Consta";

    //table
    public static final String TABLE = "float_maintenance_super_seven";

    //columns
    public static final String ITEM_ID = "item_id";
    public static final String FLOAT_ID = "float_id";
    public static final String CASHIER_ID = "cashier_id";
    public static final String TERMINAL = "terminal__";
    public static final String SHOP_ID = "shop_id__";
    public static final String FLOAT_ACTION = "float_action";
    public static final String FLOAT_VAL = "float_val";
    public static final String FLOAT_REMARK = "remark__";
    public static final String CREATED_DT = "created_dt_";
    public static final String CLOSING_NO = "closing_no__";
    public static final String IS_UPLOAD = "is_upload__";

    public static final String QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE
            + "("
            + ITEM_ID + " INTEGER PRIMARY KEY,"
            + FLOAT_ID + " TEXT,"
            + CASHIER_ID + " TEXT,"
            + TERMINAL + " TEXT,"
            + SHOP_ID + " TEXT,"
            + FLOAT_ACTION + " TEXT,"
            + FLOAT_VAL + " TEXT,"
            + FLOAT_REMARK + " TEXT,"
            + CREATED_DT + " TEXT,"
            + CLOSING_NO + " INTEGER,"
            + IS_UPLOAD + " INTEGER"
            + ");";

    static DateFormat DATE_FORMAT_FOR_FLOAT_ID = new SimpleDateFormat("MM-dd-HH-mm");
    public static void insertFloatMaintenance(DownloadedDataSqlHelper dataSqlHelper, MdlFloatMaintenance mdl)
    {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_(TAG + " insertFloatMaintenance");
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, TABLE);
        ih.prepareForInsert();
        // These column names are written as literals and must equal the constants above, because
        // InsertHelper.getColumnIndex throws IllegalArgumentException for a name the table lacks.
        ih.bind(ih.getColumnIndex("float_id"), mdl.getFloatID());
        ih.bind(ih.getColumnIndex("cashier_id"), mdl.getCashierID());
        ih.bind(ih.getColumnIndex("terminal__"), mdl.getTerminal());
        ih.bind(ih.getColumnIndex("shop_id__"), mdl.getShopID());
        ih.bind(ih.getColumnIndex("float_action"), mdl.getFloatAction());
        // The value is stored as text, for example 12.5f becomes "12.5", and getFloatMaintenance
        // parses it back with Float.parseFloat.
        ih.bind(ih.getColumnIndex("float_val"), String.valueOf(mdl.getFloatVal()));
        ih.bind(ih.getColumnIndex("remark__"), mdl.getRemark());
        // The creation time is taken at insert time and ignores any time held in the model.
        ih.bind(ih.getColumnIndex("created_dt_"), Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date()));
        // A row counts as unclosed only while this value is 0, so a model carrying 0 is later
        // picked up by updateClosingNo and getFloatMaintenanceUnClosed.
        ih.bind(ih.getColumnIndex("closing_no__"), mdl.getClosingNo());
        // Every new row starts as not uploaded, so getFloatMaintenanceNotUpload returns it until
        // updateUploadStatus runs.
        ih.bind(ih.getColumnIndex("is_upload__"), 0);
        ih.execute();
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
    }

    /**
     * Reads every column of the current row. A null value in float_val makes Float.parseFloat
     * throw NullPointerException, and non-numeric text throws NumberFormatException.
     */
    public static MdlFloatMaintenance getFloatMaintenance(Cursor c)
    {
        MdlFloatMaintenance res = new MdlFloatMaintenance
                (
                    c.getString(c.getColumnIndexOrThrow(FLOAT_ID)),
                    c.getString(c.getColumnIndexOrThrow(CASHIER_ID)),
                    c.getString(c.getColumnIndexOrThrow(TERMINAL)),
                    c.getString(c.getColumnIndexOrThrow(SHOP_ID))
                );
        res.setFloatAction(c.getString(c.getColumnIndexOrThrow(FLOAT_ACTION)));
        res.setFloatVal(Float.parseFloat(c.getString(c.getColumnIndexOrThrow(FLOAT_VAL))));
        res.setRemark(c.getString(c.getColumnIndexOrThrow(FLOAT_REMARK)));
        res.setCreatedDT(c.getString(c.getColumnIndexOrThrow(CREATED_DT)));
        res.setClosingNo(c.getInt(c.getColumnIndexOrThrow(CLOSING_NO)));
        // Only exactly 1 counts as uploaded.
        res.setUpload(c.getInt(c.getColumnIndexOrThrow(IS_UPLOAD)) == 1);
        return res;
    }

    public static MdlFloatMaintenance getFloatMaintenanceOnID(DownloadedDataSqlHelper dataSqlHelper, String floatID)
    {
        // Stays null when no row has the id, and if several rows share the id, only the first one
        // read is returned.
        MdlFloatMaintenance floatMaintenance = null;
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_(TAG + " getFloatMaintenanceOnID");
        String QUERY = "SELECT * FROM  " + TABLE +" WHERE " + FLOAT_ID + " = ?;";
        // String.valueOf turns a null id into the text "null", which is then matched literally.
        Cursor c = db.rawQuery(QUERY, new String[]{String.valueOf(floatID)});
        if(c != null && c.moveToFirst())
            floatMaintenance = getFloatMaintenance(c);
        if(c != null)
            c.close();
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
        return floatMaintenance;
    }

    public static List<MdlFloatMaintenance> getAllFloatMaintenance(DownloadedDataSqlHelper dataSqlHelper)
    {
        List<MdlFloatMaintenance> toReturn = new ArrayList<>();
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_(TAG + " getAllFloatMaintenance");
        String QUERY = "SELECT * FROM " + TABLE + ";";
        Cursor c = db.rawQuery(QUERY, null);
        if(c != null && c.moveToFirst())
        {
            do
            {   toReturn.add(getFloatMaintenance(c));
            } while (c.moveToNext());
        }
        if(c != null)
            c.close();
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
        return toReturn;
    }

    public static List<MdlFloatMaintenance> getFloatMaintenanceUnClosed(DownloadedDataSqlHelper dataSqlHelper, String floatAction)
    {//entries of the given action that have no closing no yet
        List<MdlFloatMaintenance> toReturn = new ArrayList<>();
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_(TAG + " getFloatMaintenanceUnClosed");
        // The action is compared with plain =, so it is case-sensitive, and only rows whose
        // closing number is still 0 qualify.
        String QUERY = "SELECT * FROM " + TABLE
                + " WHERE " + FLOAT_ACTION + " = ?"
                + " AND " + CLOSING_NO + " = 0;";
        Cursor c = db.rawQuery(QUERY, new String[]{String.valueOf(floatAction)});
        if(c != null && c.moveToFirst())
        {
            do
            {   toReturn.add(getFloatMaintenance(c));
            } while (c.moveToNext());
        }
        if(c != null)
            c.close();
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
        return toReturn;
    }

    public static List<MdlFloatMaintenance> getFloatMaintenanceNotUpload(DownloadedDataSqlHelper dataSqlHelper)
    {//entries not uploaded yet
        List<MdlFloatMaintenance> toReturn = new ArrayList<>();
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_(TAG + " getFloatMaintenanceNotUpload");
        // Rows drop out of this result once updateUploadStatus sets their flag to 1.
        String QUERY = "SELECT * FROM " + TABLE
                + " WHERE " + IS_UPLOAD + " = 0;";
        Cursor c = db.rawQuery(QUERY, null);
        if(c != null && c.moveToFirst())
        {
            do
            {   toReturn.add(getFloatMaintenance(c));
            } while (c.moveToNext());
        }
        if(c != null)
            c.close();
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
        return toReturn;
    }

    public static void updateUploadStatus(DownloadedDataSqlHelper dataSqlHelper, String id)
    {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_(TAG + " updateUploadStatus");
        // Marks every row with this float id; an id with no rows changes nothing.
        String QUERY = "UPDATE " + TABLE + " SET " + IS_UPLOAD + " = 1" +
                " WHERE " + FLOAT_ID + " = ?;";
        db.execSQL(QUERY, new Object[]{String.valueOf(id)});
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
    }

    /*assigns the given closing no to all entries not closed yet*/
    public static void updateClosingNo(DownloadedDataSqlHelper dataSqlHelper, int closingNo)
    {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_(TAG + " updateClosingNo");
        // Only rows still at 0 change. For example, rows with closing numbers 0, 0 and 3 become 4,
        // 4 and 3 when closingNo is 4, and passing 0 leaves every row as it was.
        String QUERY = "UPDATE " + TABLE + " SET " + CLOSING_NO + " = " + closingNo +
                " WHERE " + CLOSING_NO + " = 0;";
        db.execSQL(QUERY);
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
    }

    public static void deleteAll(DownloadedDataSqlHelper dataSqlHelper)
    {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_(TAG + " deleteAll");
        // Removes every row, whatever its closing or upload state.
        db.execSQL("DELETE FROM " + TABLE);
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
    }
}

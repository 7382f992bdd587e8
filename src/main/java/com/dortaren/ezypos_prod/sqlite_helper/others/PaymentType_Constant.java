/*
 * Holds the names of payment types, one name per row. insertPaymentType does not check for an
 * existing name, so inserting the same name twice gives two rows, and both then show up in the
 * lists. getAllPaymentType and getAllPaymentTypeExceptCash return the names as plain strings, and
 * getPaymentType wraps a single row in a model. deletePaymentType removes by name, and
 * deleteAllPaymentType empties the table.
 */
package com.dortaren.ezypos_prod.sqlite_helper.others;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlPaymentType;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

import java.util.ArrayList;
import java.util.List;

public final class PaymentType_Constant
{
    private static final String TAG = "PaymentType_Constant";

    //table
    public static final String TABLE = "payment_type_super_seven";

    //columns
    public static final String ITEM_ID = "item_id";
    public static final String PAYMENT_TYPE = "payment_type";

    public static final String QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE
            + "("
            + ITEM_ID + " INTEGER PRIMARY KEY,"
            + PAYMENT_TYPE + " TEXT"
            + ");";

    public static void insertPaymentType(DownloadedDataSqlHelper dataSqlHelper, String paymentType)
    {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_(TAG + " insertPaymentType");
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, TABLE);
        ih.prepareForInsert();
        // item_id is left unbound, so SQLite assigns it as the INTEGER PRIMARY KEY.
        ih.bind(ih.getColumnIndex(PAYMENT_TYPE), paymentType);
        ih.execute();
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG + " insertPaymentType");
    }

    public static MdlPaymentType getPaymentType(Cursor c)
    {
        return new MdlPaymentType(c.getString(c.getColumnIndexOrThrow(PAYMENT_TYPE)));
    }

    public static List<String> getAllPaymentTypeExceptCash(DownloadedDataSqlHelper dataSqlHelper)
    {
        List<String> res = new ArrayList<>();
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_(TAG + " getAllPaymentTypeExceptCash");
        String QUERY = "SELECT " + PAYMENT_TYPE + " FROM " + TABLE +
                " WHERE " + PAYMENT_TYPE + " != 'CASH';";
        Cursor c = db.rawQuery(QUERY, null);
        if(c!= null)
        {
            // An empty table, or one holding only 'CASH', gives an empty list.
            if(c.moveToFirst())
            {
                do
                {   res.add(c.getString(c.getColumnIndexOrThrow(PAYMENT_TYPE)));
                }while (c.moveToNext());
            }
            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
        return res;
    }

    public static List<String> getAllPaymentType(DownloadedDataSqlHelper dataSqlHelper)
    {
        List<String> res = new ArrayList<>();
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_(TAG + " getAllPaymentType");
        // There is no ORDER BY, so the order of the names is whatever SQLite returns, and 'CASH'
        // is included here.
        String QUERY = "SELECT " + PAYMENT_TYPE + " FROM " + TABLE + ";";
        Cursor c = db.rawQuery(QUERY, null);
        if(c!= null)
        {
            if(c.moveToFirst())
            {
                do
                {   res.add(c.getString(c.getColumnIndexOrThrow(PAYMENT_TYPE)));
                }while (c.moveToNext());
            }
            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
        return res;
    }

    public static void deletePaymentType(DownloadedDataSqlHelper dataSqlHelper, String paymentType)
    {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_(TAG + " deletePaymentType");
        // Removes every row with this exact name, including duplicates.
        db.execSQL("DELETE FROM " + TABLE + " WHERE " + PAYMENT_TYPE + " = ?;", new Object[]{String.valueOf(paymentType)});
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
    }

    public static void deleteAllPaymentType(DownloadedDataSqlHelper dataSqlHelper)
    {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_(TAG + " deleteAllPaymentType");
        // Empties the table, so both list methods return empty lists until new types are inserted.
        db.execSQL("DELETE FROM " + TABLE + ";");
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
    }
}

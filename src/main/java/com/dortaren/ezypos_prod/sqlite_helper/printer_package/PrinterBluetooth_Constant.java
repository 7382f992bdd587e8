/*
 * Reads and clears the saved Bluetooth printer record in a local SQLite table. The table-creation
 * statement and column names are public so the database helper can build the table.
 * getPrinterBluetooth turns the current cursor row into a printer model. Both lookup methods open
 * a readable database, run a query, map at most the first row through that mapper, close the
 * cursor and then hand the database back to the helper. deletePrinter empties the whole table.
 */
package com.dortaren.ezypos_prod.sqlite_helper.printer_package;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterBluetooth;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

public class PrinterBluetooth_Constant {
    private static final String TAG = "PrinterBluetooth_Consta";

    public static final String TABLE = "printer_bluetooth_ezypos";

    public static final String ITEM_ID = "item_id";
    public static final String PRINTER_ADDRESS = "printer_address";
    public static final String PRINTER_NAME = "printer_name";
    public static final String PRINTER_SIZE_IN_MM = "printer_size_in_mmm";

    /**
     * The CREATE statement defines only id, address and name; the size column named above is not
     * part of it, which is why the row mapper checks for that column before reading it.
     */
    public static final String QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE + "(" + ITEM_ID + " INTEGER PRIMARY KEY," + PRINTER_ADDRESS + " TEXT," + PRINTER_NAME + " TEXT);";

    public static MdlPrinterBluetooth getPrinterBluetooth(Cursor c) {
        MdlPrinterBluetooth mdlPrinterBluetooth = new MdlPrinterBluetooth(c.getString(c.getColumnIndexOrThrow(PrinterBluetooth_Constant.PRINTER_ADDRESS)), c.getString(c.getColumnIndexOrThrow(PrinterBluetooth_Constant.PRINTER_NAME)));
        mdlPrinterBluetooth.setItemID(c.getInt(c.getColumnIndexOrThrow(PrinterBluetooth_Constant.ITEM_ID)));
        // the size column is optional
        if (c.getColumnIndex(PRINTER_SIZE_IN_MM) != -1) {
            mdlPrinterBluetooth.setSizeWidthMm(c.getInt(c.getColumnIndexOrThrow(PrinterBluetooth_Constant.PRINTER_SIZE_IN_MM)));
        }
        return mdlPrinterBluetooth;
    }

    /**
     * Returns the first row of the table, or null when the table is empty; any further rows are
     * ignored because only moveToFirst is used.
     */
    public static MdlPrinterBluetooth getPrinterB(DownloadedDataSqlHelper dataSqlHelper) {
        MdlPrinterBluetooth mdlPrinterBluetooth = null;

        String QUERY = "SELECT * FROM " + TABLE + ";";
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_(TAG + " getPrinterB");
        Cursor c = db.rawQuery(QUERY, null);

        if (c != null) {
            if (c.moveToFirst()) {
                mdlPrinterBluetooth = getPrinterBluetooth(c);
            }
            // The cursor is closed before the database is released, so no open cursor outlives its
            // database.
            c.close();
        }

        // close db
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);

        return mdlPrinterBluetooth;
    }

    /**
     * Looks up by exact address through a bound parameter; if several rows share the address only
     * the first is returned, and null means no match.
     */
    public static MdlPrinterBluetooth getPrinterBOnAddress(DownloadedDataSqlHelper dataSqlHelper, String deviceAddress) {
        MdlPrinterBluetooth mdlPrinterBluetooth = null;

        String QUERY = "SELECT * FROM " + TABLE + " WHERE " + PRINTER_ADDRESS + " = ?;";

        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_(TAG + " getPrinterBOnAddress");
        Cursor c = db.rawQuery(QUERY, new String[]{String.valueOf(deviceAddress)});

        if (c != null) {
            if (c.moveToFirst()) {
                mdlPrinterBluetooth = getPrinterBluetooth(c);
            }
            c.close();
        }

        // close db
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);

        return mdlPrinterBluetooth;
    }

    /**
     * Removes every saved Bluetooth printer row rather than a single one.
     */
    public static void deletePrinter(DownloadedDataSqlHelper dataSqlHelper) {
        String QUERY = "DELETE FROM " + TABLE + ";";
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_(TAG + " deletePrinter");
        db.execSQL(QUERY);

        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
    }
}

/*
 * Stores Wi-Fi printers in a local SQLite table keyed by an auto-assigned integer id and looked up
 * mainly by IP address. Writes go through insertPrinterWifi and updatePrinterWifi, and each
 * releases the writable database before re-reading the row by IP, so callers receive the stored
 * record including its id. Every read uses getPrinterWifi to map a cursor row and closes the
 * cursor before handing the database back to the helper. Deletes work by id or clear the whole
 * table.
 */
package com.dortaren.ezypos_prod.sqlite_helper.printer_package;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterWifi;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

import java.util.ArrayList;
import java.util.List;

public class PrinterWifi_Constant {
    private static final String TAG = "PrinterWifi_Constant";

    public static final String TABLE = "printer_wifi_ezypos";

    public static final String ITEM_ID = "item_id";
    public static final String PRINTER_NAME = "printer_name";
    public static final String PRINTER_REMARK = "printer_remark";
    public static final String PRINTER_IP_ADDRESS = "printer_ip_address";
    public static final String PRINTER_IS_TM_T82 = "printer_is_tm_t82"; // default is false

    /**
     * PRINTER_IS_TM_T82 defaults to 0 at table level, and both the insert and the update write 0
     * explicitly, so rows created or edited here always read back as not TM-T82.
     */
    public static final String QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE + "(" + ITEM_ID + " INTEGER PRIMARY KEY," +
            PRINTER_NAME + " TEXT," +
            PRINTER_REMARK + " TEXT," +
            PRINTER_IP_ADDRESS + " TEXT," +
            PRINTER_IS_TM_T82 + " INTEGER DEFAULT 0" +
            ");";

    // region insert printer wifi
    public static MdlPrinterWifi insertPrinterWifi(DownloadedDataSqlHelper dataSqlHelper, MdlPrinterWifi printerWifi) {
        // The IP address serves as the uniqueness check: an existing row with the same IP stops
        // the insert.
        MdlPrinterWifi toReturn = getWifiPrinterOnAddressIp(dataSqlHelper, printerWifi.getDeviceIp());

        if (toReturn == null) {
            SQLiteDatabase db = dataSqlHelper.getWritableDatabase_(TAG + " insertPrinterWifi");

            // ITEM_ID is left out so SQLite assigns it as the INTEGER PRIMARY KEY.
            String QUERY = "INSERT INTO " + TABLE + "(" + PRINTER_NAME + ", " + PRINTER_REMARK + ", " + PRINTER_IP_ADDRESS + ", " + PRINTER_IS_TM_T82 + ")" +
                    " VALUES (?, ?, ?, 0)";

            db.execSQL(QUERY, new Object[]{String.valueOf(printerWifi.getName()), String.valueOf(printerWifi.getRemark()), String.valueOf(printerWifi.getDeviceIp())});

            // close db
            dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);

            // Re-reading by IP after the insert is how the caller gets the new row's generated id;
            // the writable database is closed first because the lookup opens its own readable one.
            toReturn = getWifiPrinterOnAddressIp(dataSqlHelper, printerWifi.getDeviceIp());
        } else {
            // A null return therefore means the IP was already stored and nothing was written.
            toReturn = null;
        }

        return toReturn;
    }

    /**
     * Rewrites name, remark and IP of the row matching the model's id and resets the TM-T82 flag
     * to 0. The result is fetched by the new IP, so if another row holds the same IP the first
     * match comes back, and if no row had the id nothing changes and the lookup may return null.
     */
    public static MdlPrinterWifi updatePrinterWifi(DownloadedDataSqlHelper dataSqlHelper, MdlPrinterWifi printerWifi) {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_(TAG + " updatePrinterWifi");

        String QUERY = "UPDATE " + TABLE + " SET " +
                PRINTER_NAME + " = ?, " +
                PRINTER_REMARK + " = ?, " +
                PRINTER_IP_ADDRESS + " = ?, " +
                PRINTER_IS_TM_T82 + " = 0" +
                " WHERE " + ITEM_ID + " = " + printerWifi.getId();

        db.execSQL(QUERY, new Object[]{String.valueOf(printerWifi.getName()), String.valueOf(printerWifi.getRemark()), String.valueOf(printerWifi.getDeviceIp())});

        // close db
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);

        return getWifiPrinterOnAddressIp(dataSqlHelper, printerWifi.getDeviceIp());
    }


    // endregion insert printer wifi

    public static List<MdlPrinterWifi> getAllPrinterWifi(DownloadedDataSqlHelper dataSqlHelper) {
        // Returns an empty list, never null, when the table has no rows.
        List<MdlPrinterWifi> toReturn = new ArrayList<>();

        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_(TAG + " getAllPrinterWifi");

        String QUERY = "SELECT * FROM " + TABLE + ";";

        Cursor c = db.rawQuery(QUERY, null);

        if (c != null) {
            if (c.moveToFirst()) {
                // moveToFirst has already placed the cursor on the first row, so the do-while maps
                // it before moveToNext advances; with 0 rows the loop is skipped.
                do {
                    toReturn.add(getPrinterWifi(c));
                } while (c.moveToNext());
            }
            c.close();
        }

        // close db
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);

        return toReturn;
    }

    public static MdlPrinterWifi getPrinterWifi(Cursor c) {
        MdlPrinterWifi printerWifi = new MdlPrinterWifi(c.getInt(c.getColumnIndexOrThrow(ITEM_ID)),
                c.getString(c.getColumnIndexOrThrow(PRINTER_NAME)),
                c.getString(c.getColumnIndexOrThrow(PRINTER_REMARK)),
                c.getString(c.getColumnIndexOrThrow(PRINTER_IP_ADDRESS)));
        // Only the stored value 1 maps to true; 0 or any other number maps to false.
        printerWifi.setTmT82Device(c.getInt(c.getColumnIndexOrThrow(PRINTER_IS_TM_T82)) == 1);

        return printerWifi;
    }

    /**
     * Returns the row with the given id, or null if none exists.
     */
    public static MdlPrinterWifi getWifiPrinterOnId(DownloadedDataSqlHelper dataSqlHelper, int item_id) {
        MdlPrinterWifi mdlPrinterWifi = null;

        String QUERY = "SELECT * FROM " + TABLE + " WHERE " + ITEM_ID + " = " + item_id + ";";
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_(TAG + " getWifiPrinterOnId");

        Cursor c = db.rawQuery(QUERY, null);

        if (c != null) {
            if (c.moveToFirst()) {
                mdlPrinterWifi = getPrinterWifi(c);
            }
            c.close();
        }

        // close db
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);

        return mdlPrinterWifi;
    }

    /**
     * Matches the IP exactly through a bound parameter and returns the first matching row, or
     * null.
     */
    public static MdlPrinterWifi getWifiPrinterOnAddressIp(DownloadedDataSqlHelper dataSqlHelper, String address_ip) {
        MdlPrinterWifi mdlPrinterWifi = null;

        String QUERY = "SELECT * FROM " + TABLE + " WHERE " + PRINTER_IP_ADDRESS + " = ?;";

        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_(TAG + " getWifiPrinterOnAddressIp");
        Cursor c = db.rawQuery(QUERY, new String[]{String.valueOf(address_ip)});

        if (c != null) {
            if (c.moveToFirst()) {
                mdlPrinterWifi = getPrinterWifi(c);
            }
            c.close();
        }

        // close db
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);

        return mdlPrinterWifi;
    }

    public static void deletePrinterOnId(DownloadedDataSqlHelper dataSqlHelper, int item_id) {
        // The id is written as a quoted text literal; because the column has integer affinity
        // SQLite compares it numerically, so '5' still matches row 5.
        String QUERY = "DELETE FROM " + TABLE + " WHERE " + ITEM_ID + " = '" + item_id + "';";
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_(TAG + " deletePrinterOnId");

        db.execSQL(QUERY);

        // close db
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
    }

    /**
     * Clears every Wi-Fi printer row.
     */
    public static void deleteAll(DownloadedDataSqlHelper dataSqlHelper) {
        String QUERY = "DELETE FROM " + TABLE + ";";

        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_(TAG + " deleteAll");
        db.execSQL(QUERY);

        // close db
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
    }
}

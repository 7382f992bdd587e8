/*
 * Stores and reads per-cashier permission flags in a local SQLite table, one row per cashier and
 * function with an integer allowed flag. The enum supplies the function names written in the
 * access column, and the cursor mapper turns a row into a model. The lookup, list and delete
 * methods each open the database through the helper, run one statement and hand the instance back
 * to the helper's close call before returning. A lookup with no matching row counts as denied.
 */
package com.dortaren.ezypos_prod.sqlite_helper.cashier_package;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlAccessControl;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

import java.util.ArrayList;
import java.util.List;

public final class AccessControl_Constant {

    private final static String TAG = "AccessControl_Constant";

    /**
     * Each constant carries the exact text kept in the access column; toString returns that text,
     * so concatenating REFUND gives "Refund", not the constant name.
     */
    public enum ACCESS_CONTROL {
        CASHIER("Cashier"),
        PRICE_CHANGE("PriceChange"),
        APPLY_DISCOUNT("ApplyDiscount"),
        VOID_RECEIPT("VoidReceipt"),
        VOID_PRODUCT("VoidProduct"),
        SYNC_DATA("SyncData"),
        WAITER("Waiter"),
        MANAGER("Manager"),
        END_DAY_CLOSING("EndDayClosing"),
        VIEW_CLOSE_REPORT("ViewCloseReport"),
        SETTING("Setting"),
        REFUND("Refund"),
        EXCHANGE_ITEM("ExchangeItem");

        private String value;

        ACCESS_CONTROL(String value){
            this.value = value;
        }
        public String getValue(){
            return value;
        }

        @Override
        public String toString(){
            return getValue();
        }
    }


    public final static String TABLE = "cashier_access_control_super_seven";
    public final static String ITEM_ID = "item_id";
    public final static String CASHIER_ID = "cashier_id__";
    public final static String ACCESS_FUNCTION = "access_action__";
    public final static String IS_ALLOWED = "is_allowed";

    /**
     * The create statement includes the cashier-id column that the methods below read and filter on.
     */
    public final static String QUERY = ""
            + "CREATE TABLE IF NOT EXISTS "+TABLE+"("
            + ITEM_ID+" INTEGER PRIMARY KEY,"
            + CASHIER_ID+" TEXT,"
            + ACCESS_FUNCTION+" TEXT,"
            + IS_ALLOWED+" INTEGER);"
    ;

    /**
     * Reads the cursor's current row without moving it, so the caller must position it first; only
     * a stored flag of exactly 1 counts as allowed, and any other number maps to denied.
     */
    public static MdlAccessControl getCursorAccessControl(Cursor c){
        MdlAccessControl res = new MdlAccessControl(c.getString(
                c.getColumnIndexOrThrow(AccessControl_Constant.CASHIER_ID)),
                c.getString(c.getColumnIndexOrThrow(AccessControl_Constant.ACCESS_FUNCTION)));
        res.setAllow(c.getInt(c.getColumnIndexOrThrow(AccessControl_Constant.IS_ALLOWED)) == 1);

        return res;
    }

    public static boolean isAllowAccessControl(DownloadedDataSqlHelper dataSqlHelper,
                                               String cashierId, ACCESS_CONTROL access_control){
        boolean isAllow = false;
        SQLiteDatabase dbRead = dataSqlHelper.getReadableDatabase_("AccessControl_Constant isAllowAccessControl");

        // COLLATE NOCASE sits on the last comparison only, so the function name matches regardless
        // of case ("refund" finds "Refund") while the cashier id must match exactly.
        String QUERY = "SELECT * FROM "+TABLE
                + " WHERE "+CASHIER_ID+" = ?"
                + " AND "+ACCESS_FUNCTION+" = ?"
                + " COLLATE NOCASE;"
        ;

        // String.valueOf turns a null cashier id into the text "null" rather than binding null.
        Cursor c = dbRead.rawQuery(QUERY, new String[]{String.valueOf(cashierId), access_control.getValue()});

        if(c!=null){
            // With no matching row the result stays false; with duplicate rows only the first one
            // returned decides.
            if(c.moveToFirst()){
                isAllow = c.getInt(c.getColumnIndexOrThrow(IS_ALLOWED)) == 1;
            }
            c.close();
        }

        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbRead, TABLE);

        // Sync data is always allowed, whatever the stored setting
        if(access_control == ACCESS_CONTROL.SYNC_DATA) isAllow = true;

        return isAllow;
    }
    /**
     * Returns every stored permission row in query order, or an empty list for an empty table.
     */
    public static List<MdlAccessControl> getAllAccessControl(DownloadedDataSqlHelper dataSqlHelper){
        List<MdlAccessControl> toRes = new ArrayList<>();

        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("AccessControl_Constant getAllAccessControl");

        String QUERY = "SELECT * FROM "+TABLE+";";

        Cursor c = db.rawQuery(QUERY,null);

        if(c!=null){
            if(c.moveToFirst()){
                do {
                    toRes.add(getCursorAccessControl(c));
                }while (c.moveToNext());
            }
            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);

        return toRes;
    }

    /**
     * Removes every permission row but keeps the table, so later inserts and lookups still work.
     */
    public static void deleteAll(DownloadedDataSqlHelper dataSqlHelper){
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("AccessControl_Constant deleteAll");
        String QUERY = "DELETE FROM "+TABLE+";";
        db.execSQL(QUERY);
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper,db,TABLE);
    }
}

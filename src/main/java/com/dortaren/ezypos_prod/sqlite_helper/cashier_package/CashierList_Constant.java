/*
 * Keeps the outlet's cashier accounts (code, username and password text) in a local SQLite table
 * and maps its rows to cashier-outlet models. The login lookup and the full list both go through
 * the shared row mapper. Each opens the database from the helper and returns it through the
 * helper's close call once the cursor is closed, and deleteAll empties the table.
 */
package com.dortaren.ezypos_prod.sqlite_helper.cashier_package;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierOutlet;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

import java.util.ArrayList;
import java.util.List;

public class CashierList_Constant {

    private static final String TAG = "CashierList_Constant";

    public static final String TABLE = "cashier_list_outlet_ezypos";
    public static final String ITEM_ID = "item_id";
    public static final String CASHIER_CODE = "cashier_code__";
    public static final String USERNAME = "username_";
    public static final String PASSWORD = "password";


    public static final String QUERY = ""
            + "CREATE TABLE IF NOT EXISTS "+TABLE+"("
            + ITEM_ID+" INTEGER PRIMARY KEY,"
            + CASHIER_CODE+" TEXT,"
            + USERNAME+" TEXT,"
            + PASSWORD+" TEXT);"
    ;


    /**
     * Builds the model from the cursor's current row; the caller must already have moved the
     * cursor onto a row.
     */
    public static final MdlCashierOutlet getCashierOutlet(Cursor c){
        MdlCashierOutlet cashierOutlet = new MdlCashierOutlet(c.getString(c.getColumnIndexOrThrow(CASHIER_CODE)));
        cashierOutlet.setUsername(c.getString(c.getColumnIndexOrThrow(USERNAME)));
        cashierOutlet.setPassword(c.getString(c.getColumnIndexOrThrow(PASSWORD)));
        return cashierOutlet;
    }
    /**
     * Matches username and password exactly as stored text and returns null when nothing matches,
     * or the first matching row if several do; a null argument is bound as the text "null".
     */
    public static final MdlCashierOutlet getCashierOutletOnLogin(DownloadedDataSqlHelper dataSqlHelper, String username,
                                                                 String password){
        MdlCashierOutlet toReturn = null;

        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("CashierList_Constant getCashierOutletOnLogin");

        String QUERY = "SELECT * FROM "+TABLE+" WHERE "
                +USERNAME+" = ?"
                +" AND "+PASSWORD+" = ?;";

        Cursor c = db.rawQuery(QUERY, new String[]{String.valueOf(username), String.valueOf(password)});

        if(c!=null){
            if(c.moveToFirst()){
                toReturn = getCashierOutlet(c);
            }
            c.close();
        }

        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
        return toReturn;
    }

    /**
     * Returns one model per stored row, or an empty list when the table is empty.
     */
    public static List<MdlCashierOutlet> getAllCashierInOutlet(DownloadedDataSqlHelper dataSqlHelper){

        List<MdlCashierOutlet> toReturn = new ArrayList<>();
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("CashierList_Constant getAllCashierInOutlet");

        String QUERY = "SELECT * FROM "+TABLE+";";
        Cursor c = db.rawQuery(QUERY,null);

        if(c!=null){
            if(c.moveToFirst()){
                do{

                    toReturn.add(getCashierOutlet(c));

                }while (c.moveToNext());
            }
            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
        return toReturn;
    }


    //RESET / DELETE
    public static void deleteAll(DownloadedDataSqlHelper dataSqlHelper){
        // Deletes every row but leaves the table in place for the next download.
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("CashierList_Constant deleteAll");
        String QUERY = "DELETE FROM "+TABLE+";";
        db.execSQL(QUERY);
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper,db,TABLE);
    }


}

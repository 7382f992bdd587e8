/*
 * Keeps the terminal's cashier, merchant, outlet and receipt header/footer text, plus a running
 * number, in one local SQLite table, with methods to insert, read, update and clear it. Each
 * method opens the database through the helper, runs one statement and hands the instance back
 * through the helper's close call. None of the updates has a WHERE clause, so each changes every
 * row, while getCashierCurr maps only the first row returned; the run-number updates return that
 * re-read row. The SST rate is stored as text written by String.valueOf and parsed back to a
 * double.
 */
package com.dortaren.ezypos_prod.sqlite_helper.cashier_package;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

import java.util.ArrayList;
import java.util.List;

public class Cashier_Constant {
    private final static String TAG = "Cashier_Constant";


    /**
     * These names are shared by the create statement, the insert binds, the SQL updates and the
     * cursor reads, so a change here changes all of them; CREATE TABLE IF NOT EXISTS will not
     * rename a column in a table that already exists.
     */
    public final static String TABLE = "cashier_ezypos";
    public final static String ITEM_ID = "item_id";
    public final static String CASHIER_ID = "cashier_id";
    public final static String CASHIER_NAME = "cashier_name";
    public final static String TERMINAL = "terminal__";
    public final static String TERMINAL_SST = "terminal_sst__";
    public final static String MERCHANT_ID = "merchant_id__";
    public final static String MERCHANT_REGISTRATION_ID = "merchant_registration_id__";
    public final static String MERCHANT_NAME = "merchant_name__";
    public final static String OUTLET_ID = "outlet_id__";
    public final static String OUTLET_NAME = "outlet_name__";
    public final static String OUTLET_ADDRESS = "outlet_address__";
    public final static String OUTLET_TEL = "outlet_tel__";
    public final static String OUTLET_FAX = "outlet_fax__";
    public final static String HEADER_RECEIPT_1 = "header_receipt_1___";
    public final static String HEADER_RECEIPT_2 = "header_receipt_2___";
    public final static String HEADER_RECEIPT_3 = "header_receipt_3___";
    public final static String HEADER_RECEIPT_4 = "header_receipt_4___";
    public final static String HEADER_RECEIPT_5 = "header_receipt_5___";
    public final static String FOOTER_RECEIPT_1 = "footer_receipt_1___";
    public final static String FOOTER_RECEIPT_2 = "footer_receipt_2___";
    public final static String FOOTER_RECEIPT_3 = "footer_receipt_3___";
    public final static String FOOTER_RECEIPT_4 = "footer_receipt_4___";
    public final static String FOOTER_RECEIPT_5 = "footer_receipt_5___";
    public final static String RUN_NO = "run_no____";


    /**
     * The create statement includes the terminal SST and merchant registration id columns. The insert
     * binds both, and the read requires the registration id.
     */
    public final static String QUERY = ""
            + "CREATE TABLE IF NOT EXISTS "+TABLE+"("
            + ITEM_ID+" INTEGER PRIMARY KEY,"
            + CASHIER_ID+" TEXT,"
            + CASHIER_NAME+" TEXT,"
            + TERMINAL+" TEXT,"
            + TERMINAL_SST+" TEXT,"
            + MERCHANT_ID+" TEXT,"
            + MERCHANT_REGISTRATION_ID+" TEXT,"
            + MERCHANT_NAME+" TEXT,"
            + OUTLET_ID+" TEXT,"
            + OUTLET_NAME+" TEXT,"
            + OUTLET_ADDRESS+" TEXT,"
            + OUTLET_TEL+" TEXT,"
            + OUTLET_FAX+" TEXT,"
            + HEADER_RECEIPT_1+" TEXT,"
            + HEADER_RECEIPT_2+" TEXT,"
            + HEADER_RECEIPT_3+" TEXT,"
            + HEADER_RECEIPT_4+" TEXT,"
            + HEADER_RECEIPT_5+" TEXT,"
            + FOOTER_RECEIPT_1+" TEXT,"
            + FOOTER_RECEIPT_2+" TEXT,"
            + FOOTER_RECEIPT_3+" TEXT,"
            + FOOTER_RECEIPT_4+" TEXT,"
            + FOOTER_RECEIPT_5+" TEXT,"
            + RUN_NO+" INTEGER );"
            ;

    //INSERT
    public static void insertCashier(DownloadedDataSqlHelper dataSqlHelper, MdlCashierInfo mdl){
        // Adds one row and removes none; the updates below then apply to every row, while
        // getCashierCurr reads only the first one the query returns.
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("Cashier_Constant insertCashier");
        // InsertHelper looks up column positions by name in the table; item_id is not bound, so
        // SQLite fills it in as the integer primary key.
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db,TABLE);

        ih.prepareForInsert();
        ih.bind(ih.getColumnIndex(CASHIER_ID),mdl.getId());
        ih.bind(ih.getColumnIndex(CASHIER_NAME),mdl.getNameCashier());
        ih.bind(ih.getColumnIndex(TERMINAL), mdl.getTerminal());
        // The rate is stored as text, e.g. 6.0 is written as "6.0", and getCashier parses it back
        // to 6.0.
        ih.bind(ih.getColumnIndex(TERMINAL_SST), String.valueOf(mdl.getSst_instance()));
        ih.bind(ih.getColumnIndex(MERCHANT_ID), mdl.getMerchantId());
        ih.bind(ih.getColumnIndex(MERCHANT_REGISTRATION_ID), mdl.getBusinessRegisterId());
        ih.bind(ih.getColumnIndex(MERCHANT_NAME), mdl.getMerchantName());
        ih.bind(ih.getColumnIndex(OUTLET_ID), mdl.getOutletId());
        ih.bind(ih.getColumnIndex(OUTLET_NAME), mdl.getOutletName());
        ih.bind(ih.getColumnIndex(OUTLET_ADDRESS), mdl.getOutletAddress());
        ih.bind(ih.getColumnIndex(OUTLET_TEL), mdl.getOutletTel());
        ih.bind(ih.getColumnIndex(OUTLET_FAX), mdl.getOutletFax());
        ih.bind(ih.getColumnIndex(HEADER_RECEIPT_1), mdl.getHeaderReceipt1());
        ih.bind(ih.getColumnIndex(HEADER_RECEIPT_2), mdl.getHeaderReceipt2());
        ih.bind(ih.getColumnIndex(HEADER_RECEIPT_3), mdl.getHeaderReceipt3());
        ih.bind(ih.getColumnIndex(HEADER_RECEIPT_4), mdl.getHeaderReceipt4());
        ih.bind(ih.getColumnIndex(HEADER_RECEIPT_5), mdl.getHeaderReceipt5());
        ih.bind(ih.getColumnIndex(FOOTER_RECEIPT_1), mdl.getFooterReceipt1());
        ih.bind(ih.getColumnIndex(FOOTER_RECEIPT_2), mdl.getFooterReceipt2());
        ih.bind(ih.getColumnIndex(FOOTER_RECEIPT_3), mdl.getFooterReceipt3());
        ih.bind(ih.getColumnIndex(FOOTER_RECEIPT_4), mdl.getFooterReceipt4());
        ih.bind(ih.getColumnIndex(FOOTER_RECEIPT_5), mdl.getFooterReceipt5());
        ih.bind(ih.getColumnIndex(RUN_NO), mdl.getRunNo());
        ih.execute();

        dataSqlHelper.closeDatabaseInstance(dataSqlHelper,db, TAG);
    }

    //UPDATE DETAIL CASHIER ONLY
    public static void updateCashierDetail(DownloadedDataSqlHelper dataSqlHelper, MdlCashierInfo mdl){
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("Cashier_Constant updateCashierDetail");

        // With no WHERE clause, id and name are replaced on every row, leaving the terminal,
        // merchant, outlet and run-number columns untouched.
        String QUERY =  "UPDATE "+TABLE
                + " SET "+CASHIER_ID+" = ?,"
                + CASHIER_NAME+" = ?;"
                ;

        db.execSQL(QUERY, new Object[]{mdl.getId(), mdl.getNameCashier()});
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
    }

    //SELECT
    public static final MdlCashierInfo getCashier(Cursor c){

        // Maps the cursor's current row, so the caller must have moved onto a row first.
        // getColumnIndexOrThrow throws if any other column is missing from the result. When the
        // SST column is present, its text goes through Double.parseDouble, and a value that isn't
        // numeric text makes it throw NumberFormatException.
        MdlCashierInfo cashier = new MdlCashierInfo();

        cashier.setId(c.getString(c.getColumnIndexOrThrow(Cashier_Constant.CASHIER_ID)));
        cashier.setNameCashier(c.getString(c.getColumnIndexOrThrow(Cashier_Constant.CASHIER_NAME)));
        cashier.setTerminal(c.getString(c.getColumnIndexOrThrow(Cashier_Constant.TERMINAL)));

        // The SST column may be absent from the table
        if(c.getColumnIndex(TERMINAL_SST) != -1) cashier.setSst_instance(Double.parseDouble(c.getString(c.getColumnIndexOrThrow(Cashier_Constant.TERMINAL_SST))));
        else cashier.setSst_instance(0.0);


        cashier.setMerchantId(c.getString(c.getColumnIndexOrThrow(Cashier_Constant.MERCHANT_ID)));
        cashier.setBusinessRegisterId(c.getString(c.getColumnIndexOrThrow(Cashier_Constant.MERCHANT_REGISTRATION_ID)));
        cashier.setMerchantName(c.getString(c.getColumnIndexOrThrow(Cashier_Constant.MERCHANT_NAME)));
        cashier.setOutletId(c.getString(c.getColumnIndexOrThrow(Cashier_Constant.OUTLET_ID)));
        cashier.setOutletName(c.getString(c.getColumnIndexOrThrow(Cashier_Constant.OUTLET_NAME)));
        cashier.setOutletAddress(c.getString(c.getColumnIndexOrThrow(Cashier_Constant.OUTLET_ADDRESS)));
        cashier.setOutletTel(c.getString(c.getColumnIndexOrThrow(Cashier_Constant.OUTLET_TEL)));
        cashier.setOutletFax(c.getString(c.getColumnIndexOrThrow(Cashier_Constant.OUTLET_FAX)));
        cashier.setHeaderReceipt1(c.getString(c.getColumnIndexOrThrow(Cashier_Constant.HEADER_RECEIPT_1)));
        cashier.setHeaderReceipt2(c.getString(c.getColumnIndexOrThrow(Cashier_Constant.HEADER_RECEIPT_2)));
        cashier.setHeaderReceipt3(c.getString(c.getColumnIndexOrThrow(Cashier_Constant.HEADER_RECEIPT_3)));
        cashier.setHeaderReceipt4(c.getString(c.getColumnIndexOrThrow(Cashier_Constant.HEADER_RECEIPT_4)));
        cashier.setHeaderReceipt5(c.getString(c.getColumnIndexOrThrow(Cashier_Constant.HEADER_RECEIPT_5)));
        cashier.setFooterReceipt1(c.getString(c.getColumnIndexOrThrow(Cashier_Constant.FOOTER_RECEIPT_1)));
        cashier.setFooterReceipt2(c.getString(c.getColumnIndexOrThrow(Cashier_Constant.FOOTER_RECEIPT_2)));
        cashier.setFooterReceipt3(c.getString(c.getColumnIndexOrThrow(Cashier_Constant.FOOTER_RECEIPT_3)));
        cashier.setFooterReceipt4(c.getString(c.getColumnIndexOrThrow(Cashier_Constant.FOOTER_RECEIPT_4)));
        cashier.setFooterReceipt5(c.getString(c.getColumnIndexOrThrow(Cashier_Constant.FOOTER_RECEIPT_5)));
        cashier.setRunNo(c.getInt(c.getColumnIndexOrThrow(Cashier_Constant.RUN_NO)));


        return cashier;
    }


    /**
     * Returns the first row the query yields, or null when the table is empty, so callers must
     * handle null.
     */
    public static MdlCashierInfo getCashierCurr(DownloadedDataSqlHelper dataSqlHelper){
        MdlCashierInfo toReturn = null;

        String QUERY = "SELECT * FROM "+TABLE+";";
        SQLiteDatabase database = dataSqlHelper.getReadableDatabase_("Cashier_Constant getCashierCurr");

        Cursor c = database.rawQuery(QUERY,null);
        if(c!=null){
            if(c.moveToFirst()){
                toReturn = getCashier(c);
            }

            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper,database,TAG);
        database.close();

        return toReturn;

    }

    /**
     * One model per row, or an empty list for an empty table.
     */
    public static List<MdlCashierInfo> getAllCashier(DownloadedDataSqlHelper dataSqlHelper){
        List<MdlCashierInfo> toReturn = new ArrayList<>();

        String QUERY = "SELECT * FROM "+TABLE+";";

        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("Cashier_Constant getAllCashier");
        Cursor c = db.rawQuery(QUERY, null);
        if(c!=null){
            if(c.moveToFirst()){
                do {
                    toReturn.add(getCashier(c));
                } while (c.moveToNext());
            }
            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper,db,TAG);
        db.close();

        return toReturn;
    }


    //UPDATE

    public static MdlCashierInfo updateRunNoCashierOnId(DownloadedDataSqlHelper dataSqlHelper){

        // The increment happens inside SQL, so every row goes up by one in a single statement,
        // e.g. 41 becomes 42; a NULL run number stays NULL because NULL+1 is NULL in SQLite.
        String QUERY = "UPDATE "+TABLE
                +" SET " +RUN_NO+" = " +RUN_NO+"+1"+
                ";";
        SQLiteDatabase database = dataSqlHelper.getWritableDatabase_("Cashier_Constant updateRunNoCashierOnId");
        database.execSQL(QUERY);
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, database, TAG);

        // Re-read after the write has been handed back, so the model carries the incremented
        // value, or is null if the table has no rows.
        return getCashierCurr(dataSqlHelper);
    }

    public static MdlCashierInfo updateOnSyncRunNoCashierOnId(DownloadedDataSqlHelper dataSqlHelper, int runNo){

        // runNo is an int concatenated straight into the statement, so 100 yields SET run_no____ =
        // 100, overwriting every row's value with the synced one.
        String QUERY = "UPDATE "+TABLE
                +" SET " +RUN_NO+" = " +runNo+
                ";";
        SQLiteDatabase database = dataSqlHelper.getWritableDatabase_("Cashier_Constant updateOnSyncRunNoCashierOnId");
        database.execSQL(QUERY);
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, database, TAG);

        return getCashierCurr(dataSqlHelper);
    }

    /**
     * Rewrites the merchant, outlet, SST and receipt text on every row, leaving cashier id, name,
     * terminal, merchant id, outlet id and run number as they are.
     */
    public static void updateTerminal(DownloadedDataSqlHelper dataSqlHelper, MdlCashierInfo cashierInfo){

        String QUERY = "UPDATE "+TABLE
                + " SET "+MERCHANT_NAME+" = ?, "
                + MERCHANT_REGISTRATION_ID+" = ?, "
                + OUTLET_NAME+" = ?, "
                + OUTLET_ADDRESS+" = ?, "
                + OUTLET_TEL+" = ?, "
                + OUTLET_FAX+" = ?, "
                + TERMINAL_SST+" = ?, "
                + HEADER_RECEIPT_1+" = ?, "
                + HEADER_RECEIPT_2+" = ?, "
                + HEADER_RECEIPT_3+" = ?, "
                + HEADER_RECEIPT_4+" = ?, "
                + HEADER_RECEIPT_5+" = ?, "
                + FOOTER_RECEIPT_1+" = ?, "
                + FOOTER_RECEIPT_2+" = ?, "
                + FOOTER_RECEIPT_3+" = ?, "
                + FOOTER_RECEIPT_4+" = ?, "
                + FOOTER_RECEIPT_5+" = ?;"

                ;
        // The order here must follow the placeholders in the statement one for one; SST is bound
        // as text as in the insert, e.g. 8.0 as "8.0".
        Object[] args = new Object[]{
                cashierInfo.getMerchantName(),
                cashierInfo.getBusinessRegisterId(),
                cashierInfo.getOutletName(),
                cashierInfo.getOutletAddress(),
                cashierInfo.getOutletTel(),
                cashierInfo.getOutletFax(),
                String.valueOf(cashierInfo.getSst_instance()),
                cashierInfo.getHeaderReceipt1(),
                cashierInfo.getHeaderReceipt2(),
                cashierInfo.getHeaderReceipt3(),
                cashierInfo.getHeaderReceipt4(),
                cashierInfo.getHeaderReceipt5(),
                cashierInfo.getFooterReceipt1(),
                cashierInfo.getFooterReceipt2(),
                cashierInfo.getFooterReceipt3(),
                cashierInfo.getFooterReceipt4(),
                cashierInfo.getFooterReceipt5()
        };
        SQLiteDatabase database = dataSqlHelper.getWritableDatabase_("Cashier_Constant updateTerminal");
        database.execSQL(QUERY, args);
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, database, TABLE);

        // Re-reads the row only to log it; the method returns nothing.
        MdlCashierInfo cashierInfo1 = getCashierCurr(dataSqlHelper);
        Log.d(TAG, "updateTerminal: "+cashierInfo1);
    }


    public static void deleteCashierDetail(DownloadedDataSqlHelper dataSqlHelper){
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("Cashier_Constant deleteCashierDetail");

        // Blanks cashier id and name to empty strings on every row instead of deleting, so
        // terminal, merchant, outlet settings and the run number survive for the next cashier.
        String QUERY = "UPDATE " + TABLE
                + " SET " + CASHIER_ID + " = '',"
                + CASHIER_NAME + " = ''"
                + "";
        db.execSQL(QUERY);

        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
    }


    //RESET / DELETE
    public static void deleteAllCashier(DownloadedDataSqlHelper dataSqlHelper){
        // Removes every row, including terminal and run-number data, so getCashierCurr returns
        // null until insertCashier runs again.
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("Cashier_Constant deleteAllCashier");
        String QUERY = "DELETE FROM "+TABLE+";";
        db.execSQL(QUERY);
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper,db, TAG);
    }
}

/*
 * Seeds a Robolectric app with a fixed terminal identity. activate replaces the cashier table's
 * rows with one MdlCashierInfo built from the constants and stores its device id in the
 * merchant-branch preferences. addCashiers replaces the cashier list with two login rows. Each
 * method opens its own DownloadedDataSqlHelper and closes it before returning.
 */
package com.dortaren.ezypos_prod.testsupport;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.CashierList_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;

/**
 * The shared test identity written the way licence activation and the cashier download write it,
 * for tests of jobs behind the licence.
 */
public final class TestTerminal {

    public static final String MERCHANT_ID = "M100";
    public static final String MERCHANT_NAME = "Demo Merchant";
    public static final String OUTLET_ID = "OUT01";
    public static final String OUTLET_NAME = "Main Outlet";
    public static final String TERMINAL = "T01";
    public static final String DEVICE_ID = "DEVICE-0001";

    private TestTerminal() {
    }

    /** The terminal row (as GETActivateLicenseOnTerminal stores it) and pref current_device_id. */
    public static MdlCashierInfo activate(Context context) {
        MdlCashierInfo cashierInfo = new MdlCashierInfo();
        cashierInfo.setId("");
        cashierInfo.setTerminal(TERMINAL);
        cashierInfo.setMerchantId(MERCHANT_ID);
        cashierInfo.setMerchantName(MERCHANT_NAME);
        cashierInfo.setOutletId(OUTLET_ID);
        cashierInfo.setOutletName(OUTLET_NAME);
        cashierInfo.setOutletAddress("");
        cashierInfo.setOutletTel("");
        cashierInfo.setOutletFax("");
        // The terminal starts at run number 1, with empty header and footer lines and an SST rate
        // of 6.0.
        cashierInfo.setRunNo(1);
        cashierInfo.setHeaderReceipt1("");
        cashierInfo.setHeaderReceipt2("");
        cashierInfo.setHeaderReceipt3("");
        cashierInfo.setHeaderReceipt4("");
        cashierInfo.setHeaderReceipt5("");
        cashierInfo.setFooterReceipt1("");
        cashierInfo.setFooterReceipt2("");
        cashierInfo.setFooterReceipt3("");
        cashierInfo.setFooterReceipt4("");
        cashierInfo.setFooterReceipt5("");
        cashierInfo.setSst_instance(6.0);
        cashierInfo.setDeviceId(DEVICE_ID);

        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
        // Deleting first means repeated calls leave a single terminal row.
        Cashier_Constant.deleteAllCashier(dataSqlHelper);
        Cashier_Constant.insertCashier(dataSqlHelper, cashierInfo);
        // The helper is closed before the preference write, which does not use the database.
        dataSqlHelper.closeDatabase(dataSqlHelper, "TestTerminal");

        EzyPosApplication.getSharedPreferences_Merchant_Branch().edit()
                .putString("current_device_id", cashierInfo.getDeviceId()).commit();
        // Returns the same object that was stored, so tests can read back the identity they
        // activated.
        return cashierInfo;
    }

    /** The outlet's cashier list (alice/1234, bob/5678) as the cashier download stores it. */
    public static void addCashiers(Context context) {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
        // Cleared first, so repeated calls do not pile up duplicate logins.
        CashierList_Constant.deleteAll(dataSqlHelper);
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("TestTerminal");
        // One compiled statement is reused for every row. The column order here fixes the order of
        // each row's values: code, username, password.
        SQLiteStatement insert = db.compileStatement("INSERT INTO " + CashierList_Constant.TABLE + "("
                + CashierList_Constant.CASHIER_CODE + "," + CashierList_Constant.USERNAME + ","
                + CashierList_Constant.PASSWORD + ") VALUES (?,?,?);");
        String[][] cashiers = {{"C001", "alice", "1234"}, {"C002", "bob", "5678"}};
        for (String[] cashier : cashiers) {
            // Binding all arguments again replaces the previous row's values before each execute.
            insert.bindAllArgsAsStrings(cashier);
            insert.execute();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, "TestTerminal");
        dataSqlHelper.closeDatabase(dataSqlHelper, "TestTerminal");
    }
}

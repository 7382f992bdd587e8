/*
 * Defines the cart customer table, which holds customer records tied to a receipt id, and the
 * static routines that write and read it through the shared DownloadedDataSqlHelper.
 * createCustomerForNewReceipt inserts a walk-in customer row for a new receipt.
 * updateCustomerForCurrReceipt later rewrites that row either with member details or back to
 * walk-in defaults. getCustomerOnReceipt reads it back through the cursor mapper getCustomer. Each
 * database routine opens a connection from the helper for its own statement and then closes it.
 */
package com.dortaren.ezypos_prod.sqlite_helper.cart_package;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dortaren.ezypos_prod.models.cart.MdlCustomerInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

public final class CartCustomer_Constant {

    private final static String TAG = "CartCustomer_Constant";

    //____________________________ cart_customer table
    public final static String TABLE = "cart_customer_super_seven";
    public final static String ITEM_ID = "item_id";
    public final static String RECEIPT_ID = "receipt_id";
    public final static String CARDNO = "card_no";
    public final static String NAME = "name_cus";
    public final static String PHONE = "phone_";
    public final static String EMAIL = "email_";
    public final static String DOB = "dob_";
    public final static String MEMBER_LEVEL = "member_level_";
    public final static String MEMBER_LEVEL_NAME = "member_level_name_";
    public final static String IS_WALK_IN_CUSTOMER = "is_walk_in_customer";
    //_______________________ default walk in customer
    public static final String WALK_IN_CUSTOMER = "WALK IN CUSTOMER";

    /**
     * ITEM_ID is INTEGER PRIMARY KEY, so SQLite fills it in when an insert leaves it unbound;
     * receipt_id has no unique constraint, so the schema itself allows several rows for one
     * receipt.
     */
    public static final String QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE
            + "(" + ITEM_ID + " INTEGER PRIMARY KEY,"
            + RECEIPT_ID + " TEXT,"
            + CARDNO + " TEXT,"
            + NAME + " TEXT,"
            + PHONE + " TEXT,"
            + EMAIL + " TEXT,"
            + DOB + " TEXT,"
            + MEMBER_LEVEL + " INTEGER,"
            + MEMBER_LEVEL_NAME + " TEXT,"
            + IS_WALK_IN_CUSTOMER + " INTEGER"
            + ");";

    /*Operation functions*/
    // insert customer data on receipt
    public static void insertCartCustomer(final DownloadedDataSqlHelper dataSqlHelper, final MdlCustomerInfo mdl) {
        final SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("CartCustomer_Constant insertCartCustomer");
        final DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, CartCustomer_Constant.TABLE);
        // prepareForInsert must come before the binds, and execute then inserts the bound row;
        // item_id is never bound, so SQLite assigns it.
        ih.prepareForInsert();
        ih.bind(ih.getColumnIndex(CartCustomer_Constant.RECEIPT_ID), mdl.getReceiptNo());
        ih.bind(ih.getColumnIndex(CartCustomer_Constant.CARDNO), mdl.getCardNo());
        ih.bind(ih.getColumnIndex(CartCustomer_Constant.NAME), mdl.getName());
        ih.bind(ih.getColumnIndex(CartCustomer_Constant.PHONE), mdl.getPhone());
        ih.bind(ih.getColumnIndex(CartCustomer_Constant.EMAIL), mdl.getEmail());
        ih.bind(ih.getColumnIndex(CartCustomer_Constant.DOB), mdl.getDob());
        // The column is INTEGER, so the flag is stored as 1 or 0; getCustomer treats only 1 as
        // walk-in.
        ih.bind(ih.getColumnIndex(CartCustomer_Constant.IS_WALK_IN_CUSTOMER), mdl.isWalkInCustomer() ? 1 : 0);
        ih.bind(ih.getColumnIndex(CartCustomer_Constant.MEMBER_LEVEL), mdl.getMember_level());
        ih.bind(ih.getColumnIndex(CartCustomer_Constant.MEMBER_LEVEL_NAME), mdl.getMember_level_name());
        ih.execute();
        // Closes only this connection; the helper stays usable for later calls.
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
    }

    //__ cursor builder
    public static MdlCustomerInfo getCustomer(final Cursor c) {
        // Maps the row the cursor is on, so the caller must have moved it onto a row first;
        // getColumnIndexOrThrow throws IllegalArgumentException if the query did not select one of
        // these columns.
        final MdlCustomerInfo res = new MdlCustomerInfo(c.getString(c.getColumnIndexOrThrow(CartCustomer_Constant.CARDNO)),
                c.getString(c.getColumnIndexOrThrow(CartCustomer_Constant.NAME)));
        res.setReceiptNo(c.getString(c.getColumnIndexOrThrow(CartCustomer_Constant.RECEIPT_ID)));
        res.setPhone(c.getString(c.getColumnIndexOrThrow(CartCustomer_Constant.PHONE)));
        res.setEmail(c.getString(c.getColumnIndexOrThrow(CartCustomer_Constant.EMAIL)));
        res.setDob(c.getString(c.getColumnIndexOrThrow(CartCustomer_Constant.DOB)));
        // Any stored value other than 1, including 0 or NULL read as 0, gives false.
        res.setWalkInCustomer(c.getInt(c.getColumnIndexOrThrow(CartCustomer_Constant.IS_WALK_IN_CUSTOMER)) == 1);
        res.setMember_level(c.getInt(c.getColumnIndexOrThrow(CartCustomer_Constant.MEMBER_LEVEL)));
        res.setMember_level_name(c.getString(c.getColumnIndexOrThrow(CartCustomer_Constant.MEMBER_LEVEL_NAME)));
        return res;
    }

    //__ get customer on current receipt
    public static MdlCustomerInfo getCustomerOnReceipt(final DownloadedDataSqlHelper dataSqlHelper,
                                                       final String receiptId) {
        MdlCustomerInfo mdl = null;
        final SQLiteDatabase database = dataSqlHelper.getReadableDatabase_("CartCustomer_Constant getCustomerOnReceipt");
        try {
            final String QUERY_SELECT = "SELECT * FROM " + TABLE +
                    " WHERE " + RECEIPT_ID + " = ?;";
            // String.valueOf turns a null id into the text "null", so a null id matches only rows
            // stored with that text.
            final Cursor c = database.rawQuery(QUERY_SELECT, new String[]{String.valueOf(receiptId)});
            // Only the first matching row is read; with no match, mdl stays null.
            if (c != null) if (c.moveToFirst()) mdl = CartCustomer_Constant.getCustomer(c);
            if (c != null) c.close();
        } catch (SQLException ignored) {
        } finally {
            // Runs whether the query succeeds or a SQLException is swallowed; in that second case
            // null is returned.
            dataSqlHelper.closeDatabaseInstance(dataSqlHelper, database, TAG);
        }
        return mdl;
    }

    //__ create default customer data for current receipt
    public static MdlCustomerInfo createCustomerForNewReceipt(final DownloadedDataSqlHelper dataSqlHelper,
                                                              final String receiptID, final String customerName, final String customerContact) {
        // The constructor gets the passed name or, when it is empty, the walk-in label; the later
        // setName stores that same name.
        final MdlCustomerInfo res = new MdlCustomerInfo("",
                customerName.length() == 0 ? WALK_IN_CUSTOMER : customerName);
        // customerName must not be null, since length() is called on it; an empty name becomes
        // WALK IN CUSTOMER and a non-empty one is kept as given.
        res.setReceiptNo(receiptID);
        res.setCardNo("");
        res.setName(customerName.length() == 0 ? WALK_IN_CUSTOMER : customerName);
        res.setPhone(customerContact);
        res.setEmail("");
        res.setDob("");
        // The row is flagged walk-in even when a name or contact was passed, and gets member level
        // 2 with an empty card number, email, birth date and level name.
        res.setWalkInCustomer(true);
        res.setMember_level(2);
        res.setMember_level_name("");
        // Persists the row before returning, so the returned object matches what was inserted.
        insertCartCustomer(dataSqlHelper, res);
        return res;
    }

    //__ update customer data for current receipt
    public static void updateCustomerForCurrReceipt(final DownloadedDataSqlHelper dataSqlHelper,
                                                    final String receiptID, final MdlCustomerInfo customerInfo) {
        final String QUERY_UPDATE;
        final Object[] bindArgs;
        // Member branch: seven placeholders, bound in the order card, name, phone, email, birth
        // date, level name, receipt id; the member level is concatenated into the SQL as a number
        // instead of bound.
        if (!customerInfo.isWalkInCustomer()) {
            QUERY_UPDATE = "UPDATE " + TABLE +
                    " SET " + CARDNO + " = ?" +
                    ", " + NAME + " = ?" +
                    ", " + PHONE + " = ?" +
                    ", " + EMAIL + " = ?" +
                    ", " + DOB + " = ?," +
                    IS_WALK_IN_CUSTOMER + " = 0, " +
                    MEMBER_LEVEL + " = " + customerInfo.getMember_level() + ", " +
                    MEMBER_LEVEL_NAME + " = ? " +
                    "WHERE " + RECEIPT_ID + " = ?;";
            // The order must match the placeholders above, so moving a column in the SET list
            // means moving its value here too.
            bindArgs = new Object[]{customerInfo.getCardNo(), customerInfo.getName(), customerInfo.getPhone(),
                    customerInfo.getEmail(), customerInfo.getDob(), customerInfo.getMember_level_name(), receiptID};
        } else {
            // Walk-in branch: card, email and birth date are cleared, the name is reset to the
            // walk-in label and the member level set to 1. Only phone and receipt id are bound,
            // and the level name column is left as it was.
            QUERY_UPDATE = "UPDATE " + TABLE +
                    " SET " + CARDNO + " = ''" +
                    ", " + NAME + " = '" + WALK_IN_CUSTOMER + "'" +
                    ", " + PHONE + " = ?" +
                    ", " + EMAIL + " = ''" +
                    ", " + DOB + " = ''," +
                    IS_WALK_IN_CUSTOMER + " = 1," +
                    MEMBER_LEVEL + " = 1" +
                    " WHERE " + RECEIPT_ID + " = ?;";
            bindArgs = new Object[]{customerInfo.getPhone(), receiptID};
        }
        final SQLiteDatabase database = dataSqlHelper.getWritableDatabase_("CartCustomer_Constant updateCustomerForCurrReceipt");
        // Updates every row with this receipt id; if there is none, nothing changes and no row is
        // created.
        database.execSQL(QUERY_UPDATE, bindArgs);
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, database, TAG);
    }

    //__ delete customer data on specific receipt
    public static void deleteCustomerOnReceipt(final DownloadedDataSqlHelper dataSqlHelper,
                                               final String receiptID) {
        final SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("CartCustomer_Constant deleteCustomerOnReceipt");
        // Removes every customer row for the receipt; a receipt with none is left unchanged.
        db.execSQL("DELETE FROM " + TABLE + " WHERE " + RECEIPT_ID + " = ?;", new Object[]{receiptID});
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
    }
}

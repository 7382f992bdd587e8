/*
 * Stores sales receipts for the point-of-sale cart in a local SQLite table and maps its rows to
 * and from MdlCartReceipt. New receipts are numbered from the cashier's run number, given an ID
 * built from outlet, terminal and run number, cleared of any old row with that ID, then inserted
 * and read back in full through getReceiptOnId. Later calls move a receipt through the
 * STATUS_RECEIPT values, record payment, voucher and payment-gateway references, and stamp a
 * closing number when the day's sales are closed. Every method here except
 * updateReceiptStatusForClosingFromRunNo opens a database instance from the
 * DownloadedDataSqlHelper it is given. It hands that instance back through closeDatabaseInstance.
 * Delete methods also clear matching rows in the product, customer, voucher and modifier tables
 * keyed by receipt_id.
 */
package com.dortaren.ezypos_prod.sqlite_helper.cart_package;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlCustomerInfo;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class CartReceipt_Constant {

    /**
     * Log tag used by the error and debug lines in getReceiptOnId,
     * getReceiptOnStatusForCloseAction and updateReceiptPayment.
     */
    private static final String TAG = "CartReceipt_Constant";

    /**
     * Table name; insertCartReceipt and several queries also spell it out as a literal, so a
     * rename must change those strings too.
     */
    public final static String TABLE = "cart_receipt_super_seven";
    /**
     * Declared INTEGER PRIMARY KEY, so SQLite assigns it on insert; insertCartReceipt never
     * supplies it.
     */
    public final static String ITEM_ID = "item_id";
    /**
     * Built as outlet-terminal-run number, for example outlet id, a dash, terminal, a dash, then
     * the formatted run number; product, customer, voucher and modifier tables join on this text.
     */
    public final static String RECEIPT_ID = "receipt_id";
    /**
     * Read back with Double.parseDouble, so every row must hold numeric text here or
     * getCartReceipt throws.
     */
    public final static String RECEIPT_SST = "receipt_sst_";
    public final static String RECEIPT_SERVICE_CHARGES_TAX = "receipt_service_charge_tax_";
    public final static String REMARK = "remark_";
    /**
     * The trailing underscores are part of the real column name and must match the literal column
     * list in insertCartReceipt.
     */
    public final static String ORDER_NO = "order_no__";
    public final static String TABLE_NO = "table_no__";
    /**
     * Written empty at creation and later set by updateGkashReceiptReference; isExistReferenceNo
     * and updateGkashTrxnOnReferenceNo look rows up by it.
     */
    public final static String GKASH_RECEIPT_REFERENCE_NO = "gkash_receipt_reference";
    public final static String GKASH_TRANSACTION_NO = "gkash_trxn_no__";
    /**
     * Zero means the receipt has not been closed yet; getClosingNo skips zero and
     * getCountReceiptNotCloseByDay counts only zero rows.
     */
    public final static String CLOSING_NO = "closing_no_";
    public final static String PAYMENT_TYPE = "payment_type";
    /**
     * Stored as text and parsed with Float.parseFloat on read, so updateReceiptPayment must be
     * given numeric text.
     */
    public final static String PAYMENT_CASH_TOTAL = "payment_cash_total";
    public final static String INPUT_NON_CASH_TRANSACTION = "input_non_cash_transaction";
    /**
     * Holds a STATUS_RECEIPT value string; no check ties it to the enum, so updateReceiptStatus
     * can write any text.
     */
    public final static String STATUS = "status";
    /**
     * Integer counter per receipt; insertCartReceipt bumps it until no other row holds it.
     */
    public final static String RUN_NO = "run_no";
    /**
     * Optional on read: getCartReceipt only parses it when the cursor has this column.
     */
    public final static String CASH_VOUCHER_AMOUNT = "cash_voucher_amt__";
    /**
     * Optional on read; when the column is absent the model gets 0.
     */
    public final static String SPECIAL_EVENT_VOUCHER_AMOUNT = "special_event_voucher_amt__";

    public final static String PROMOTION = "promotion_";
    public final static String DISCOUNT = "discount_";
    /**
     * 1 is read as true and any other number as false by getCartReceipt; createNewReceipt writes
     * 0.
     */
    public final static String IS_DISCOUNT = "is_discount_";
    /**
     * When the cursor has no such column, getCartReceipt falls back to "STANDARD".
     */
    public final static String ORDER_TYPE = "order__type_";
    public final static String DELIVERY_FEE = "delivery__fee_";

    public final static String CASH_VOUCHER_SERIAL_NO = "cash__voucher__serial_no_";
    public final static String CREATED_DT = "created_dt";

    /**
     * Receipt lifecycle states as stored in the status column; the stored text can differ from the
     * constant name, for example POST stores "POSTED" and CLOSE stores "CLOSED".
     */
    public enum STATUS_RECEIPT {
        ONGOING("ONGOING"), PAID("PAID"), POST("POSTED"), CLOSE("CLOSED"), REFUNDED_CLOSE("REFUNDED_"), REFUNDED("REFUNDED");

        /**
         * Exact text written to and compared against the status column.
         */
        private String value;

        STATUS_RECEIPT(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Returning the stored value lets the enum be concatenated into SQL or strings and still
         * match the column text.
         */
        @Override
        public String toString() {
            return this.getValue();
        }
    }

    /**
     * Read with getColumnIndexOrThrow in getCartReceipt but neither created by QUERY nor written
     * by insertCartReceipt, so reads rely on the table holding it.
     */
    public final static String EXCHANGE_ITEM = "exchange_item";

    /**
     * Only the columns listed here are created; getCartReceipt also requires others such as
     * receipt_sst_, order_no__ and table_no__ via getColumnIndexOrThrow, so any table it reads
     * must hold those as well. The three text columns with DEFAULT '' stay empty when an insert
     * leaves them out.
     */
    public final static String QUERY =
            ("CREATE TABLE IF NOT EXISTS " + TABLE + "(")

                    + ITEM_ID + " INTEGER PRIMARY KEY,"
                    + RECEIPT_ID + " TEXT,"
                    + PAYMENT_TYPE + " TEXT,"
                    + PAYMENT_CASH_TOTAL + " TEXT,"
                    + INPUT_NON_CASH_TRANSACTION + " TEXT DEFAULT '',"
                    + GKASH_RECEIPT_REFERENCE_NO + " TEXT DEFAULT '',"
                    + GKASH_TRANSACTION_NO + " TEXT DEFAULT '',"
                    + STATUS + " TEXT,"
                    + RUN_NO + " INTEGER,"
                    + IS_DISCOUNT + " INTEGER, "
                    + PROMOTION + " TEXT, "
                    + DISCOUNT + " TEXT, "
                    + CLOSING_NO + " INTEGER, "
                    + CREATED_DT + " TEXT"
                    + ");";

    /**
     * Maps the cursor's current row to a model without moving the cursor, so callers must position
     * it first. Columns read with getColumnIndexOrThrow must exist or IllegalArgumentException is
     * thrown; optional columns are probed with getColumnIndex, which returns -1 when absent, and
     * get defaults. Number columns stored as text are parsed, so a null or non-numeric value there
     * throws.
     */
    public static final MdlCartReceipt getCartReceipt(Cursor c) {
        MdlCartReceipt product = new MdlCartReceipt();
        product.setItemID(c.getInt(c.getColumnIndexOrThrow(ITEM_ID)));
        product.setReceiptID(c.getString(c.getColumnIndexOrThrow(RECEIPT_ID)));
        // Double.parseDouble of a null string throws, so a row without a tax value cannot be read.
        product.setSst_percent(Double.parseDouble(c.getString(c.getColumnIndexOrThrow(RECEIPT_SST))));

        // Only cursors whose query returned this column get its value; others default to 0.0
        // service charges.
        if (c.getColumnIndex(RECEIPT_SERVICE_CHARGES_TAX) != -1) {
            product.setServiceCharges(Double.parseDouble(c.getString(c.getColumnIndexOrThrow(RECEIPT_SERVICE_CHARGES_TAX))));
        } else {
            product.setServiceCharges(0.0);
        }

        if (c.getColumnIndex(REMARK) != -1) {
            product.setRemark(c.getString(c.getColumnIndexOrThrow(REMARK)));
        } else {
            product.setRemark("");
        }

        if (c.getColumnIndex(SPECIAL_EVENT_VOUCHER_AMOUNT) != -1) {
            product.setSpecialVoucherEvent(Double.parseDouble(c.getString(c.getColumnIndexOrThrow(SPECIAL_EVENT_VOUCHER_AMOUNT))));
        } else {
            product.setSpecialVoucherEvent(0);
        }

        product.setOrderNo(c.getString(c.getColumnIndexOrThrow(ORDER_NO)));
        product.setTableNo(c.getString(c.getColumnIndexOrThrow(TABLE_NO)));
        product.setGkashReceiptReferenceNo(c.getString(c.getColumnIndexOrThrow(GKASH_RECEIPT_REFERENCE_NO)));
        product.setGkashTrxnNo(c.getString(c.getColumnIndexOrThrow(GKASH_TRANSACTION_NO)));

        product.setPaymentType(c.getString(c.getColumnIndexOrThrow(PAYMENT_TYPE)));
        // Read unconditionally, so a cursor from a table without exchange_item fails here.
        product.setExchangeItem(c.getInt(c.getColumnIndexOrThrow(EXCHANGE_ITEM)));
        // Text such as "12.5" becomes 12.5f; the column is written with String.valueOf of the
        // model's value, which keeps the format parseable.
        product.setPayment_cash_total(Float.parseFloat(c.getString(c.getColumnIndexOrThrow(PAYMENT_CASH_TOTAL))));


        product.setStatus(c.getString(c.getColumnIndexOrThrow(STATUS)));
        product.setRun_no(c.getInt(c.getColumnIndexOrThrow(RUN_NO)));
        product.setInputNonCashTransaction(c.getString(c.getColumnIndexOrThrow(INPUT_NON_CASH_TRANSACTION)));
        // 1 maps to true; 0, or any other stored number, maps to false.
        product.setDiscountInAmount(c.getInt(c.getColumnIndexOrThrow(IS_DISCOUNT)) == 1);
        // Promotion and discount are stored as text and parsed as floats, so a row created without
        // them throws NumberFormatException or NullPointerException here.
        product.setAmountPromotion(Float.parseFloat(c.getString(c.getColumnIndexOrThrow(PROMOTION))));
        product.setAmountDiscount(Float.parseFloat(c.getString(c.getColumnIndexOrThrow(DISCOUNT))));

        if (c.getColumnIndex(ORDER_TYPE) != -1)
            product.setOrderType(c.getString(c.getColumnIndexOrThrow(ORDER_TYPE)));
        else
            product.setOrderType("STANDARD");

        if (c.getColumnIndex(DELIVERY_FEE) != -1)
            product.setDeliveryFee(c.getDouble(c.getColumnIndexOrThrow(DELIVERY_FEE)));
        else
            product.setDeliveryFee(0);

        // With no such column the setter is not called, leaving whatever the model holds by
        // default.
        if (c.getColumnIndex(CASH_VOUCHER_SERIAL_NO) != -1)
            product.setCashVoucherSerialNo(c.getString(c.getColumnIndexOrThrow(CASH_VOUCHER_SERIAL_NO)));

        if (c.getColumnIndex(CASH_VOUCHER_AMOUNT) != -1)
            product.setCashVoucherAmount(Float.parseFloat(c.getString(c.getColumnIndexOrThrow(CASH_VOUCHER_AMOUNT))));

        product.setCreatedDate(c.getString(c.getColumnIndexOrThrow(CREATED_DT)));
        product.setClosingNo(c.getInt(c.getColumnIndexOrThrow(CLOSING_NO)));

        return product;
    }

    /**
     * Writes the model as a new row and returns it re-read through getReceiptOnId, so the result
     * carries the database item ID plus products and customer. The model's run number and receipt
     * ID may be changed by the loop below before the insert.
     */
    private static MdlCartReceipt insertCartReceipt(DownloadedDataSqlHelper dataSqlHelper, MdlCashierInfo cashierInfo, MdlCartReceipt mdl) {

        // While another row already holds this run number, the run number moves up by one and
        // the receipt ID is rebuilt from it. Each new number is checked again. For example, run
        // 42 taken becomes 43, and so on until a free number is found. The rebuilt ID pads to
        // width 6, the same as createNewReceipt.
        while (isReceiptExistOnRunNo(dataSqlHelper, mdl.getRun_no())) {
            mdl.setRun_no(mdl.getRun_no() + 1);
            mdl.setReceiptID(cashierInfo.getOutletId() + "-" + cashierInfo.getTerminal() + "-" + Utils.generateReceiptIDWithoutUniqueCode((mdl.getRun_no()), 6));
        }

        // The write is made after the run-number search, on a separate database instance from
        // those opened by isReceiptExistOnRunNo.
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("CartReceipt_Constant insertCartReceipt");

        // Eighteen columns and eighteen placeholders; the values array below must keep the same
        // order. Columns left out, such as the gateway transaction number and non-cash input, take
        // their defaults.
        String QUERY = "INSERT INTO cart_receipt_super_seven (" +
                "receipt_id, " +
                "order_no__, " +
                "table_no__, " +
                "gkash_receipt_reference, " +
                "receipt_sst_, " +
                "receipt_service_charge_tax_, " +
                "remark_, " +
                "payment_type, " +
                "payment_cash_total, " +
                "status, " +
                "run_no, " +
                "closing_no_, " +
                "order__type_, " +
                "delivery__fee_, " +
                "is_discount_, " +
                "promotion_, " +
                "discount_, " +
                "created_dt) VALUES (" +
                "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" +
                ";";

        // Most values go in as text through String.valueOf, so a null model field becomes the
        // four-letter text "null"; service charges and run number go in as numbers.
        db.execSQL(QUERY, new Object[]{
                String.valueOf(mdl.getReceiptID()),
                String.valueOf(mdl.getOrderNo()),
                String.valueOf(mdl.getTableNo()),
                String.valueOf(mdl.getGkashReceiptReferenceNo()),
                String.valueOf(mdl.getSst_percent()),
                mdl.getServiceCharges(),
                String.valueOf(mdl.getRemark()),
                String.valueOf(mdl.getPaymentType()),
                String.valueOf(mdl.getPayment_cash_total()),
                String.valueOf(mdl.getStatus()),
                mdl.getRun_no(),
                String.valueOf(mdl.getClosingNo()),
                String.valueOf(mdl.getOrderType()),
                String.valueOf(mdl.getDeliveryFee()),
                String.valueOf(mdl.isDiscountInAmount() ? 1 : 0),
                String.valueOf(mdl.getAmountPromotion()),
                String.valueOf(mdl.getAmountDiscount()),
                String.valueOf(mdl.getCreatedDate())});
        // The instance is handed back before the read-back so getReceiptOnId can open its own.
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);

        // Reads back by the possibly bumped receipt ID; if the row cannot be found the caller
        // receives null.
        return getReceiptOnId(dataSqlHelper, mdl.getReceiptID());
    }

    /**
     * Builds an empty ONGOING retail receipt numbered one above the cashier's run number. For
     * example, a cashier run number of 41 gives run 42 and an ID ending in the formatted 42.
     * Monetary fields start at zero and the order type at "STANDARD".
     */
    public static MdlCartReceipt createNewReceipt(DownloadedDataSqlHelper dataSqlHelper, MdlCashierInfo cashierInfo) {
        MdlCartReceipt receipt = new MdlCartReceipt();

        // The same ID formula appears in insertCartReceipt and createNewReceiptForFnb; changing
        // one without the others makes bumped IDs differ in shape from fresh ones.
        receipt.setReceiptID(cashierInfo.getOutletId() + "-" + cashierInfo.getTerminal() + "-" + Utils.generateReceiptIDWithoutUniqueCode((cashierInfo.getRunNo() + 1), 6));
        receipt.setOrderNo("");
        receipt.setTableNo("");
        receipt.setPaymentType("");
        receipt.setPayment_cash_total(0);
        receipt.setStatus(STATUS_RECEIPT.ONGOING.getValue());
        receipt.setRun_no(cashierInfo.getRunNo() + 1);
        receipt.setGkashReceiptReferenceNo("");
        receipt.setGkashTrxnNo("");
        receipt.setInputNonCashTransaction("");
        receipt.setDiscountInAmount(false);
        receipt.setAmountDiscount(0);
        receipt.setAmountPromotion(0);

        receipt.setOrderType("STANDARD");
        receipt.setDeliveryFee(0.0);

        // Tax rate is copied from the cashier at creation time, so later tax changes do not alter
        // this receipt.
        receipt.setSst_percent(cashierInfo.getSst_instance());
        receipt.setServiceCharges(0.0);
        receipt.setClosingNo(0);

        Date createdDT = new Date();
        // Timestamp text to millisecond precision; getReceiptOnStatusForCloseAction orders
        // receipts by this text and getCountReceiptNotCloseByDay passes it to SQLite date().
        receipt.setCreatedDate(Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(createdDT));

        // Removes any earlier receipt with the same ID, along with its vouchers, products,
        // customer and modifiers, before inserting. The run-number check inside insertCartReceipt
        // still runs afterwards, because another row may hold run 42 under a different ID.
        deleteReceiptRecordOnId(dataSqlHelper, receipt.getReceiptID());
        return insertCartReceipt(dataSqlHelper, cashierInfo, receipt);
    }

    /**
     * Same as createNewReceipt but fills order number, table, remark, service charges, order type
     * and delivery fee from the caller. Like createNewReceipt, it wipes any old receipt with the
     * computed ID first.
     */
    public static MdlCartReceipt createNewReceiptForFnb(DownloadedDataSqlHelper dataSqlHelper, MdlCashierInfo cashierInfo, String orderNo, String tableNo, String remark, double serviceCharges, String orderType, double deliveryFee) {
        MdlCartReceipt receipt = new MdlCartReceipt();

        receipt.setReceiptID(cashierInfo.getOutletId() + "-" + cashierInfo.getTerminal() + "-" + Utils.generateReceiptIDWithoutUniqueCode((cashierInfo.getRunNo() + 1), 6));
        receipt.setOrderNo(orderNo);
        receipt.setTableNo(tableNo);
        receipt.setPaymentType("");
        receipt.setOrderType(orderType);
        receipt.setDeliveryFee(deliveryFee);
        receipt.setRemark(remark);
        receipt.setPayment_cash_total(0);
        receipt.setStatus(STATUS_RECEIPT.ONGOING.getValue());
        receipt.setRun_no(cashierInfo.getRunNo() + 1);
        receipt.setGkashReceiptReferenceNo("");
        receipt.setGkashTrxnNo("");
        receipt.setInputNonCashTransaction("");
        receipt.setDiscountInAmount(false);
        receipt.setAmountDiscount(0);
        receipt.setAmountPromotion(0);

        receipt.setSst_percent(cashierInfo.getSst_instance());
        receipt.setServiceCharges(serviceCharges);
        receipt.setClosingNo(0);

        Date createdDT = new Date();
        receipt.setCreatedDate(Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(createdDT));

        deleteReceiptRecordOnId(dataSqlHelper, receipt.getReceiptID());
        return insertCartReceipt(dataSqlHelper, cashierInfo, receipt);
    }

    /**
     * True when at least one row holds this run number, whatever its status or closing number. The
     * number is an int concatenated into the SQL, so no binding is needed.
     */
    public static boolean isReceiptExistOnRunNo(DownloadedDataSqlHelper dataSqlHelper, int runNo) {
        boolean isExist = false;
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("CartReceipt_Constant isReceiptExistOnRunNo");
        String QUERY =
                "SELECT " +
                        RUN_NO +
                        " FROM " +
                        TABLE +
                        " WHERE " +
                        RUN_NO + " = " + runNo +
                        ";";

        Cursor c = db.rawQuery(QUERY, null);
        // A row reached by moveToFirst is enough; the value itself is not read.
        if (c != null) {
            if (c.moveToFirst())
                isExist = true;
        }
        if (c != null)
            c.close();
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
        return isExist;
    }

    /**
     * Returns only the receipt row, without products or customer, or null when no row has this ID.
     * Use getReceiptOnId when the full cart is needed.
     */
    public static MdlCartReceipt getJustReceiptOnId(DownloadedDataSqlHelper dataSqlHelper, String receiptId) {
        MdlCartReceipt toReturn = null;
        SQLiteDatabase database = dataSqlHelper.getReadableDatabase_("CartReceipt_Constant getReceiptOnId");
        String QUERY =
                ("SELECT * FROM ")
                        + TABLE
                        + " WHERE "
                        + RECEIPT_ID + " = ?;";

        Cursor c = database.rawQuery(QUERY, new String[]{String.valueOf(receiptId)});
        if (c != null) {
            if (c.moveToFirst()) {
                toReturn = getCartReceipt(c);
            }
            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, database, TABLE);
        return toReturn;
    }

    /**
     * Returns the receipt with its product list and customer, or null when no row matches or an
     * SQLException occurs. All three queries share one readable instance, which the finally block
     * returns on every path, including the early returns.
     */
    public static MdlCartReceipt getReceiptOnId(DownloadedDataSqlHelper dataSqlHelper, String receiptId) {
        MdlCartReceipt toReturn = null;
        SQLiteDatabase database = dataSqlHelper.getReadableDatabase_("CartReceipt_Constant getReceiptOnId");

        try {
            String QUERY =
                    ("SELECT * FROM ")
                            + TABLE
                            + " WHERE "
                            + RECEIPT_ID + " = ?;";

            Cursor c = database.rawQuery(QUERY, new String[]{String.valueOf(receiptId)});
            if (c != null) {
                if (c.moveToFirst()) {
                    toReturn = getCartReceipt(c);
                }
                c.close();
            }

            // Products and customer are only loaded when the receipt row exists.
            if (toReturn != null) {
                List<MdlCartProduct> listCartProduct = new ArrayList<>();

                // Columns are selected through the alias a, but the cursor exposes them without
                // the prefix, which is what CartProduct_Constant.getCartProduct looks up. Adding a
                // field there means adding it to this list.
                QUERY =
                        "SELECT " +
                                "a.item_id, " +
                                "a.receipt_id, " +
                                "a.order_lst_item_num__, " +
                                "a.item_code, " +
                                "a.barcode, " +
                                "a.description, " +
                                "a.special_char_description, " +
                                "a.price, " +
                                "a.price_change__, " +
                                "a.discount_currency, " +
                                "a.discount_percent, " +
                                "a.promotion_currency, " +
                                "a.promotion_percent, " +
                                "a.original_price_per_unit__, " +

                                "a.is_weight__, " +
                                "a.is_weight_type__, " +

                                "a.add_on_name__, " +
                                "a.add_on_name_price__, " +
                                "a.add_on_price__, " +

                                "a.quantity, " +
                                "a.status, " +
                                "a.exchange_item_, " +
                                "a.created_dt_, " +
                                "a.modify_dt_, " +
                                "a.group_exchange_item__" +
                                " FROM cart_product_super_seven a" +

                                " WHERE a.receipt_id = ?"
                                + ";";

                // The receipt ID from the loaded row is bound here; it equals the receiptId
                // argument because the row was matched on it.
                c = database.rawQuery(QUERY, new String[]{String.valueOf(toReturn.getReceiptID())});
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            MdlCartProduct product = CartProduct_Constant.getCartProduct(c);
                            listCartProduct.add(product);
                        } while (c.moveToNext());
                    }
                    c.close();
                }
                toReturn.setListProduct(listCartProduct);

                // Get Customer Info Data
                MdlCustomerInfo customerInfo = null;
                String QUERY_SELECT = "SELECT * FROM cart_customer_super_seven WHERE receipt_id = ?;";

                // Only the first customer row for the receipt is used if several exist.
                Cursor c1 = database.rawQuery(QUERY_SELECT, new String[]{String.valueOf(receiptId)});
                if (c1 != null) {
                    if (c1.moveToFirst()) {
                        customerInfo = CartCustomer_Constant.getCustomer(c1);
                    }
                    c1.close();
                }

                // A receipt with no stored customer gets a walk-in customer object in memory;
                // nothing is written to the customer table.
                if (customerInfo != null) {
                    toReturn.setCustomerInfo(customerInfo);
                } else {
                    customerInfo = new MdlCustomerInfo("", "WALK IN CUSTOMER");
                    customerInfo.setReceiptNo(toReturn.getReceiptID());
                    customerInfo.setCardNo("");
                    customerInfo.setName("WALK IN CUSTOMER");
                    customerInfo.setPhone("");
                    customerInfo.setEmail("");
                    customerInfo.setDob("");
                    customerInfo.setWalkInCustomer(true);
                    // Walk-in customers are given member level 2 with an empty level name.
                    customerInfo.setMember_level(2);
                    customerInfo.setMember_level_name("");
                    toReturn.setCustomerInfo(customerInfo);
                }
            }

            return toReturn;
        } catch (SQLException e) {
            Log.e(TAG, "getReceiptOnId: " + e);
            return null;
        } finally {
            dataSqlHelper.closeDatabaseInstance(dataSqlHelper, database, TABLE);
        }
    }

    /**
     * Returns every receipt row without products or customer. Ordering is by the status text, so
     * for example "CLOSED" sorts before "ONGOING", which sorts before "PAID" and "POSTED".
     */
    public static List<MdlCartReceipt> getReceipt(DownloadedDataSqlHelper dataSqlHelper) {
        List<MdlCartReceipt> toReturn = new ArrayList<>();

        String QUERY = "SELECT * FROM " + TABLE + " ORDER BY " + STATUS + " ASC " + ";";
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("CartReceipt_Constant getReceipt");
        Cursor c = db.rawQuery(QUERY, null);
        if (c != null) {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    MdlCartReceipt mdl = getCartReceipt(c);
                    toReturn.add(mdl);
                    c.moveToNext();
                }
            }
            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);

        return toReturn;
    }

    /**
     * Counts all rows in the receipt table regardless of status or closing number; returns 0 if
     * the cursor yields no row.
     */
    public static int getCountReceipt(DownloadedDataSqlHelper dataSqlHelper) {
        List<MdlCartReceipt> toReturn = new ArrayList<>();

        String QUERY = "SELECT COUNT(*) AS c FROM " + TABLE + ";";
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("CartReceipt_Constant getReceipt");
        Cursor c = db.rawQuery(QUERY, null);
        int res = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                res = c.getInt(c.getColumnIndexOrThrow("c"));
            }
            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);

        return res;
    }


    /**
     * Rows whose status text equals the enum's value, without products or customer. The value
     * comes from the enum, so it is inlined as a quoted literal.
     */
    public static List<MdlCartReceipt> getReceiptOnStatus(DownloadedDataSqlHelper dataSqlHelper, STATUS_RECEIPT statusReceipt) {
        List<MdlCartReceipt> toReturn = new ArrayList<>();

        String QUERY =
                ("SELECT * FROM ")
                        + TABLE
                        + " WHERE "
                        + STATUS
                        + " ="
                        + " '"
                        + statusReceipt.getValue() + "'" + ";";

        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("CartReceipt_Constant getReceiptOnStatus");
        Cursor c = db.rawQuery(QUERY, null);
        if (c != null) {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    MdlCartReceipt mdl = getCartReceipt(c);
                    toReturn.add(mdl);
                    c.moveToNext();
                }
            }
            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
        return toReturn;
    }

    /**
     * Receipts ready for closing are those in PAID or POSTED state, newest first by the
     * created-date text. Products and customer are not loaded.
     */
    public static List<MdlCartReceipt> getReceiptOnStatusForCloseAction(DownloadedDataSqlHelper dataSqlHelper) {
        List<MdlCartReceipt> toReturn = new ArrayList<>();

        String QUERY =
                ("SELECT * FROM ")
                        + TABLE
                        + " WHERE "
                        + STATUS
                        + " ="
                        + " '"
                        + STATUS_RECEIPT.PAID.getValue()
                        + "' OR "
                        + STATUS
                        + " ="
                        + " '"
                        + STATUS_RECEIPT.POST.getValue()
                        + "' ORDER BY "
                        + CREATED_DT
                        + " DESC "
                        + ";";

        Log.d(TAG, "getReceiptOnStatusForCloseAction: " + QUERY);
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("CartReceipt_Constant getReceiptOnStatusForCloseAction");
        Cursor c = db.rawQuery(QUERY, null);
        if (c != null) {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    MdlCartReceipt mdl = getCartReceipt(c);
                    toReturn.add(mdl);
                    c.moveToNext();
                }
            }
            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
        return toReturn;
    }


    /**
     * Returns the receipt ID for the first row with this order number, or an empty string when
     * none matches. An empty order number returns "" at once without opening the database; a null
     * one throws at equals.
     */
    public static String getReceiptNoOnOrderNo(DownloadedDataSqlHelper dataSqlHelper, String orderNo) {
        String toReturn = "";

        if (!orderNo.equals("")) {
            SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("CartReceipt_Constant getReceiptNoOnOrderNo");
            Cursor c = db.rawQuery("SELECT receipt_id FROM cart_receipt_super_seven WHERE order_no__ = ?;", new String[]{orderNo});
            if (c != null) {
                if (c.moveToFirst()) {
                    toReturn = c.getString(c.getColumnIndexOrThrow("receipt_id"));
                }
                c.close();
            }
            dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
        }

        return toReturn;
    }

    /**
     * GROUP BY gives each distinct payment type once for receipts in the given status. For
     * example, three cash receipts and one card receipt yield two entries.
     */
    public static List<String> getAllPaymentType(DownloadedDataSqlHelper dataSqlHelper, String status) {
        List<String> toReturn = new ArrayList<>();

        String QUERY =
                ("SELECT " + PAYMENT_TYPE + " FROM ")
                        + TABLE
                        + " WHERE "
                        + STATUS
                        + " = ?"
                        + " GROUP BY "
                        + PAYMENT_TYPE
                        + ";";

        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("CartReceipt_Constant getAllPaymentType");
        Cursor c = db.rawQuery(QUERY, new String[]{String.valueOf(status)});
        if (c != null) {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    toReturn.add(c.getString(c.getColumnIndexOrThrow(PAYMENT_TYPE)));
                    c.moveToNext();
                }
            }
            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
        return toReturn;
    }

    /**
     * True when any receipt already carries this gateway reference number, so callers can detect a
     * reference that is already used.
     */
    public static boolean isExistReferenceNo(DownloadedDataSqlHelper dataSqlHelper, String referenceNo) {
        boolean isExist = false;

        SQLiteDatabase dbRead = dataSqlHelper.getReadableDatabase_("CartReceipt_Constant isExistReferenceNo");
        String QUERY =
                ("SELECT * FROM ")
                        + TABLE
                        + " WHERE "
                        + GKASH_RECEIPT_REFERENCE_NO
                        + " = ?;";

        Cursor c = dbRead.rawQuery(QUERY, new String[]{String.valueOf(referenceNo)});
        if (c != null) {
            if (c.moveToFirst()) {
                isExist = true;
            }
            c.close();
        }

        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbRead, TABLE);
        return isExist;
    }

    /**
     * Loads receipts in one status with one payment type, then fills products and customer for
     * each. The first cursor and instance are released before the per-receipt loads, so each of
     * the N receipts costs two further lookups.
     */
    public static List<MdlCartReceipt> getReceiptOnStatusAndPaymentType(DownloadedDataSqlHelper dataSqlHelper, STATUS_RECEIPT statusReceipt, String paymentType) {
        List<MdlCartReceipt> toReturn = new ArrayList<>();

        String QUERY =
                ("SELECT * FROM ")
                        + TABLE
                        + " WHERE "
                        + STATUS
                        + " ="
                        + " '"
                        + statusReceipt.getValue()
                        + "'"
                        + " AND "
                        + PAYMENT_TYPE
                        + " = ?"
                        + ";";

        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("CartReceipt_Constant getReceiptOnStatusAndPaymentType");
        Cursor c = db.rawQuery(QUERY, new String[]{String.valueOf(paymentType)});
        if (c != null) {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    MdlCartReceipt mdl = getCartReceipt(c);
                    toReturn.add(mdl);
                    c.moveToNext();
                }
            }
            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);

        // Customer comes from CartCustomer_Constant.getCustomerOnReceipt here, not from the
        // walk-in fallback built in getReceiptOnId.
        for (int i = 0; i < toReturn.size(); i++) {
            toReturn.get(i).setListProduct(CartProduct_Constant.getCartProductOnReceiptID(dataSqlHelper, toReturn.get(i).getReceiptID()));
            toReturn.get(i).setCustomerInfo(CartCustomer_Constant.getCustomerOnReceipt(dataSqlHelper, toReturn.get(i).getReceiptID()));
        }

        return toReturn;
    }

    /**
     * Overwrites the remark for the receipt with this ID; when no row matches, nothing changes and
     * no error is reported.
     */
    public static void setReceiptRemark(DownloadedDataSqlHelper dataSqlHelper, String receiptID, String remark) {
        String QUERY = "update " + TABLE + " set " + REMARK + " = ? where " + RECEIPT_ID + " = ?;";
        SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_("CartReceipt_Constant updateReceiptStatus");
        dbWrite.execSQL(QUERY, new Object[]{String.valueOf(remark), String.valueOf(receiptID)});
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TABLE);
    }

    /**
     * True only when the receipt exists in PAID or POSTED state; the two literals match the values
     * of STATUS_RECEIPT.PAID and STATUS_RECEIPT.POST.
     */
    public static boolean isReceiptPaid(DownloadedDataSqlHelper dataSqlHelper, String receiptID) {
        String QUERY = "select * from " + TABLE + " where " + RECEIPT_ID + " = ?" + " and " + STATUS + " in ('PAID', 'POSTED')" + ";";
        boolean isSuccess = false;

        SQLiteDatabase dbReader = dataSqlHelper.getReadableDatabase_("CartReceipt_Constant updateReceiptStatus");
        Cursor c = dbReader.rawQuery(QUERY, new String[]{String.valueOf(receiptID)});
        if (c != null) {
            if (c.moveToFirst()) {
                isSuccess = true;
            }
            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbReader, TABLE);

        return isSuccess;
    }

    /**
     * Stores the amount as text, for example 5.0 becomes "5.0", which getCartReceipt parses back
     * with Double.parseDouble.
     */
    public static void updateSpecialVoucherAmount(DownloadedDataSqlHelper dataSqlHelper, String receiptNo, double amount) {
        SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_("CartReceipt_Constant");
        dbWrite.execSQL("UPDATE " + TABLE + " SET " + SPECIAL_EVENT_VOUCHER_AMOUNT + " = ? WHERE " + RECEIPT_ID + " = ?;", new Object[]{String.valueOf(amount), receiptNo});
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TABLE);
    }

    /**
     * Sets serial number and amount together, then reports whether a row with this ID exists. The
     * result is true even if the stored values did not change.
     */
    public static boolean updateReceiptCashVoucher(DownloadedDataSqlHelper dataSqlHelper, String receiptID, String voucherSerialNo, double cashVoucherAmount) {
        String QUERY = "update " + TABLE + " set " + CASH_VOUCHER_SERIAL_NO + " = ?, " + CASH_VOUCHER_AMOUNT + " = ? where " + RECEIPT_ID + " = ?;";

        SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_("CartReceipt_Constant updateReceiptStatus");
        dbWrite.execSQL(QUERY, new Object[]{String.valueOf(voucherSerialNo), String.valueOf(cashVoucherAmount), String.valueOf(receiptID)});
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TABLE);

        QUERY = "SELECT * FROM " + TABLE + " WHERE " + RECEIPT_ID + " = ?;";
        boolean isSuccess = false;

        SQLiteDatabase dbReader = dataSqlHelper.getReadableDatabase_("CartReceipt_Constant updateReceiptStatus");
        Cursor c = dbReader.rawQuery(QUERY, new String[]{String.valueOf(receiptID)});
        if (c != null) {
            if (c.moveToFirst()) {
                isSuccess = true;
            }
            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbReader, TABLE);

        return isSuccess;
    }

    /**
     * Writes the status, then reads the row back by ID and status; the result is false when no
     * receipt has this ID.
     */
    public static boolean updateReceiptStatus(DownloadedDataSqlHelper dataSqlHelper, String receiptID, String status) {
        String QUERY = "UPDATE " + TABLE + " SET " + STATUS + " = ? WHERE " + RECEIPT_ID + " = ?;";
        SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_("CartReceipt_Constant updateReceiptStatus");
        dbWrite.execSQL(QUERY, new Object[]{String.valueOf(status), String.valueOf(receiptID)});
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TABLE);

        QUERY = ("SELECT * FROM ") + TABLE + " WHERE " + RECEIPT_ID + " = ?" + " AND " + STATUS + " = ?;";
        boolean isSuccess = false;

        SQLiteDatabase dbReader = dataSqlHelper.getReadableDatabase_("CartReceipt_Constant updateReceiptStatus");
        Cursor c = dbReader.rawQuery(QUERY, new String[]{String.valueOf(receiptID), String.valueOf(status)});
        if (c != null) {
            if (c.moveToFirst()) {
                isSuccess = true;
            }
            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbReader, TABLE);

        return isSuccess;
    }

    /**
     * Sets status and closing number together for one receipt. The closing number is an int
     * inlined into the SQL, and the read-back checks only the status.
     */
    public static boolean updateReceiptStatusForClosing(DownloadedDataSqlHelper dataSqlHelper, String receiptID, int closingNo, String status) {
        String QUERY =
                "UPDATE "
                        + TABLE
                        + " SET "
                        + STATUS
                        + " = ?, "
                        + CLOSING_NO
                        + " = "
                        + closingNo
                        + " WHERE "
                        + RECEIPT_ID
                        + " = ?;";

        SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_("CartReceipt_Constant updateReceiptStatusForClosing");
        dbWrite.execSQL(QUERY, new Object[]{String.valueOf(status), String.valueOf(receiptID)});
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TABLE);

        QUERY =
                ("SELECT * FROM ")
                        + TABLE
                        + " WHERE "
                        + RECEIPT_ID
                        + " = ?" + " AND "
                        + STATUS
                        + " = ?;";

        boolean isSuccess = false;

        SQLiteDatabase dbReader = dataSqlHelper.getReadableDatabase_("CartReceipt_Constant updateReceiptStatusForClosing");
        Cursor c = dbReader.rawQuery(QUERY, new String[]{String.valueOf(receiptID), String.valueOf(status)});
        if (c != null) {
            if (c.moveToFirst()) {
                isSuccess = true;
            }
            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbReader, TABLE);

        return isSuccess;
    }

    // Runs on the caller's database instance; the caller opens and closes it
    public static void updateReceiptStatusForClosingFromRunNo(SQLiteDatabase dbWrite, int runNo, int closingNo, String status) {
        // Updates every row holding this run number rather than a single receipt ID. The run
        // number is quoted as text; SQLite applies the column's numeric affinity to the literal,
        // so '42' still matches 42.
        String QUERY = "UPDATE " + TABLE + " SET " +
                STATUS + " = ?, " +
                CLOSING_NO + " = " + closingNo + " WHERE " +
                RUN_NO + " = '" + runNo + "'";

        dbWrite.execSQL(QUERY, new Object[]{String.valueOf(status)});
    }

    /**
     * Sets the gateway reference for the receipt; isExistReferenceNo and
     * updateGkashTrxnOnReferenceNo later find the row by this value.
     */
    public static void updateGkashReceiptReference(DownloadedDataSqlHelper dataSqlHelper, String receiptID, String referenceNo) {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("CartReceipt_Constant updateGkashReceiptReference");
        String QUERY = "UPDATE " + TABLE + " SET " + GKASH_RECEIPT_REFERENCE_NO + " = ? WHERE " + RECEIPT_ID + " = ?;";
        db.execSQL(QUERY, new Object[]{String.valueOf(referenceNo), String.valueOf(receiptID)});
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
    }

    /**
     * Sets the gateway transaction number directly by receipt ID.
     */
    public static void updateGkashTrxn(DownloadedDataSqlHelper dataSqlHelper, String receiptID, String trxn_no) {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("CartReceipt_Constant updateGkashTrxn");
        String QUERY = "UPDATE " + TABLE + " SET " + GKASH_TRANSACTION_NO + " = ? WHERE " + RECEIPT_ID + " = ?;";
        db.execSQL(QUERY, new Object[]{String.valueOf(trxn_no), String.valueOf(receiptID)});
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
    }

    /**
     * Finds receipts by gateway reference instead of receipt ID, so every row sharing the
     * reference receives the transaction number.
     */
    public static void updateGkashTrxnOnReferenceNo(DownloadedDataSqlHelper dataSqlHelper, String referenceNo, String trxn_no) {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("CartReceipt_Constant updateGkashTrxnOnReferenceNo");
        String QUERY = "UPDATE " + TABLE + " SET " + GKASH_TRANSACTION_NO + " = ? WHERE " + GKASH_RECEIPT_REFERENCE_NO + " = ?;";
        db.execSQL(QUERY, new Object[]{String.valueOf(trxn_no), String.valueOf(referenceNo)});
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
    }

    /**
     * Records payment type and cash total for a receipt. The total is stored exactly as given, so
     * it must be numeric text for Float.parseFloat in getCartReceipt to read it back.
     */
    public static void updateReceiptPayment(DownloadedDataSqlHelper dataSqlHelper, String receiptID, String paymentType, String cashPayInTotal) {
        String QUERY = "UPDATE " +
                TABLE +
                " SET " +

                PAYMENT_TYPE + " = ?, " +
                PAYMENT_CASH_TOTAL + " = ?" +

                " WHERE " +
                RECEIPT_ID + " = ?;";

        Log.d(TAG, "onAskingPromptPrint: " + QUERY);
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("CartReceipt_Constant updateReceiptPayment");
        db.execSQL(QUERY, new Object[]{String.valueOf(paymentType), String.valueOf(cashPayInTotal), String.valueOf(receiptID)});
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
    }

    /**
     * Lists each distinct closing number once, dropping 0 and any negative value, so receipts not
     * yet closed do not appear. For example, rows with closing numbers 0, 3, 3 and 4 give [3, 4].
     */
    public static List<Integer> getClosingNo(DownloadedDataSqlHelper dataSqlHelper) {
        List<Integer> list = new ArrayList<>();
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("CartReceipt_Constant getClosingNo");
        String QUERY = "SELECT " + CLOSING_NO + " as 'CLOSING_NO' FROM " + TABLE + " GROUP BY " + CLOSING_NO + "";
        Cursor c = db.rawQuery(QUERY, null);

        if (c != null) {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    int closeNo = c.getInt(c.getColumnIndexOrThrow("CLOSING_NO"));
                    if (closeNo > 0)
                        list.add(closeNo);
                    c.moveToNext();
                }
            }
        }

        if (c != null)
            c.close();
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
        return list;
    }

    /**
     * All receipts stamped with one closing number, without products or customer; an int argument
     * is inlined into the SQL.
     */
    public static List<MdlCartReceipt> getAllReceiptOnCloseNo(DownloadedDataSqlHelper dataSqlHelper, int closeNo) {
        List<MdlCartReceipt> list = new ArrayList<>();
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("CartReceipt_Constant getAllReceiptOnCloseNo");
        String QUERY = "SELECT * FROM " + TABLE + " WHERE " + CLOSING_NO + " = " + closeNo + ";";
        Cursor c = db.rawQuery(QUERY, null);

        if (c != null) {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    list.add(getCartReceipt(c));
                    c.moveToNext();
                }
            }
            c.close();
        }

        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
        return list;
    }

    /**
     * Counts receipts with this closing number by counting their non-null item IDs; returns 0 when
     * none exist.
     */
    public static int getCountReceiptOnClosingNo(DownloadedDataSqlHelper dataSqlHelper, int closeNo) {
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("CartReceipt_Constant getCountReceiptOnClosingNo");

        String QUERY = "select COUNT(" + ITEM_ID + ") as 'COUNT' from " + TABLE + " where " + CLOSING_NO + " = " + closeNo + ";";
        Cursor c = db.rawQuery(QUERY, null);
        int toRtn = 0;

        if (c != null) {
            if (c.moveToFirst()) {
                toRtn = c.getInt(c.getColumnIndexOrThrow("COUNT"));
            }
            c.close();
        }

        return toRtn;
    }

    /**
     * Counts open receipts, those with closing number 0, created before today's local date. A
     * receipt created yesterday and still open counts 1, while one created today counts 0. A
     * created date that SQLite date() cannot parse becomes NULL, so that row is neither compared
     * nor counted.
     */
    public static int getCountReceiptNotCloseByDay(DownloadedDataSqlHelper dataSqlHelper) {
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("CartReceipt_Constant getCountReceiptNotCloseByDay");

        String QUERY = "select count(date(" + CREATED_DT + ")) as 'COUNT' from " + TABLE + " where " + CLOSING_NO + " = 0 and date(" + CREATED_DT + ") < date('now','localtime');";
        Cursor c = db.rawQuery(QUERY, null);
        int toRtn = 0;

        if (c != null) {
            if (c.moveToFirst()) {
                toRtn = c.getInt(c.getColumnIndexOrThrow("COUNT"));
            }
            c.close();
        }

        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
        return toRtn;
    }

    /**
     * Removes the receipt and every row keyed by its ID in the voucher, product, customer and
     * modifier tables. All five deletes run on one writable instance in sequence.
     */
    public static void deleteReceiptRecordOnId(DownloadedDataSqlHelper dataSqlHelper, String receiptId) {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("CartReceipt_Constant deleteReceiptRecordOnId");
        Object[] args = new Object[]{String.valueOf(receiptId)};
        db.execSQL("DELETE FROM " + TABLE + " WHERE " + RECEIPT_ID + " = ?;", args);
        db.execSQL("DELETE FROM cart_receipt_voucher WHERE receipt_id = ?;", args);
        db.execSQL("DELETE FROM cart_product_super_seven WHERE receipt_id = ?;", args);
        db.execSQL("DELETE FROM cart_customer_super_seven WHERE receipt_id = ?;", args);
        db.execSQL("DELETE FROM cart_product_modifier WHERE receipt_id = ?;", args);
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
    }

    /**
     * Resolves the order number to a receipt ID first; when none is found nothing is deleted. For
     * a match, it clears the receipt row and its voucher, product and customer rows.
     */
    public static void deleteReceiptRecordOnOrderNo(DownloadedDataSqlHelper dataSqlHelper, String orderNo) {
        String receiptId = CartReceipt_Constant.getReceiptNoOnOrderNo(dataSqlHelper, orderNo);

        if (!receiptId.equals("")) {
            SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("CartReceipt_Constant deleteReceiptRecordOnOrderNo");
            Object[] args = new Object[]{receiptId};
            db.execSQL("DELETE FROM " + TABLE + " WHERE " + RECEIPT_ID + " = ?;", args);
            db.execSQL("DELETE FROM cart_receipt_voucher WHERE receipt_id = ?;", args);
            db.execSQL("DELETE FROM cart_product_super_seven WHERE receipt_id = ?;", args);
            db.execSQL("DELETE FROM cart_customer_super_seven WHERE receipt_id = ?;", args);
            dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
        }
    }

    /**
     * Deletes the receipt, its products and its customer only when it is still in PAID state; a
     * POSTED or ONGOING receipt is left untouched.
     */
    public static void deleteReceiptRecordOnIdOnPaid(DownloadedDataSqlHelper dataSqlHelper, String receiptId) {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("CartReceipt_Constant deleteReceiptRecordOnIdOnPaid");
        String QUERY = "SELECT * FROM " + TABLE + " WHERE " + RECEIPT_ID + " = ? AND " + STATUS + " = '" + STATUS_RECEIPT.PAID.getValue() + "';";
        String[] args = new String[]{String.valueOf(receiptId)};
        Cursor c = db.rawQuery(QUERY, args);
        if (c != null) {
            if (c.moveToFirst()) {
                db.execSQL("DELETE FROM " + TABLE + " WHERE " + RECEIPT_ID + " = ?;", args);
                db.execSQL("DELETE FROM cart_product_super_seven WHERE receipt_id = ?;", args);
                db.execSQL("DELETE FROM cart_customer_super_seven WHERE receipt_id = ?;", args);
            }
            c.close();
        }

        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
    }

    /**
     * Empties the receipt table and the voucher, product, modifier, customer, float maintenance
     * and close report tables, without any condition.
     */
    public static void deleteAllSale(DownloadedDataSqlHelper dataSqlHelper) {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("CartReceipt_Constant deleteAllSale");
        db.execSQL("DELETE FROM " + TABLE + ";");
        db.execSQL("DELETE FROM cart_receipt_voucher;");
        db.execSQL("DELETE FROM cart_product_super_seven;");
        db.execSQL("DELETE FROM cart_product_modifier;");
        db.execSQL("DELETE FROM cart_customer_super_seven;");
        db.execSQL("DELETE FROM float_maintenance_super_seven;");
        db.execSQL("DELETE FROM close_report_super_seven;");
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
    }

}

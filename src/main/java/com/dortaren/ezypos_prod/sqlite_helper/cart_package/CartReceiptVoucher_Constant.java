/*
 * Stores and reads vouchers attached to a receipt, each with a serial number and an amount kept as
 * two-decimal text. insertVoucher first clears the receipt's existing rows through
 * deleteOnReceiptId, so this path leaves at most one voucher per receipt. getAllVoucherOnReceipt
 * maps every matching row through getSpecialVoucherCursor into a list.
 */
package com.dortaren.ezypos_prod.sqlite_helper.cart_package;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortaren.ezypos_prod.models.cart.MdlSpecialVoucher;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class CartReceiptVoucher_Constant {

    private final static String TAG = "CartReceiptVoucher_Cons";

    //____________________________ cart_receipt_voucher table
    public final static String TABLE = "cart_receipt_voucher";
    public final static String ITEM_ID = "item_id";
    public final static String RECEIPT_ID = "receipt_id";
    public final static String SERIAL_NO = "serial_no";
    public final static String AMOUNT = "amount_";
    public final static String CREATED_DT = "created_dt";

    /**
     * The amount is read as text and parsed; a stored value that is not a number, such as an empty
     * string, makes Double.parseDouble throw.
     */
    public static MdlSpecialVoucher getSpecialVoucherCursor(final Cursor c){
        final MdlSpecialVoucher res = new MdlSpecialVoucher(c.getString(c.getColumnIndexOrThrow(SERIAL_NO)),
                                                            Double.parseDouble(c.getString(c.getColumnIndexOrThrow(AMOUNT))));
        return res;
    }

    public static void deleteOnReceiptId(final DownloadedDataSqlHelper dataSqlHelper,
                                                final String receiptId){
        // Removes every voucher row of the receipt; a receipt with none is left unchanged.
        final SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(TABLE);
        dbWrite.execSQL("delete from " + TABLE + " where " + RECEIPT_ID + " = ?;",
                        new Object[]{receiptId});
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TABLE);
    }

    public static void insertVoucher(final DownloadedDataSqlHelper dataSqlHelper,
                                     final String receiptId,
                                     final String serialNo,
                                     final double amount){
        // Deleting first replaces any voucher already on this receipt instead of adding a second
        // row.
        deleteOnReceiptId(dataSqlHelper,receiptId);

        final  SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(TABLE);
        // Locale.US fixes the decimal point, so 12.5 is stored as "12.50" and 3.456 as "3.46",
        // text that Double.parseDouble reads back; a comma-decimal locale would produce text it
        // cannot parse.
        dbWrite.execSQL("INSERT INTO " + TABLE + " (" +
                        SERIAL_NO + "," +
                        RECEIPT_ID + ", " +
                        AMOUNT +
                        ") VALUES (?, ?, ?);",
                        new Object[]{serialNo,receiptId,String.format(Locale.US,"%.2f",amount)});
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TABLE);
    }

    public static List<MdlSpecialVoucher> getAllVoucherOnReceipt(final DownloadedDataSqlHelper dataSqlHelper,
                                                                 final String receiptNo){
        final SQLiteDatabase dbRead = dataSqlHelper.getReadableDatabase_(TAG + " getAllVoucherOnReceipt");
        final String QUERY = "SELECT * FROM " + TABLE + " WHERE " + RECEIPT_ID + " = ?;";
        final Cursor c = dbRead.rawQuery(QUERY,new String[]{receiptNo});
        final List<MdlSpecialVoucher> listVoucher = new ArrayList<>();
        // A receipt with no vouchers gives an empty list, never null.
        if (c!=null){
            if (c.moveToFirst()){
                do{
                    listVoucher.add(getSpecialVoucherCursor(c));
                }while (c.moveToNext());
            }
            c.close();
        }
        // The connection is closed only after every row has been copied into the list and the
        // cursor has been closed.
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbRead, TAG + " getAllVoucherOnReceipt");
        return listVoucher;
    }
}

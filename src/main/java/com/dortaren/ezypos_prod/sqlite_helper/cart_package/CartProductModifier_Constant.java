/*
 * Holds the schema of the cart product modifier table and a routine that empties it. Each row
 * carries an auto-incremented id, a receipt id, an item code, a product id, a modifier group id, a
 * sub-modifier id and a price stored as text.
 */
package com.dortaren.ezypos_prod.sqlite_helper.cart_package;

import android.database.sqlite.SQLiteDatabase;

import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

public final class CartProductModifier_Constant   {

    private final static String TAG = "CartProductModifier_Con";

    //____________________________ cart_product_modifier table
    public final static String TABLE = "cart_product_modifier";
    public final static String ITEM_ID = "item_id";
    public final static String RECEIPT_ID = "receipt_id";
    public final static String ITEM_CODE = "item_code";
    public final static String ID_PRODUCT = "id_product_";
    public final static String MODIFIER_GROUP_ID = "modifier_group_id";
    public final static String SUB_MODIFIER_ID = "sub_modifier_id";
    public final static String PRICE = "price_";

    /**
     * AUTOINCREMENT stops SQLite from reusing the ids of deleted rows; id_product_ defaults to an
     * empty string when an insert omits it.
     */
    public static String QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE + "("
            + ITEM_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + RECEIPT_ID + " TEXT"
            + ", " + ITEM_CODE + " TEXT"
            + ", " + ID_PRODUCT + " TEXT DEFAULT ''"
            + ", " + MODIFIER_GROUP_ID + " INTEGER"
            + ", " + SUB_MODIFIER_ID + " INTEGER"
            + ", " + PRICE + " TEXT "
            + ");";

    /**
     * Deletes the modifier rows of every receipt, not just one, through a new writable connection
     * that is closed afterwards.
     */
    public static void deleteAll(final DownloadedDataSqlHelper dataSqlHelper) {
        final SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("CartProductModifier_Con deleteAll");
        db.execSQL("DELETE FROM " + TABLE + ";");
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
    }

}

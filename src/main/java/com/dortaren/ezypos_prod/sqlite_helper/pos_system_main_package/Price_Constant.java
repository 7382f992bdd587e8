/*
 * Keeps item prices per price level in price_super_seven and inserts, updates and deletes them
 * through the download database helper. insertPrice first calls deletePrice for the same item code
 * and level and then inserts, so that path leaves one row per pair. insertPriceCmd adds a whole
 * list in one transaction and removes no earlier rows. Prices are written as the text of a float,
 * which is also the form the open-item queries compare against.
 */
package com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dortaren.ezypos_prod.models.pos_system.item.MdlPrice;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

import java.util.List;

public class Price_Constant {
    private static final String TAG = Price_Constant.class.getSimpleName();
    public static final String TABLE = "price_super_seven";
    public static final String ITEM_ID = "item_id";
    public static final String ITEM_CODE = "item_code";
    public static final String PRICE = "price";
    public static final String PRICE_LEVEL = "price_level";
    public static final String QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE
            + "("
            + ITEM_ID + " INTEGER AUTO_INCREMENT PRIMARY KEY,"
            + ITEM_CODE + " TEXT,"
            + PRICE + " TEXT,"
            + PRICE_LEVEL + " INTEGER"
            + ");";


    public static final String ITEM_CODE_INDEX = "idx_price_item_code";

    /**
     * Each call opens the database twice: once inside deletePrice, which hands it back through the
     * helper, and once here for the insert.
     */
    public static void insertPrice(DownloadedDataSqlHelper dataSqlHelper, MdlPrice mdl) {
        deletePrice(dataSqlHelper, mdl.getItemCode(), mdl.getPriceLevel());
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("Price_Constant insertPrice");
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, TABLE);
        ih.prepareForInsert();
        ih.bind(ih.getColumnIndex(ITEM_CODE), mdl.getItemCode());
        // The float goes in as text, for example 12.5f becomes 12.5 and 0f becomes 0.0.
        ih.bind(ih.getColumnIndex(PRICE), String.valueOf(mdl.getPrice()));
        ih.bind(ih.getColumnIndex(PRICE_LEVEL), mdl.getPriceLevel());

        /* Call execute () to insert data into the database */
        ih.execute ();
        db.close();
    }

    /**
     * Inserts every element of the list with one compiled statement. The returned number is the
     * size argument as given, not a count taken from the loop.
     */
    public static int insertPriceCmd(DownloadedDataSqlHelper dataSqlHelper, int size, List<MdlPrice> price) {
        String QUERY = "INSERT INTO " + TABLE + "(" + ITEM_CODE + "," + PRICE + "," + PRICE_LEVEL + ")" + "VALUES (?,?,?)";
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("Price_Constant insertPriceCmd");
        db.beginTransaction();
        try {
            SQLiteStatement stmt = db.compileStatement(QUERY);
            try {
                for (int i = 0; i < price.size(); i++) {
                    // Bindings are cleared for each row so that no value from the previous element
                    // carries over.
                    stmt.clearBindings();
                    DatabaseUtils.bindObjectToProgram(stmt, 1, price.get(i).getItemCode());
                    stmt.bindString(2, String.valueOf(price.get(i).getPrice()));
                    stmt.bindLong(3, price.get(i).getPriceLevel());
                    stmt.executeInsert();
                }
            } finally {
                stmt.close();
            }
            // This line runs only when every insert succeeded. If one throws, endTransaction runs
            // without this mark and all rows of the batch are rolled back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
        return size;
    }

    /**
     * Parses the stored price text back to a float. Text that is not a number makes parseFloat
     * throw NumberFormatException.
     */
    public static final MdlPrice getPrice(Cursor c) {
        MdlPrice price = new MdlPrice();
        price.setItemCode(c.getString(c.getColumnIndexOrThrow(ITEM_CODE)));
        price.setPrice(Float.parseFloat(c.getString(c.getColumnIndexOrThrow(PRICE))));
        price.setPriceLevel(c.getInt(c.getColumnIndexOrThrow(PRICE_LEVEL)));
        return price;
    }


    /**
     * Changes only the price of rows that match both item code and level. When no row matches,
     * nothing is written and no row is added.
     */
    public static void updatePrice(DownloadedDataSqlHelper dataSqlHelper, MdlPrice mdl) {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("Price_Constant updatePrice");
        db.execSQL("UPDATE " + TABLE + " SET " + PRICE + " = ?"
                + " WHERE " + ITEM_CODE + " = ?" + " AND " + PRICE_LEVEL
                + " = ?;", new Object[]{String.valueOf(mdl.getPrice()), String.valueOf(mdl.getItemCode()), mdl.getPriceLevel()});
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, Price_Constant.class.getSimpleName());
    }

    /**
     * The item code is bound as text via String.valueOf, so a null code is matched as the text
     * null.
     */
    public static void deletePrice(DownloadedDataSqlHelper dataSqlHelper, String itemCode, int price_level) {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("Price_Constant deletePrice");
        db.execSQL("DELETE FROM " + TABLE + " WHERE " + Price_Constant.ITEM_CODE + " = ?"
                + " AND " + PRICE_LEVEL + " = ?;", new Object[]{String.valueOf(itemCode), price_level});
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, Price_Constant.class.getSimpleName());
    }

    public static void deleteAllPrice(DownloadedDataSqlHelper dataSqlHelper) {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("Price_Constant deleteAllPrice");
        db.execSQL("DELETE FROM " + TABLE + ";");
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, Price_Constant.class.getSimpleName());
    }
}

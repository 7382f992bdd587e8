/*
 * Holds a table of prices for open items, which are products with no price or a zero price at a
 * given price level, and reads them joined with the product and price tables. Each read starts
 * from product_super_seven and left-joins the price table on item code. It then left-joins this
 * table on item code plus price level and keeps only levels whose price is missing or the text
 * '0.0'. getOpenItemCursor turns every result row into a model, filling product fields through
 * Product_Constant.getProduct and open-item fields from aliased columns. Afterwards the cursor is
 * closed and the database handed back to the helper; the four reads differ only in filter,
 * grouping and order.
 */
package com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortaren.ezypos_prod.models.pos_system.MdlProductOpenItem;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

import java.util.ArrayList;
import java.util.List;

public class OpenItem_Constant {
    private static final String TAG = OpenItem_Constant.class.getSimpleName();
    public static final String TABLE = "product_open_item";
    public static final String ITEM_ID = "item_id";
    public static final String ITEM_CODE = "item_code";
    /**
     * The read queries alias joined columns to these same names, so getOpenItemCursor finds them
     * through this one set of constants.
     */
    public static final String PRICE = "price__";
    public static final String PRICE_LEVEL = "price_level__";
    public static final String CREATED_DT = "created_dt_";
    public static final String MODIFIED_DT = "modified_dt__";

    /**
     * The price level column is part of this create statement, as every read below expects it
     * in the result.
     */
    public static final String QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE
            + "("
            + ITEM_ID + " INTEGER AUTO_INCREMENT,"
            + ITEM_CODE + " TEXT,"
            + PRICE + " TEXT DEFAULT '0.00',"
            + PRICE_LEVEL + " TEXT,"
            + CREATED_DT + " TEXT,"
            + MODIFIED_DT + " TEXT"
            + ");";


    /**
     * Reads one row of the joined queries below. Product_Constant.getProduct takes the product
     * columns from that same row, and the setters after the constructor overwrite the open-item
     * fields with this row's values or their ifnull defaults.
     */
    public static MdlProductOpenItem getOpenItemCursor(Cursor c) {
        MdlProduct product = Product_Constant.getProduct(c);
        MdlProductOpenItem openItem = new MdlProductOpenItem(0, "", 0, 2, product);
        openItem.setItemCode(c.getString(c.getColumnIndexOrThrow(ITEM_CODE)));
        // The price is stored as text. When no open-item row matched, the queries default it to
        // '0.00' or '0.0', so parseFloat still sees a number and gives 0.
        openItem.setPrice(Float.parseFloat(c.getString(c.getColumnIndexOrThrow(PRICE))));
        // The level comes from the price table column aliased to this name, not from this table,
        // so it is filled even when no open-item price was saved.
        openItem.setPriceLevel(c.getInt(c.getColumnIndexOrThrow(PRICE_LEVEL)));
        openItem.setCreatedDt(c.getString(c.getColumnIndexOrThrow(CREATED_DT)));
        openItem.setModifiedDT(c.getString(c.getColumnIndexOrThrow(MODIFIED_DT)));
        return openItem;
    }

    public static List<MdlProductOpenItem> getAllOpenItem(DownloadedDataSqlHelper dataSqlHelper) {
        List<MdlProductOpenItem> toReturn = new ArrayList<>();
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("OpenItem_Constant getAllOpenItem");
        // Returns one row per product, zero-priced level and saved open-item row. When no
        // open-item row exists for that pair, the item id falls back to 0 and the dates to empty
        // text. The where clause compares text: a price that Price_Constant writes for 0f via
        // String.valueOf is '0.0' and matches, while a stored '0.00' would not.
        String QUERY = "select ifnull(c." + ITEM_ID + ", 0) as " + ITEM_ID + ", a.item_code, a.barcode"
                + ", a.category_code__, a.department_code__"
                + ", a.long_desc, a.short_desc"
                + ", a.special_char_description, ifnull(a.path_image, '') path_image"
                + ", a.is_weight_item__, a.weight_type__"
                + ", b." + Price_Constant.PRICE_LEVEL + " as " + PRICE_LEVEL + ", ifnull(c." + PRICE + ", '0.00') as " + PRICE
                + ", ifnull(c." + CREATED_DT + ", '') as " + CREATED_DT
                + ", ifnull(c." + MODIFIED_DT + ", '') as " + MODIFIED_DT
                + " from product_super_seven a left join " + Price_Constant.TABLE + " b on a.item_code = b." + Price_Constant.ITEM_CODE
                + " left join " + TABLE + " c on a.item_code = c." + ITEM_CODE + " and b." + Price_Constant.PRICE_LEVEL + " = c." + PRICE_LEVEL
                + " where ifnull(b." + Price_Constant.PRICE + ", '0.0') = '0.0'"
                + " group by a.item_code, b." + Price_Constant.PRICE_LEVEL + ", c." + ITEM_ID + ", c." + PRICE_LEVEL
                + ";";
        Cursor c = db.rawQuery(QUERY, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    toReturn.add(getOpenItemCursor(c));
                } while (c.moveToNext());
            }
            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
        return toReturn;
    }

    public static List<MdlProductOpenItem> getOpenItemWithLevelOnItemCode(DownloadedDataSqlHelper dataSqlHelper, String itemCode){
        List<MdlProductOpenItem> toReturn = new ArrayList<>();
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("OpenItem_Constant getOpenItemWithLevelOnItemCode");
        // Uses the same join, limited to one item code bound as a parameter. Grouping by item code
        // and price level leaves one row per level, so several saved open-item rows for one level
        // collapse into a single row.
        String QUERY = "select ifnull(c." + ITEM_ID + ", 0) as " + ITEM_ID + ", a.item_code, a.barcode"
                + ", a.category_code__, a.department_code__"
                + ", a.long_desc, a.short_desc"
                + ", a.special_char_description, ifnull(a.path_image, '') path_image"
                + ", a.is_weight_item__, a.weight_type__"
                + ", b." + Price_Constant.PRICE_LEVEL + " as " + PRICE_LEVEL + ", ifnull(c." + PRICE + ", '0.0') as " + PRICE
                + ", ifnull(c." + CREATED_DT + ", '') as " + CREATED_DT
                + ", ifnull(c." + MODIFIED_DT + ", '') as " + MODIFIED_DT
                + " from product_super_seven a left join " + Price_Constant.TABLE + " b on a.item_code = b." + Price_Constant.ITEM_CODE
                + " left join " + TABLE + " c on a.item_code = c." + ITEM_CODE + " and b." + Price_Constant.PRICE_LEVEL + " = c." + PRICE_LEVEL
                + " where a.item_code = ?"
                + " and ifnull(b." + Price_Constant.PRICE + ", '0.0') = '0.0'"
                + " group by a.item_code, b." + Price_Constant.PRICE_LEVEL
                + ";";
        // String.valueOf turns a null item code into the text null, so the query then matches only
        // an item whose code is that literal text.
        Cursor c = db.rawQuery(QUERY, new String[]{String.valueOf(itemCode)});
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    toReturn.add(getOpenItemCursor(c));
                } while (c.moveToNext());
            }
            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
        return toReturn;
    }

    public static MdlProductOpenItem getOpenItemOnItemCodeAndLevel(DownloadedDataSqlHelper dataSqlHelper, String itemCode, int level){
        MdlProductOpenItem toReturn = null;
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("OpenItem_Constant getOpenItemOnItemCodeAndLevel");
        // The level is an int, so concatenating it into the SQL adds only digits, while the item
        // code goes through a bound parameter. The method returns null when the item has no
        // missing or zero price at that level.
        String QUERY = "select ifnull(c." + ITEM_ID + ", 0) as " + ITEM_ID + ", a.item_code, a.barcode"
                + ", a.category_code__, a.department_code__"
                + ", a.long_desc, a.short_desc"
                + ", a.special_char_description, ifnull(a.path_image, '') path_image"
                + ", a.is_weight_item__, a.weight_type__"
                + ", b." + Price_Constant.PRICE_LEVEL + " as " + PRICE_LEVEL + ", ifnull(c." + PRICE + ", '0.00') as " + PRICE
                + ", ifnull(c." + CREATED_DT + ", '') as " + CREATED_DT
                + ", ifnull(c." + MODIFIED_DT + ", '') as " + MODIFIED_DT
                + " from product_super_seven a left join " + Price_Constant.TABLE + " b on a.item_code = b." + Price_Constant.ITEM_CODE
                + " left join " + TABLE + " c on a.item_code = c." + ITEM_CODE + " and b." + Price_Constant.PRICE_LEVEL + "  = c." + PRICE_LEVEL
                + " where a.item_code = ?"
                + " and b." + Price_Constant.PRICE_LEVEL + " = " + level
                + " and ifnull(b." + Price_Constant.PRICE + ", '0.0') = '0.0'"
                + ";";
        Cursor c = db.rawQuery(QUERY, new String[]{String.valueOf(itemCode)});
        if (c != null) {
            if (c.moveToFirst()) {
                // Only the first row is read. If several open-item rows match the item and level,
                // SQLite decides which one comes first.
                toReturn = getOpenItemCursor(c);
            }
            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
        return toReturn;
    }

    public static List<MdlProductOpenItem> getOpenItemForPick(DownloadedDataSqlHelper dataSqlHelper, int level) {
        List<MdlProductOpenItem> toReturn = new ArrayList<>();
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("OpenItem_Constant getOpenItemForPick");
        // Lists every product with a missing or zero price at the given level, most recently
        // modified open-item price first. Rows with no saved open-item price get empty modified
        // text and so come after all dated rows.
        String QUERY = "select ifnull(c." + ITEM_ID + ", 0) as " + ITEM_ID + ", a.item_code, a.barcode"
                + ", a.category_code__, a.department_code__"
                + ", a.long_desc, a.short_desc"
                + ", a.special_char_description, ifnull(a.path_image, '') path_image"
                + ", a.is_weight_item__, a.weight_type__"
                + ", b." + Price_Constant.PRICE_LEVEL + " as " + PRICE_LEVEL + ", ifnull(c." + PRICE + ", '0.0') as " + PRICE
                + ", ifnull(c." + CREATED_DT + ", '') as " + CREATED_DT
                + ", ifnull(c." + MODIFIED_DT + ", '') as " + MODIFIED_DT
                + " from product_super_seven a left join " + Price_Constant.TABLE + " b on a.item_code = b." + Price_Constant.ITEM_CODE
                + " left join " + TABLE + " c on a.item_code = c." + ITEM_CODE + " and b." + Price_Constant.PRICE_LEVEL + "  = c." + PRICE_LEVEL
                + " where ifnull(b." + Price_Constant.PRICE + ", '0.0') = '0.0'"
                + " and b." + Price_Constant.PRICE_LEVEL + " = " + level
                + " order by ifnull(c." + MODIFIED_DT + ", '') " + " desc"
                + ";";
        Cursor c = db.rawQuery(QUERY, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    toReturn.add(getOpenItemCursor(c));
                } while (c.moveToNext());
            }
            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
        return toReturn;
    }

}

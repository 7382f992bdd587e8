/*
 * Stores products in the app's downloaded-data SQLite database and reads them back as MdlProduct
 * objects. Static SQL strings create the product table and build read queries that LEFT JOIN
 * price, cart and promotion tables by item code or barcode. Every read maps each cursor row
 * through getProduct(Cursor), with Price_Constant and Promotion_Constant mapping the joined
 * columns. Methods given a DownloadedDataSqlHelper open a database through it and pass it to
 * closeDatabaseInstance before returning. getProductByBarcodeWithoutCloseDb instead queries a
 * database supplied by the caller and leaves it open.
 */
package com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dortaren.ezypos_prod.models.pos_system.item.MdlPrice;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

import java.util.ArrayList;
import java.util.List;

public class Product_Constant {
    private static final String TAG = "Product_Constant";
    public static final String TABLE = "product_super_seven";
    public static final String ITEM_ID = "item_id";
    public static final String ITEM_CODE = "item_code";
    public static final String BARCODE = "barcode";
    public static final String CATEGORY_CODE = "category_code__";
    public static final String DEPARTMENT_CODE = "department_code__";
    public static final String LONG_DESC = "long_desc";
    public static final String SHORT_DESC = "short_desc";
    public static final String PATH_IMAGE = "path_image";
    public static final String SPECIAL_CHAR_DESC = "special_char_description";
    public static final String IS_WEIGHT_ITEM = "is_weight_item__";
    public static final String WEIGHT_TYPE = "weight_type__";

    /**
     * item_code is the primary key, so INSERT OR REPLACE in insertProduct replaces rows keyed by
     * item code. Because item_code is the primary key, item_id is an ordinary column and not the
     * rowid. IF NOT EXISTS lets this run on every open without touching existing data.
     */
    public static final String QUERY = "CREATE TABLE IF NOT EXISTS " +
            TABLE + "(" +
            ITEM_ID + " INTEGER AUTO_INCREMENT," +
            ITEM_CODE + " TEXT PRIMARY KEY," +
            BARCODE + " TEXT," +
            CATEGORY_CODE + " TEXT," +
            DEPARTMENT_CODE + " TEXT," +
            LONG_DESC + " TEXT," +
            SHORT_DESC + " TEXT," +
            SPECIAL_CHAR_DESC + " TEXT," +
            PATH_IMAGE + " TEXT, " +
            IS_WEIGHT_ITEM + " TEXT, " +
            WEIGHT_TYPE + " TEXT " +
            ");";

    public static final String ITEM_CODE_INDEX = "idx_product_item_code";

    /**
     * Reads the cursor's current row by column name, so any SELECT that returns these eleven
     * columns under these names can use it, whatever the order or extra joined columns.
     * getColumnIndexOrThrow throws IllegalArgumentException when a column is missing from the
     * query. Price, cart quantity and promotion are not set here; callers add them.
     */
    public static final MdlProduct getProduct(Cursor c) {
        MdlProduct product = new MdlProduct(
                c.getInt(c.getColumnIndexOrThrow(ITEM_ID)),
                c.getString(c.getColumnIndexOrThrow(ITEM_CODE)),
                c.getString(c.getColumnIndexOrThrow(BARCODE)));

        product.setCategoryCode(c.getString(c.getColumnIndexOrThrow(CATEGORY_CODE)));
        product.setDepartmentCode(c.getString(c.getColumnIndexOrThrow(DEPARTMENT_CODE)));
        product.setLongDesc(c.getString(c.getColumnIndexOrThrow(LONG_DESC)));
        product.setShortDesc(c.getString(c.getColumnIndexOrThrow(SHORT_DESC)));
        product.setSpecialChar(c.getString(c.getColumnIndexOrThrow(SPECIAL_CHAR_DESC)));
        product.setPathImage(c.getString(c.getColumnIndexOrThrow(PATH_IMAGE)));
        // Only the exact text "YES" gives true; "NO", "yes" or any other text gives false. A NULL
        // value makes getString return null, so equals throws a NullPointerException.
        product.setWeightItem(c.getString(c.getColumnIndexOrThrow(IS_WEIGHT_ITEM)).equals("YES"));
        product.setWeightType(c.getString(c.getColumnIndexOrThrow(WEIGHT_TYPE)));

        return product;
    }

    /**
     * Writes one product. path_image is not in the column list, so a newly inserted row keeps it
     * NULL and any earlier image path is lost.
     */
    public static void insertProduct(DownloadedDataSqlHelper dataSqlHelper, MdlProduct mdl) {
        // The delete runs first and opens and closes its own writable database. It removes the old
        // row by item code before the insert below runs.
        deleteProduct(dataSqlHelper, mdl);

        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("Product_Constant insertProduct");
        String QUERY = "INSERT or REPLACE INTO " + TABLE + "(" +
                ITEM_CODE + "," +
                BARCODE + "," +
                LONG_DESC + "," +
                SHORT_DESC + "," +
                SPECIAL_CHAR_DESC + "," +
                CATEGORY_CODE + "," +
                DEPARTMENT_CODE + "," +
                IS_WEIGHT_ITEM + "," +
                WEIGHT_TYPE +
                ")" +
                "VALUES (?,?,?,?,?,?,?,?,?);";
        // The statement is compiled once per call and bound with positional parameters, so text
        // values are never spliced into the SQL.
        SQLiteStatement statement = db.compileStatement(QUERY);
        db.beginTransaction();

        statement.clearBindings();

        // SQLiteStatement.bindString throws IllegalArgumentException for a null value, so all nine
        // getters must return non-null strings. That includes barcode, the descriptions and weight
        // type.
        statement.bindString(1, mdl.getItemCode());
        statement.bindString(2, mdl.getBarcode());
        statement.bindString(3, mdl.getLongDesc());
        statement.bindString(4, mdl.getShortDesc());
        statement.bindString(5, mdl.getSpecialChar());
        statement.bindString(6, mdl.getCategoryCode());
        statement.bindString(7, mdl.getDepartmentCode());
        // The flag is stored as the text YES or NO, the same encoding getProduct decodes.
        statement.bindString(8, mdl.isWeightItem() ? "YES" : "NO");
        statement.bindString(9, mdl.getWeightType());

        statement.execute();

        db.setTransactionSuccessful();
        db.endTransaction();
        // The transaction ends before the helper takes the database back.
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
    }

    /**
     * Returns true when at least one product row has a price row whose price is not the text
     * '0.00'. A product with no price row gets NULL from the LEFT JOIN, which IFNULL turns into
     * '0.00', so it is excluded.
     */
    public static boolean getProductIsNotEmpty(DownloadedDataSqlHelper dataSqlHelper) {
        boolean toReturn = false;
        String QUERY = "" +
                "SELECT " +
                "a." + ITEM_ID + ", " +
                "a." + ITEM_CODE + ", " +
                "a." + BARCODE + ", " +
                "a." + CATEGORY_CODE + ", " +
                "a." + DEPARTMENT_CODE + ", " +
                "a." + LONG_DESC + ", " +
                "a." + SHORT_DESC + ", " +
                "a." + SPECIAL_CHAR_DESC + ", " +
                "a." + PATH_IMAGE + ", " +
                "a." + IS_WEIGHT_ITEM + ", " +
                "a." + WEIGHT_TYPE + ", " +
                "b.price, " +
                "b.price_level " +
                "FROM " + TABLE + " a " +
                "LEFT JOIN price_super_seven b " +
                "ON a." + ITEM_CODE + " = b.item_code " +
                "WHERE " + "IFNULL(b.price, '0.00') != '0.00';";
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("Product_Constant getProductIsNotEmpty");
        Cursor c = db.rawQuery(QUERY, null);
        if (c != null) {
            if (c.moveToFirst()) {
                // The mapped product is discarded. Mapping still runs on the first matching row,
                // so a NULL weight flag there throws instead of returning.
                getProduct(c);
                toReturn = true;
            }

            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);

        return toReturn;
    }

    /**
     * Returns one product per matching price row, with its price attached. A product priced at two
     * price levels appears twice, once for each level.
     */
    public static List<MdlProduct> getProductAll(DownloadedDataSqlHelper dataSqlHelper) {
        List<MdlProduct> toReturn = new ArrayList<>();
        // An empty string or a missing price row (NULL, made '' by IFNULL) drops the product. A
        // price of '0.00' still passes here.
        String QUERY = "" +
                "SELECT " +
                "a." + ITEM_ID + ", " +
                "a." + ITEM_CODE + ", " +
                "a." + BARCODE + ", " +
                "a." + CATEGORY_CODE + ", " +
                "a." + DEPARTMENT_CODE + ", " +
                "a." + LONG_DESC + ", " +
                "a." + SHORT_DESC + ", " +
                "a." + SPECIAL_CHAR_DESC + ", " +
                "a." + PATH_IMAGE + ", " +
                "a." + IS_WEIGHT_ITEM + ", " +
                "a." + WEIGHT_TYPE + ", " +
                "b.price, " +
                "b.price_level " +
                "FROM " + TABLE + " a " +
                "LEFT JOIN price_super_seven b " +
                "ON a." + ITEM_CODE + " = b.item_code " +
                "WHERE " + "IFNULL(b.price, '') != '';";
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("Product_Constant getProductAll");
        Cursor c = db.rawQuery(QUERY, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    MdlProduct product = getProduct(c);
                    // The same cursor row carries b.price and b.price_level, which
                    // Price_Constant.getPrice reads from it.
                    MdlPrice price = Price_Constant.getPrice(c);

                    product.setPriceProduct(price);

                    toReturn.add(product);
                } while (c.moveToNext());
            }

            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);

        return toReturn;
    }
    /**
     * Lists priced products at one price level, each with the quantity already in the cart for
     * receiptId.
     */
    public static List<MdlProduct> getProduct(DownloadedDataSqlHelper dataSqlHelper, String receiptId, int price_level) {
        List<MdlProduct> toReturn = new ArrayList<>();
        // price_level is concatenated as an int, while receiptId is bound as a parameter. A
        // product with no cart row gets quantity 0 through IFNULL. Each matching cart row yields
        // its own result row.
        String QUERY = "" +
                "SELECT " +
                "a." + ITEM_ID + ", " +
                "a." + ITEM_CODE + ", " +
                "a." + BARCODE + ", " +
                "a." + CATEGORY_CODE + ", " +
                "a." + DEPARTMENT_CODE + ", " +
                "a." + LONG_DESC + ", " +
                "a." + SHORT_DESC + ", " +
                "a." + SPECIAL_CHAR_DESC + ", " +
                "a." + PATH_IMAGE + ", " +
                "a." + IS_WEIGHT_ITEM + ", " +
                "a." + WEIGHT_TYPE + ", " +
                "b.price, " +
                "b.price_level, " +
                "IFNULL(c.quantity, 0) as 'quantity_in_cart' " +
                "FROM " + TABLE + " a " +
                "LEFT JOIN price_super_seven b " +
                "ON a." + ITEM_CODE + " = b.item_code " +
                "LEFT JOIN cart_product_super_seven c " +
                " ON c.barcode = a." + BARCODE + " AND c.receipt_id = ? " +
                "WHERE " + "IFNULL(b.price, '') != '' AND b.price_level = " + price_level + ";";
        SQLiteDatabase dbReader = dataSqlHelper.getReadableDatabase_("Product_Constant getProduct");
        // String.valueOf turns a null receiptId into the text "null". That text then matches no
        // real cart rows.
        Cursor c = dbReader.rawQuery(QUERY, new String[]{String.valueOf(receiptId)});
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    MdlProduct product = getProduct(c);
                    MdlPrice price = Price_Constant.getPrice(c);

                    product.setPriceProduct(price);
                    // The column alias quantity_in_cart from the SELECT is looked up by name here.
                    product.setQuantityInCart(
                            c.getInt(c.getColumnIndexOrThrow("quantity_in_cart")));

                    toReturn.add(product);
                } while (c.moveToNext());
            }

            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbReader, TABLE);

        return toReturn;
    }



    /**
     * Searches priced, non-weight products at one price level by long description, item code or
     * barcode. Each product comes back with its cart quantity for receiptID and any promotion
     * active on the database's current date. At most 50 result rows are read.
     */
    public static List<MdlProduct> getProduct_Search(DownloadedDataSqlHelper dataSqlHelper, String searchVal, String receiptID, int price_level) {
        // The date is compared as text in BETWEEN, so it must be formatted so that text order
        // matches date order. The promotion's from_dt_ and to_dt_ must use that same format.
        String currDT = Promotion_Constant.getCurrentDate(dataSqlHelper);
        List<MdlProduct> toReturn = new ArrayList<>();
        // LIMIT 50 counts joined rows before the barcode de-duplication below. For example, 50
        // rows where each product has two active promotions would yield only 25 products. The
        // price text '0.0', '0.01' or '0.001' is excluded, as is a missing price.
        String QUERY = "" +
                "SELECT " +
                "a." + ITEM_ID + ", " +
                "a." + ITEM_CODE + ", " +
                "a." + BARCODE + ", " +
                "a." + CATEGORY_CODE + ", " +
                "a." + DEPARTMENT_CODE + ", " +
                "a." + LONG_DESC + ", " +
                "a." + SHORT_DESC + ", " +
                "a." + SPECIAL_CHAR_DESC + ", " +
                "a." + PATH_IMAGE + ", " +
                "a." + IS_WEIGHT_ITEM + ", " +
                "a." + WEIGHT_TYPE + ", " +
                "b.price, " +
                "b.price_level, " +
                "d.item_level_, " +
                "d.percentage_, " +
                "d.currency, " +
                "IFNULL(d.from_dt_, '-') as 'from_dt_'," +
                "d.to_dt_, " +
                "IFNULL(c.quantity, 0) as 'quantity_in_cart' " +
                "FROM " + TABLE + " a " +
                "LEFT JOIN price_super_seven b " +
                "ON a." + ITEM_CODE + " = b.item_code " +
                "LEFT JOIN cart_product_super_seven c " +
                " ON c.barcode = a." + BARCODE + " AND c.receipt_id = ? " +
                "left JOIN promotion_super_seven d " +
                " ON a." + ITEM_CODE + " = d.item_code " + "and d.item_level_ = " + price_level + " " + "and '" + currDT + "' BETWEEN d.from_dt_ AND d.to_dt_ " +
                "WHERE " + "IFNULL(b.price, '0.0') NOT IN ('0.0', '0.01', '0.001') AND b.price_level = " + price_level + " AND (a." + LONG_DESC + " LIKE ? OR " +
                "a." + ITEM_CODE + " LIKE ? OR " +
                "a." + BARCODE + " LIKE ?) " +
                "ORDER BY a." + ITEM_CODE + " ASC LIMIT 50;";
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("Product_Constant getProduct_Search");
        // The first LIKE pattern gets an upper-cased search value and matches long_desc. Item code
        // and barcode get the value as typed. For search "ab", the bound patterns are %AB%, %ab%
        // and %ab%.
        Cursor c = db.rawQuery(QUERY, new String[]{
                String.valueOf(receiptID),
                "%" + searchVal.toUpperCase() + "%",
                "%" + searchVal + "%",
                "%" + searchVal + "%"});
        if (c != null) {
            if (c.moveToFirst()) {
                // Starting from the empty string means the first row is always taken, unless its
                // barcode is itself empty.
                String currBarcode = "";
                do {
                    // Skip consecutive rows of the same barcode (e.g. several promotion matches)
                    if (!currBarcode.equals(c.getString(c.getColumnIndexOrThrow(BARCODE)))) {
                        currBarcode = c.getString(c.getColumnIndexOrThrow(BARCODE));

                        MdlProduct product = getProduct(c);
                        MdlPrice price = Price_Constant.getPrice(c);

                        product.setPriceProduct(price);
                        product.setQuantityInCart(
                                c.getInt(c.getColumnIndexOrThrow("quantity_in_cart")));

                        // IFNULL in the query turns a missing promotion into "-". Any other value
                        // means the promotion join matched, so the promotion columns on this row
                        // are mapped.
                        if (!c.getString(c.getColumnIndexOrThrow("from_dt_")).equals("-")) {
                            product.setSelectedPromotionProduct(Promotion_Constant.getPromotion(c));
                        }
                        // A second filter runs in Java after the SQL filter. A row whose price
                        // parses to zero or less is dropped, as is any weight item.
                        if (product.getPriceProduct().getPrice() > 0 && !product.isWeightItem()) {
                            toReturn.add(product);
                        }
                    }
                } while (c.moveToNext());
            }
            c.close();
        }

        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
        return toReturn;
    }

    /**
     * Looks up one product at a given price level by a code that may be either its barcode or its
     * item code. The product's price is attached, plus a promotion active on the current date at
     * that same level.
     */
    public static MdlProduct getProductByBarcode(DownloadedDataSqlHelper dataSqlHelper, String barcode, int price_level) {
        MdlProduct product = null;
        String currDT = Promotion_Constant.getCurrentDate(dataSqlHelper);
        // The promotion join matches d.item_level_ to the row's own b.price_level. The WHERE
        // clause then fixes that level to price_level.
        String QUERY = "" +
                "SELECT " +
                "a." + ITEM_ID + ", " +
                "a." + ITEM_CODE + ", " +
                "a." + BARCODE + ", " +
                "a." + CATEGORY_CODE + ", " +
                "a." + DEPARTMENT_CODE + ", " +
                "a." + LONG_DESC + ", " +
                "a." + SHORT_DESC + ", " +
                "a." + SPECIAL_CHAR_DESC + ", " +
                "a." + PATH_IMAGE + ", " +
                "a." + IS_WEIGHT_ITEM + ", " +
                "a." + WEIGHT_TYPE + ", " +
                "b.price, " +
                "b.price_level, " +
                "d.item_level_, " +
                "d.percentage_, " +
                "d.currency, " +
                "IFNULL(d.from_dt_, '-') as 'from_dt_'," +
                "d.to_dt_ " +
                "FROM " + TABLE + " a " +
                "LEFT JOIN price_super_seven b " +
                "ON a." + ITEM_CODE + " = b.item_code " +
                "left JOIN promotion_super_seven d " +
                " ON a." + ITEM_CODE + " = d.item_code " + "and d.item_level_ = b.price_level and '" + currDT + "' BETWEEN d.from_dt_ AND d.to_dt_ " +
                "WHERE  (CASE WHEN a." + BARCODE + " = ? THEN 1 WHEN a." + ITEM_CODE + " = ? THEN 1  ELSE 0 END) = 1 AND b.price_level = " + price_level + " LIMIT 1;";
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("Product_Constant getProductByBarcode");
        // The same value is bound to both placeholders, so the CASE matches a barcode or an item
        // code. With LIMIT 1 and no ORDER BY, only the first row SQLite returns is used.
        Cursor c = db.rawQuery(QUERY, new String[]{String.valueOf(barcode), String.valueOf(barcode)});
        if (c != null) {
            if (c.moveToFirst()) {
                product = getProduct(c);
                product.setPriceProduct(Price_Constant.getPrice(c));

                if (!c.getString(c.getColumnIndexOrThrow("from_dt_")).equals("-")) {
                    product.setSelectedPromotionProduct(Promotion_Constant.getPromotion(c));
                }

                // The product is discarded only when both conditions hold. For example, a weight
                // item priced 0 returns null, while a non-weight item priced 0 is still returned.
                if ((product.getPriceProduct().getPrice() <= 0) && product.isWeightItem()) {
                    product = null;
                }
            }

            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);

        return product;
    }
    /**
     * Uses a database owned by the caller, which must stay open for the call and is not closed
     * here. Only the base product fields are mapped, so the returned product has no price or
     * promotion set.
     */
    public static MdlProduct getProductByBarcodeWithoutCloseDb(SQLiteDatabase dbRead, String barcode, int price_level) {
        MdlProduct product = null;
        // Here the promotion join has no date condition. Products whose price is the text '0.00'
        // or missing are excluded.
        String QUERY = "" +
                "SELECT " +
                "a." + ITEM_ID + ", " +
                "a." + ITEM_CODE + ", " +
                "a." + BARCODE + ", " +
                "a." + CATEGORY_CODE + ", " +
                "a." + DEPARTMENT_CODE + ", " +
                "a." + LONG_DESC + ", " +
                "a." + SHORT_DESC + ", " +
                "a." + SPECIAL_CHAR_DESC + ", " +
                "a." + PATH_IMAGE + ", " +
                "a." + IS_WEIGHT_ITEM + ", " +
                "a." + WEIGHT_TYPE + ", " +
                "b.price, " +
                "b.price_level, " +
                "d.item_level_, " +
                "d.percentage_, " +
                "d.currency, " +
                "IFNULL(d.from_dt_, '-') as 'from_dt_'," +
                "d.to_dt_" +
                " FROM " + TABLE + " a " +
                "LEFT JOIN price_super_seven b " +
                "ON a." + ITEM_CODE + " = b.item_code " +
                "left JOIN promotion_super_seven d " +
                " ON a." + ITEM_CODE + " = d.item_code " + "and d.item_level_ = b.price_level " +
                "WHERE " + "IFNULL(b.price, '0.00') != '0.00' AND " +
                "(CASE WHEN a." + BARCODE + " = ? THEN 1 WHEN a." + ITEM_CODE + " = ? THEN 1  ELSE 0 END) = 1 " +
                "AND b.price_level = " + price_level +
                " LIMIT 1;";
        // Declared outside the try so the finally block can reach a cursor that rawQuery already
        // opened.
        Cursor c = null;
        try {
            c = dbRead.rawQuery(QUERY, new String[]{String.valueOf(barcode), String.valueOf(barcode)});
            if (c != null) {
                if (c.moveToFirst()) {
                    product = getProduct(c);
                }
                c.close();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return product;
    }

    /**
     * Removes the row whose item_code equals the product's item code. The value is bound as a
     * parameter.
     */
    public static void deleteProduct(DownloadedDataSqlHelper dataSqlHelper, MdlProduct product) {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("Product_Constant deleteProduct");

        db.execSQL("DELETE FROM " + TABLE + " WHERE " + ITEM_CODE + " = ?;", new Object[]{product.getItemCode()});

        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
    }

    /**
     * Empties the product table and keeps its schema, so inserts can follow without recreating it.
     */
    public static void deleteAllProduct(DownloadedDataSqlHelper dataSqlHelper) {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("Product_Constant deleteAllProduct");

        db.execSQL("DELETE FROM " + TABLE + ";");

        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
    }
}

/*
 * Stores price-level promotions for items in a SQLite table and reads them back to pick the one
 * active at the current time. Writes go either row by row through insertPromotion, which first
 * deletes any row with the same item code and level, or in bulk through one multi-row INSERT.
 * Reads turn each cursor row into an MdlPromotion through getPromotion. The current time is read
 * from SQLite's local datetime, and the two selectors compare it with each row's from/to text, one
 * in Java and one in SQL. Every method opens its own database handle from the helper and passes it
 * to closeDatabaseInstance before returning.
 */
package com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlPromotion;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Promotion_Constant {
    private static final String TAG = "Promotion_Constant";
    
    public static final String TABLE = "promotion_super_seven";
    
    public static final String ITEM_ID = "item_id";
    public static final String ITEM_CODE = "item_code";
    public static final String ITEM_LEVEL = "item_level_";
    public static final String PERCENTAGE = "percentage_";
    public static final String CURRENCY = "currency";
    public static final String FROM_DT = "from_dt_";
    public static final String TO_DT = "to_dt_";
    
    public static final String ITEM_CODE_INDEX = "idx_promotion_item_code";

    /**
     * Percentages, currency amounts and both dates are kept as text; getPromotion parses the
     * numbers back with Float.parseFloat, so stored values must be float strings such as "10.0".
     */
    public static final String QUERY =
        "CREATE TABLE IF NOT EXISTS " + TABLE + "(" +
            ITEM_ID + " INTEGER AUTO_INCREMENT PRIMARY KEY," +
            ITEM_CODE + " TEXT," +
            ITEM_LEVEL + " INTEGER," +
            PERCENTAGE + " TEXT," +
            CURRENCY + " TEXT," +
            FROM_DT + " TEXT," +
            TO_DT + " TEXT" + " );";

    public static void insertPromotion(
        DownloadedDataSqlHelper dataSqlHelper,
        MdlPromotion mdl
    ) {
        // Removes any row with this item code and level first, so inserting the same promotion
        // again replaces the row instead of adding another one.
        deletePromotion(dataSqlHelper, mdl);

        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_(
            "Promotion_Constant insertPromotion");
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, TABLE);
        ih.prepareForInsert();

        ih.bind(ih.getColumnIndex(ITEM_CODE), mdl.getItemCode());
        ih.bind(ih.getColumnIndex(ITEM_LEVEL), mdl.getLevel());
        // Both discounts are bound as their String.valueOf text to fit the TEXT columns, e.g. 15f
        // is stored as "15.0".
        ih.bind(ih.getColumnIndex(PERCENTAGE), String.valueOf(mdl.getPercentDiscount()));
        ih.bind(ih.getColumnIndex(CURRENCY), String.valueOf(mdl.getCurrencyDiscount()));
        ih.bind(ih.getColumnIndex(FROM_DT), mdl.getFromDT());
        ih.bind(ih.getColumnIndex(TO_DT), mdl.getToDT());

        ih.execute();
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, "Promotion_Constant");
    }

    /**
     * Builds one INSERT with a VALUES tuple per list entry and runs it in a single execSQL,
     * without deleting existing rows first; the size argument is returned unchanged, not a count
     * taken from the database.
     */
    public static int insertPromotionCmd(DownloadedDataSqlHelper dataSqlHelper,int size, List<MdlPromotion> promotion ){
        StringBuilder sbCmd = new StringBuilder();

        sbCmd.append("INSERT INTO " + TABLE + "(" +
            ITEM_CODE + ","
            + ITEM_LEVEL + ","
            + PERCENTAGE + ","
            + CURRENCY + ","
            + FROM_DT + ","
            + TO_DT + ")" + "VALUES ");

        for(int i=0; i<promotion.size(); i++){
            // Text fields go through sqlEscapeString, which quotes them and doubles any inner
            // quotes; the level is written bare and the two discounts are wrapped in plain quotes.
            sbCmd.append(
                "(" + DatabaseUtils.sqlEscapeString(String.valueOf(promotion.get(i).getItemCode()))
                + "," + promotion.get(i).getLevel()
                + ",'" + promotion.get(i).getPercentDiscount()
                + "','" + promotion.get(i).getCurrencyDiscount()
                + "'," + DatabaseUtils.sqlEscapeString(String.valueOf(promotion.get(i).getFromDT()))
                + "," + DatabaseUtils.sqlEscapeString(String.valueOf(promotion.get(i).getToDT())) + ")");
            // Commas go only between tuples, so three promotions give (..),(..),(..).
            if(i+1 != promotion.size()){
                sbCmd.append(",");
            }
        }
        String QUERY = sbCmd.toString();

        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_(
            "Promotion_Constant insertPromotionCmd");
        db.execSQL(QUERY);
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, "Promotion_Constant");

        return size;
    }

    /**
     * Reads the row the caller has already positioned the cursor on, and the row must expose every
     * promotion column or getColumnIndexOrThrow throws; a null currency or percentage value makes
     * Float.parseFloat throw.
     */
    public static MdlPromotion getPromotion(Cursor c) {
        MdlPromotion mdl = new MdlPromotion(
            c.getString(c.getColumnIndexOrThrow(ITEM_CODE)));
        mdl.setLevel(c.getInt(c.getColumnIndexOrThrow(ITEM_LEVEL)));
        mdl.setCurrencyDiscount(Float.parseFloat(
            c.getString(c.getColumnIndexOrThrow(CURRENCY))));
        mdl.setPercentDiscount(Float.parseFloat(
            c.getString(c.getColumnIndexOrThrow(PERCENTAGE))));
        mdl.setFromDT(
            c.getString(c.getColumnIndexOrThrow(FROM_DT)));
        mdl.setToDT(
            c.getString(c.getColumnIndexOrThrow(TO_DT)));
        return mdl;
    }

    /**
     * Returns every promotion row for the item code at any level, in the order SQLite yields them,
     * or an empty list when none match.
     */
    public static List<MdlPromotion> getPromotionOnProduct(
        DownloadedDataSqlHelper dataSqlHelper,
        String itemCode) {
        List<MdlPromotion> res = new ArrayList<>();
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_(
            "Promotion_Constant getPromotionOnProduct");
        String QUERY =
            "SELECT * FROM " + TABLE +
                " WHERE " + ITEM_CODE +
                " = " + DatabaseUtils.sqlEscapeString(String.valueOf(itemCode)) + ";";

        Cursor c = db.rawQuery(QUERY, null);

        // moveToFirst is false on an empty result, so the do-while runs only when at least one row
        // exists.
        if (c != null && c.moveToFirst()) {
            do {
                res.add(getPromotion(c));
            }
            while (c.moveToNext());
        }
        if (c != null)
            c.close();

        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, "Promotion_Constant");

        return res;
    }

    /**
     * Same as getPromotionOnProduct but also filters on the price level, which is an int and so is
     * concatenated without quotes.
     */
    public static List<MdlPromotion> getPromotionOnProductWithLevel(
        DownloadedDataSqlHelper dataSqlHelper,
        String itemCode,
        int level
    ) {
        List<MdlPromotion> res = new ArrayList<>();
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_(
            "Promotion_Constant getPromotionOnProductWithLevel");
        String QUERY =
            "SELECT * FROM " + TABLE +
                " WHERE " + ITEM_CODE +
                " = " + DatabaseUtils.sqlEscapeString(String.valueOf(itemCode)) +
                " AND " + ITEM_LEVEL + " = " + level + ";";

        Cursor c = db.rawQuery(QUERY, null);

        if (c != null && c.moveToFirst()) {
            do {
                res.add(getPromotion(c));
            }
            while (c.moveToNext());
        }
        if (c != null)
            c.close();

        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, "Promotion_Constant");

        return res;
    }

    /**
     * Selects in Java: loads the rows for this code and level, parses their from/to text with the
     * shared date format, and returns the first row whose range holds the current time. Returns
     * null when nothing matches, or when any row's dates fail to parse, because the exception ends
     * the loop.
     */
    public static MdlPromotion getSelectedPromotionOnProductDirty(
            DownloadedDataSqlHelper dataSqlHelper,
            String itemCode,
            int level
    ) {
        List<MdlPromotion> promos = getPromotionOnProductWithLevel(dataSqlHelper, itemCode, level);
        MdlPromotion selectedPromo = null;
        if (promos.size() > 0) {
            Date minDT, maxDT;
            // Device time is the fallback: if the SQLite time string is empty or in another
            // format, the ParseException is swallowed and this value is kept.
            Date currDT = new Date();
            try {
                currDT = Constants.DATE_FORMAT_DATE_UNTIL_SECOND_SS.parse(
                        getCurrentDate(dataSqlHelper));
            } catch (ParseException ignore) {
            }
            try {
                for (MdlPromotion promo : promos) {
                    minDT = Constants.DATE_FORMAT_DATE_UNTIL_SECOND_SS
                            .parse(promo.getFromDT());
                    maxDT = Constants.DATE_FORMAT_DATE_UNTIL_SECOND_SS
                            .parse(promo.getToDT());

                    if (minDT != null
                            && maxDT != null
                            && currDT != null) {
                        Log.d(TAG, "getSelectedPromotionOnProduct: "
                                + promo.getFromDT() + " : " + promo.getToDT()+ " => " + currDT);
                        Log.d(TAG, "getSelectedPromotionOnProduct: "
                                + minDT + " : " + maxDT + " => " + currDT);
                        // The first match wins, so when promotions overlap the row order decides
                        // which one is returned.
                        if (isWithinRange(currDT, minDT, maxDT)) {
                            selectedPromo = promo;
                            Log.d(TAG, "getSelectedPromotionOnProduct: " + selectedPromo);
                            return selectedPromo;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "getSelectedPromotionOnProduct: " + e);
                return null;
            }
        }
        return selectedPromo;
    }

    // Start is inclusive, end is exclusive.
    static boolean isWithinRange(Date curDate, Date startDate, Date endDate) {
        // A current time equal to the start passes and one equal to the end fails, because
        // before() is false for equal dates.
        return !curDate.before(startDate) && curDate.before(endDate);
    }

    /**
     * Does the range test in SQL. BETWEEN includes both ends, unlike isWithinRange, and compares
     * text, so stored dates need the same YYYY-MM-DD HH:MM:SS layout that datetime returns for
     * text order to match time order. Only the first matching row is returned, or null when there
     * is none.
     */
    public static MdlPromotion getSelectedPromotionOnProduct(
            DownloadedDataSqlHelper dataSqlHelper,
            String itemCode,
            int price_level
    ) {
        String currDT = getCurrentDate(dataSqlHelper);
        MdlPromotion res = null;
        String QUERY =
                "SELECT * FROM " + TABLE +
                        " WHERE " + ITEM_CODE + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(itemCode)) +
                        " AND " + ITEM_LEVEL + " = " + price_level +
                        " AND '" + currDT + "' BETWEEN" +
                        " from_dt_ AND to_dt_;";
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_(
                "Promotion_Constant getSelectedPromotionOnProduct");
        Cursor c = db.rawQuery(QUERY, null);

        if (c != null && c.moveToFirst()) {
            res = getPromotion(c);
        }
        if (c != null)
            c.close();

        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, "Promotion_Constant");

        return res;
    }

    /**
     * Asks SQLite for the local time as text and returns an empty string if the query yields no
     * row.
     */
    public static String getCurrentDate(DownloadedDataSqlHelper dataSqlHelper){
        String res = "";

        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_(
                "Promotion_Constant getCurrentDate");
        String QUERY =
                "SELECT datetime('now','localtime');";

        Cursor c = db.rawQuery(QUERY, null);
        // The finally block closes the cursor even if getString throws.
        try {
            if (c != null && c.moveToFirst()) {
                res = c.getString(0);
            }
        } finally {
            if (c != null)
                c.close();
        }

        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, "Promotion_Constant");

        return res;
    }

    /**
     * Removes the item's promotions at every level.
     */
    public static void deletePromotion(
            DownloadedDataSqlHelper dataSqlHelper,
            String itemCode ) {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_(
                "Promotion_Constant deletePromotion");
        db.execSQL("DELETE FROM " + TABLE + " WHERE " + ITEM_CODE + " = "
                + DatabaseUtils.sqlEscapeString(String.valueOf(itemCode)) + ";");
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, "Promotion_Constant");
    }

    /**
     * Removes only the row at the promotion's own level; insertPromotion calls it before each
     * insert so that the new row replaces the old one.
     */
    public static void deletePromotion(
        DownloadedDataSqlHelper dataSqlHelper,
        MdlPromotion mdl
    ) {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_(
            "Promotion_Constant deletePromotion");
        db.execSQL("DELETE FROM " + TABLE +
            " WHERE " + ITEM_CODE + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(mdl.getItemCode())) +
            " AND " + ITEM_LEVEL + " = " + mdl.getLevel() + ";");
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, "Promotion_Constant");
    }

    public static void deleteAllPromotion(DownloadedDataSqlHelper dataSqlHelper){
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_(
            "Promotion_Constant deleteAllPromotion");
        db.execSQL("DELETE FROM " + TABLE + ";");
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, "Promotion_Constant");
    }
}

/*
 * Defines the category table and reads or clears it through the download database helper.
 * getAllCategory runs a sorted query, turns each kept row into a model with getCategoryCursor,
 * then closes the cursor and hands the database back with closeDatabaseInstance. deleteAll empties
 * the table inside one transaction and closes the database the same way. The create statement and
 * the cursor reads use the same column constants, so renaming a constant changes both.
 */
package com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dortaren.ezypos_prod.models.pos_system.filter.MdlCategoryDepartment;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

import java.util.ArrayList;
import java.util.List;

public class Category_Constant {
    private static final String TAG = Category_Constant.class.getSimpleName();
    public static final String TABLE = "product_category_super_seven";
    public static final String ITEM_ID = "item_id";
    public static final String CATEGORY_CODE = "category_code_";
    public static final String DESC = "desc_";

    public static final String QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE
            + "("
            + ITEM_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + CATEGORY_CODE + " TEXT,"
            + DESC + " TEXT "
            + ");";


    /**
     * Reads id, code and description from the cursor's current row. The cursor must hold every
     * column named here, otherwise getColumnIndexOrThrow throws.
     */
    public  static MdlCategoryDepartment getCategoryCursor(Cursor c){
        MdlCategoryDepartment category = new MdlCategoryDepartment();
        category.setId(c.getInt(c.getColumnIndexOrThrow(ITEM_ID)));
        category.setCode(c.getString(c.getColumnIndexOrThrow(CATEGORY_CODE)));
        category.setDesc(c.getString(c.getColumnIndexOrThrow(DESC)));
        return category;
    }
    public static List<MdlCategoryDepartment> getAllCategory(DownloadedDataSqlHelper dataSqlHelper) {
        List<MdlCategoryDepartment> toReturn = new ArrayList<>();
        // Sorting by description puts equal descriptions next to each other, which the loop below
        // needs in order to drop repeats.
        String QUERY = "SELECT * FROM " + TABLE + " ORDER BY " + DESC + " ASC ;";
        SQLiteDatabase dbRead = dataSqlHelper.getWritableDatabase_("Category_Constant getAllCategory");
        Cursor c = dbRead.rawQuery(QUERY, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String desc = "";
                do {
                    // Keeps only the first row of each run of equal descriptions. For descriptions
                    // Bakery, Bakery, Drinks the list gets two entries: the first Bakery row and
                    // the Drinks row.
                    if(!TextUtils.equals(desc, c.getString(c.getColumnIndexOrThrow(DESC)))){
                        desc = c.getString(c.getColumnIndexOrThrow(DESC));
                        toReturn.add(getCategoryCursor(c));
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbRead, TABLE);
        return toReturn;
    }
    public static void deleteAll(DownloadedDataSqlHelper dataSqlHelper) {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("Category_Constant deleteAll");
        db.beginTransaction();
        db.execSQL("DELETE FROM " + TABLE + ";");
        db.setTransactionSuccessful();
        db.endTransaction();
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TABLE);
    }
}

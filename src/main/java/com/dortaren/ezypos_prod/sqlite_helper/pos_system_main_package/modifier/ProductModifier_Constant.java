/*
 * Defines a link table that pairs a modifier group id with an item code, and offers deleteAll to
 * clear every link row while leaving the group and option tables as they are.
 */
package com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.modifier;

import android.database.sqlite.SQLiteDatabase;

import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

public final class ProductModifier_Constant {
    private static final String TAG = "ProductModifier_Constan";
    public static final String TABLE = "product_modifier_ezypos";

    public static final String ITEM_ID = "item_id";
    public static final String GROUP_ID = "group_id_";
    public static final String ITEM_CODE = "item_code";

    /**
     * Neither column has a uniqueness constraint, so an item can link to several groups, a group
     * can link to several items, and the same pair can be stored more than once.
     */
    public static String QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE + "(" +
            ITEM_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            GROUP_ID + " INTEGER, " +
            ITEM_CODE + " TEXT" +
            " );";

    public static void deleteAll(DownloadedDataSqlHelper dataSqlHelper) {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("ProductModifier_Constan deleteAll");
        db.execSQL("DELETE FROM " + ProductModifier_Constant.TABLE + ";");
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, ProductModifier_Constant.TABLE);
    }
}

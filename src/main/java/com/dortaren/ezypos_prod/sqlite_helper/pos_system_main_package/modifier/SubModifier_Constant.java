/*
 * Defines the table of sub-modifier options, each with its own unique id, the id of the group it
 * belongs to, a name and a price, along with a deleteAll that empties it.
 */
package com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.modifier;

import android.database.sqlite.SQLiteDatabase;

import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

public final class SubModifier_Constant {
    private static final String TAG = "SubModifier_Constant";
    public static final String TABLE = "sub_modifier_ezypos";
    
    public static final String ITEM_ID = "item_id";
    public static final String ID = "id_";
    public static final String GROUP_ID = "group_id_";
    public static final String NAME = "name_";
    public static final String PRICE = "price_";

    /**
     * price_ is text with a default of '0.0', so a row inserted without a price still holds a
     * string that Double.parseDouble accepts; a duplicate id_ is rejected by the UNIQUE
     * constraint.
     */
    public static String QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE + "(" +
            ITEM_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            ID + " INTEGER UNIQUE," +
            GROUP_ID + " INTEGER, " +
            NAME + " TEXT, " +
            PRICE + " TEXT DEFAULT '0.0' );";

    /**
     * Removes every option row in one statement and keeps the table definition.
     */
    public static void deleteAll(DownloadedDataSqlHelper dataSqlHelper) {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_(
                "SubModifier_Constant deleteAll");
        db.execSQL("DELETE FROM " + SubModifier_Constant.TABLE + ";");
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, SubModifier_Constant.TABLE);
    }
}

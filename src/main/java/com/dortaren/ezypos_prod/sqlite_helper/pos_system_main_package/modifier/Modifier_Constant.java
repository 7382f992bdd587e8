/*
 * Defines the modifier group table, which holds a unique id, a name, minimum and maximum selection
 * counts and remarks for each group. It also maps a cursor row that joins group, option and item
 * data into an MdlModifierCollection, and offers deleteAll, which empties the table in one
 * statement.
 */
package com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.modifier;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortaren.ezypos_prod.models.pos_system.MdlModifierCollection;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

public final class Modifier_Constant {
    public static final String TABLE = "modifier_ezypos";

    public static final String ITEM_ID = "item_id";
    public static final String ID = "id_";
    public static final String NAME = "name_";
    public static final String MIN_SELECT = "min_select_";
    public static final String MAX_SELECT = "max_select_";
    public static final String REMARKS = "remarks_";

    /**
     * id_ is UNIQUE, so inserting a second row with the same id fails under SQLite's default
     * conflict handling; QUERY is a non-final static, unlike TABLE.
     */
    public static String QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE + "(" +
            ITEM_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            ID + " INTEGER UNIQUE," +
            NAME + " TEXT, " +
            MIN_SELECT + " INTEGER, " +
            MAX_SELECT + " INTEGER, " +
            REMARKS + " TEXT );";

    /**
     * Expects a cursor that supplies item_code, group_name, sub_name, group_id_, sub_id, sub_price
     * and selected alongside this table's min, max and remarks columns; if any of them is missing,
     * getColumnIndexOrThrow throws.
     */
    public static MdlModifierCollection getCursorModifierCollection(Cursor c) {
        MdlModifierCollection res = new MdlModifierCollection();
        res.setItemCode(c.getString(c.getColumnIndexOrThrow("item_code")));
        res.setName(c.getString(c.getColumnIndexOrThrow("group_name")));
        res.setSubName(c.getString(c.getColumnIndexOrThrow("sub_name")));
        res.setGroupId(c.getInt(c.getColumnIndexOrThrow("group_id_")));
        res.setSubId(c.getInt(c.getColumnIndexOrThrow("sub_id")));
        res.setMinSelect(c.getInt(c.getColumnIndexOrThrow(MIN_SELECT)));
        res.setMaxSelect(c.getInt(c.getColumnIndexOrThrow(MAX_SELECT)));
        res.setRemark(c.getString(c.getColumnIndexOrThrow(REMARKS)));
        // sub_price is read as text and parsed, so a null value throws instead of giving zero.
        res.setPrice(Double.parseDouble(c.getString(c.getColumnIndexOrThrow("sub_price"))));
        // Only a stored 1 marks the entry as selected; 0 or any other number reads as false.
        res.setSelected(c.getInt(c.getColumnIndexOrThrow("selected")) == 1);
        return res;
    }

    public static void deleteAll(DownloadedDataSqlHelper dataSqlHelper) {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("Modifier_Constant deleteAll");
        db.execSQL("DELETE FROM " + Modifier_Constant.TABLE + ";");
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, Modifier_Constant.TABLE);
    }
}

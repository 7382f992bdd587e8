/*
 * Defines the department table and reads or clears it through the download database helper, in the
 * same layout as the category table but with a department code column. getAllDepartment maps every
 * row through getDepartmentCursor in the order SQLite returns them, without sorting or dropping
 * repeats, then closes the cursor and returns the database to the helper. deleteAll removes every
 * row inside a transaction.
 */
package com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortaren.ezypos_prod.models.pos_system.filter.MdlCategoryDepartment;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

import java.util.ArrayList;
import java.util.List;

public class Department_Constant  {
    private static final String TAG = Department_Constant.class.getSimpleName();
    public static final String TABLE = "product_department_super_seven";
    public static final String ITEM_ID = "item_id";
    public static final String DEPARTMENT_CODE = "department_code_";
    public static final String DESC = "desc_";
    public static final String QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE
            + "("
            + ITEM_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + DEPARTMENT_CODE + " TEXT,"
            + DESC + " TEXT "
            + ");";

    /**
     * Builds a model from the cursor's current row. It uses the same model class as categories,
     * and the department code is stored as its code.
     */
    public  static MdlCategoryDepartment getDepartmentCursor(Cursor c){
        MdlCategoryDepartment department = new MdlCategoryDepartment();
        department.setId(c.getInt(c.getColumnIndexOrThrow(ITEM_ID)));
        department.setCode(c.getString(c.getColumnIndexOrThrow(DEPARTMENT_CODE)));
        department.setDesc(c.getString(c.getColumnIndexOrThrow(DESC)));
        return department;
    }
    public static List<MdlCategoryDepartment> getAllDepartment(DownloadedDataSqlHelper dataSqlHelper) {
        List<MdlCategoryDepartment> toReturn = new ArrayList<>();
        String QUERY = "SELECT * FROM " + TABLE + ";";
        SQLiteDatabase dbRead = dataSqlHelper.getWritableDatabase_("Department_Constant getAllDepartment");
        // An empty table leaves moveToFirst false, so the method returns an empty list rather than
        // null.
        Cursor c = dbRead.rawQuery(QUERY, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    toReturn.add(getDepartmentCursor(c));
                } while (c.moveToNext());
            }
            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbRead, TABLE);
        return toReturn;
    }

    public static void deleteAll(DownloadedDataSqlHelper dataSqlHelper) {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("Department_Constant deleteAll");
        // The delete runs in its own transaction and is committed by setTransactionSuccessful
        // before endTransaction.
        db.beginTransaction();
        db.execSQL("DELETE FROM " + TABLE + ";");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

}

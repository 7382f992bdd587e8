/*
 * Keeps one permission flag per terminal function: each row pairs a function name with a 0/1 flag.
 * QUERY creates the table. getCursorTerminalAccessControl turns a row into a model, and
 * isAllowTerminalAccessControl looks up one setting by its enum string. Each method takes its
 * database from the helper and hands it back through closeDatabaseInstance before returning.
 */
package com.dortaren.ezypos_prod.sqlite_helper.cashier_package;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlTerminalAccessControl;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

public class TerminalAccessControl_Constant
{
    private static final String TAG = "TerminalAccessControl_C";

    //table
    public static final String TABLE = "terminal_access_control_super_seven";

    //columns
    public static final String ITEM_ID = "item_id";
    public static final String ACCESS_FUNCTION = "terminal_access_action_name_";
    public static final String IS_ALLOWED = "is_allowed";

    public static final String QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE
            + "("
            + ITEM_ID + " INTEGER PRIMARY KEY" + " AUTOINCREMENT,"
            + ACCESS_FUNCTION + " TEXT,"
            + IS_ALLOWED + " INTEGER"
            + ");";

    public static MdlTerminalAccessControl getCursorTerminalAccessControl(Cursor cursor)
    {
        // The flag is stored as an integer, and only exactly 1 becomes true, so 0 or 2 both read
        // as not allowed.
        return new MdlTerminalAccessControl
                (
                        cursor.getString(cursor.getColumnIndexOrThrow(ACCESS_FUNCTION)),
                        (cursor.getInt(cursor.getColumnIndexOrThrow(IS_ALLOWED)) == 1)
                );
    }

    public static boolean isAllowTerminalAccessControl(DownloadedDataSqlHelper dataSqlHelper, ETerminalSetting terminalSetting)
    {
        SQLiteDatabase dbRead = dataSqlHelper.getReadableDatabase_(TAG + " isAllowTerminalAccessControl");
        // The name is matched without regard to case, so a row named "prompt_print" still matches
        // PROMPT_PRINT_RECEIPT, whose value is "Prompt_Print".
        String QUERY = "SELECT * FROM " + TABLE + " WHERE " + ACCESS_FUNCTION +
                " = '" + terminalSetting.getValue() + "' COLLATE NOCASE;";
        // A setting with no row at all is reported as not allowed.
        boolean isAllow = false;
        Cursor c = dbRead.rawQuery(QUERY, null);
        if(c != null)
        {
            // If several rows match, only the first row read decides the result.
            if (c.moveToFirst())
                isAllow = (c.getInt(c.getColumnIndexOrThrow(IS_ALLOWED)) == 1);
            c.close();
        }
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbRead, TABLE);
        return isAllow;
    }

    public static void deleteTerminalSetup(DownloadedDataSqlHelper dataSqlHelper)
    {
        String QUERY = "DELETE FROM " + TABLE + ";";
        SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(TAG + " deleteTerminalSetup");
        dbWrite.execSQL(QUERY);
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TABLE);
    }

    /**
     * Each constant carries the text stored in the function column, and getValue and toString both
     * return that text.
     */
    public enum ETerminalSetting
    {
        PROMPT_PRINT_RECEIPT("Prompt_Print"),
        PRINT_ORDER_SLIP("PrintOrderSlip");
        private String value;
        ETerminalSetting(String value)
        {
            this.value = value;
        }
        public String getValue()
        {
            return this.value;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }
}

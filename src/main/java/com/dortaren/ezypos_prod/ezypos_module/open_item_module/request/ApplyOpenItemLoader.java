/*
 * Loads, on a background thread, products whose level-2 price in the local database is missing or
 * '0.0', each joined with any stored open item price for that level and ordered by short
 * description. Each row becomes an MdlProductOpenItem through OpenItem_Constant.getOpenItemCursor.
 * onStartLoading resets the cancel flag and the result list and forces a load. loadInBackground
 * runs the query, closes the database, and advances a paging counter when rows were found.
 * cancelLoadInBackground_ sets a flag that is checked between steps, so a running load stops
 * adding rows.
 */
package com.dortaren.ezypos_prod.ezypos_module.open_item_module.request;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.pos_system.MdlProductOpenItem;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.OpenItem_Constant;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class ApplyOpenItemLoader
        extends AsyncTaskLoader<List<MdlProductOpenItem>> {

    private static final String TAG = "ApplyOpenItemLoader";
    public static final int TAG_REQUEST = 0xff05;
    /**
     * Set by cancelLoadInBackground_, possibly from another thread, and read through the
     * synchronized getter during the load.
     */
    private boolean isLoadCanceled = false;
    private List<MdlProductOpenItem> listResult;
    private DownloadedDataSqlHelper dataSqlHelper;
    /**
     * Grows after each non-empty load by Utils.countLimitForPaging of its current value.
     */
    private int CURRENT_PAGING = 0;

    public ApplyOpenItemLoader(Context mContext) {
        super(mContext);
        listResult = new ArrayList<>();
        dataSqlHelper = new DownloadedDataSqlHelper(mContext);
        CURRENT_PAGING = 0;
    }

    public List<MdlProductOpenItem> loadInBackground() {
        Cursor c;
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_(TAG);
        if (!isLoadCanceled_()) {
            // The left joins start from every product, and the where clause keeps rows whose
            // level-2 price is null or '0.0'. Missing open item values fall back to item_id 0,
            // price '0.0' and empty dates.
            String QUERY = "select ifnull(c.item_id, 0) as item_id, a.item_code, a.barcode, " +
                    "a.category_code__, a.department_code__, a.long_desc, a.short_desc, " +
                    "a.special_char_description, ifnull(a.path_image, '') path_image, a.is_weight_item__, " +
                    "a.weight_type__, " +
                    "b.price_level as price_level__, ifnull(c.price__, '0.0') as price__, " +
                    "ifnull(c.created_dt_, '') as created_dt_, ifnull(c.modified_dt__, '') as modified_dt__ " +
                    "from product_super_seven a " +
                    "left join price_super_seven b on a.item_code = b.item_code " +
                    "left join product_open_item c on a.item_code = c.item_code and b.price_level = c.price_level__ " +
                    "where ifnull(b.price, '0.0') = '0.0' and b.price_level = 2 " +
                    "group by a.item_code, b.price_level, c.item_id, c.price_level__ " +
                    "order by a.short_desc;";
            c = db.rawQuery(QUERY, null);
            // Cancel is checked again after the query, so a cancel made while it ran skips reading
            // any rows.
            if(c != null && !isLoadCanceled_()) {
                if(c.moveToFirst() && !isLoadCanceled_()) {
                    if(listResult == null) listResult = new ArrayList<>();
                    // Clears any earlier results so that a reload does not append duplicates.
                    if(listResult.size() > 0) listResult.clear();

                    do {
                        // Reads the field directly rather than through the synchronized getter;
                        // once it is set, the remaining rows are skipped but the cursor is still
                        // walked to its end.
                        if(!isLoadCanceled) {
                            Log.d(TAG,
                                    "loadInBackground: " + c.getString(c.getColumnIndexOrThrow("barcode")) + " ~> " +
                                    c.getString(c.getColumnIndexOrThrow("item_code")));
                            listResult.add(OpenItem_Constant.getOpenItemCursor(c));
                        }
                    }while(c.moveToNext());
                }
                c.close();
            }
        }

        Log.d(TAG, "================================================");
        // The database instance and the helper are closed on every path, cancel included, before
        // the list is returned.
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

        // The counter advances only when rows were found; an empty load leaves it unchanged.
        if (listResult.size() > 0)
            CURRENT_PAGING += Utils.countLimitForPaging(CURRENT_PAGING);
        return listResult;
    }

    private synchronized boolean isLoadCanceled_() {
        return isLoadCanceled;
    }

    public synchronized void cancelLoadInBackground_() {
        isLoadCanceled = true;
    }

    /**
     * The list is replaced with an empty one just before the check, so hasResult() is false there
     * and forceLoad() runs on every start.
     */
    protected void onStartLoading() {
        super.onStartLoading();
        isLoadCanceled = false;
        listResult = new ArrayList<>();
        if (takeContentChanged() || !hasResult())
            forceLoad();
    }

    /**
     * Stopping cancels the pending load through the base class and leaves the custom cancel flag
     * unset.
     */
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

    /**
     * A null list and an empty list both count as having no result.
     */
    private boolean hasResult() {
        if (listResult == null) return false;
        else return listResult.size() != 0;
    }

    private List<MdlProductOpenItem> getListResult() {
        return listResult;
    }
}

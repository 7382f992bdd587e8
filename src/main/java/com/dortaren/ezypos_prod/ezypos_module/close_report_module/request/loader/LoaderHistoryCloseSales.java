/*
 * Loads one page of closing reports from the local SQLite database on a background thread, keeping
 * only closings that have at least one receipt. Each start forces a fresh query with no cached
 * result, so the caller sets the row offset through setCURRENT_PAGING before starting or
 * restarting the loader; each page holds up to PAGE_LIMIT rows.
 */
package com.dortaren.ezypos_prod.ezypos_module.close_report_module.request.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.dortaren.ezypos_prod.models.close_report.MdlCloseReport;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.others.CloseReport_Constant;

import java.util.ArrayList;
import java.util.List;

public class LoaderHistoryCloseSales extends AsyncTaskLoader<List<MdlCloseReport>> {
    private static final String TAG = "LoaderHistoryCloseSales";
    public static final int TAG_REQUEST = 65288;

    public final int PAGE_LIMIT = 50;
    private final DownloadedDataSqlHelper dataSqlHelper;
    /**
     * Used directly as the SQL OFFSET, so it counts rows, not pages: 0 gives the first 50 closings
     * and 50 gives the next 50.
     */
    private int CURRENT_PAGING;

    public LoaderHistoryCloseSales(@NonNull Context context, DownloadedDataSqlHelper sqlHelper) {
        super(context);
        dataSqlHelper = sqlHelper;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    @Nullable
    @Override
    public List<MdlCloseReport> loadInBackground() {
        List<MdlCloseReport> res = new ArrayList<>();
        String QUERY;
        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_(TAG);
        // Closing reports that have at least one receipt, newest first, one page at a time
        QUERY = "select * from ";
        // The left join keeps closings with no receipts at a count of 0, and the outer filter then
        // drops them; LIMIT and OFFSET apply after that filter, so pages count only closings with
        // sales.
        QUERY += "(select closing_no, created_dt_, count(b.receipt_id) as count_sales " +
                    "from close_report_super_seven a " +
                    "left join cart_receipt_super_seven b " +
                    "on a.closing_no = b.closing_no_ " +
                    "group by a.closing_no " +
                ") x where x.count_sales > 0 " +
                "order by x.created_dt_ desc limit " + PAGE_LIMIT + " offset " + CURRENT_PAGING + ";";

        Log.d(TAG, "loadInBackground: " + QUERY);
        Cursor c = db.rawQuery(QUERY, null);
        // An empty result makes moveToFirst return false, so the method returns an empty list
        // rather than null.
        if (c != null && c.moveToFirst()) {
            do {
                res.add(CloseReport_Constant.getCloseReport(c));
            } while (c.moveToNext());
        }
        if (c != null)
            c.close();
        // Runs after the cursor is closed, so the helper can release the database without the
        // cursor still reading from it.
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
        return res;
    }

    public void setCURRENT_PAGING(int CURRENT_PAGING) {
        this.CURRENT_PAGING = CURRENT_PAGING;
    }

    public int getCURRENT_PAGING() {
        return CURRENT_PAGING;
    }
}

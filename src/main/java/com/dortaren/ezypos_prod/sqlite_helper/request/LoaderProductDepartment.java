/*
 * Loads every department as MdlCategoryDepartment entries on a background thread: each start
 * forces a new load, which reads through Department_Constant with the loader's own
 * DownloadedDataSqlHelper and closes the database before returning.
 */
package com.dortaren.ezypos_prod.sqlite_helper.request;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.dortaren.ezypos_prod.models.pos_system.filter.MdlCategoryDepartment;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Department_Constant;

import java.util.List;

public class LoaderProductDepartment extends AsyncTaskLoader<List<MdlCategoryDepartment>> {

    private static final String TAG = "LoaderProductDepartment" ;
    /**
     * Created once in the constructor and reused by every load; each load ends by calling
     * closeDatabase on it.
     */
    private final DownloadedDataSqlHelper dataSqlHelper ;
    public static final int TAG_REQUEST = 0x00FF02;

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Without forceLoad a started loader would never call loadInBackground, as AsyncTaskLoader
        // keeps no result to redeliver.
        this.forceLoad();
    }

    public LoaderProductDepartment(@NonNull Context context) {
        super(context);
        dataSqlHelper = new DownloadedDataSqlHelper(context) ;
    }

    @Nullable
    @Override
    public List<MdlCategoryDepartment> loadInBackground() {
        List<MdlCategoryDepartment> listDepartment = Department_Constant.getAllDepartment(dataSqlHelper) ;

        dataSqlHelper.closeDatabase(dataSqlHelper,"LoaderProductDepartment");
        return listDepartment;
    }
}

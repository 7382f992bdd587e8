/*
 * Loads every category as MdlCategoryDepartment entries on a background thread: each start forces
 * a new load, which reads through Category_Constant with the loader's own DownloadedDataSqlHelper
 * and closes the database before returning the list.
 */
package com.dortaren.ezypos_prod.sqlite_helper.request;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.dortaren.ezypos_prod.models.pos_system.filter.MdlCategoryDepartment;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Category_Constant;

import java.util.List;

public class LoaderProductCategory extends AsyncTaskLoader<List<MdlCategoryDepartment>> {

    private static final String TAG = "LoaderProductCategory" ;
    private DownloadedDataSqlHelper dataSqlHelper ;
    public static final int TAG_REQUEST = 0x00FF09;

    public LoaderProductCategory(@NonNull Context context) {
        super(context);
        dataSqlHelper = new DownloadedDataSqlHelper(context) ;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        this.forceLoad();
    }

    @Nullable
    @Override
    public List<MdlCategoryDepartment> loadInBackground() {
        List<MdlCategoryDepartment> listCategory = Category_Constant.getAllCategory(dataSqlHelper) ;

        // The list is taken before closeDatabase runs, so the close comes only after the read has
        // finished.
        dataSqlHelper.closeDatabase(dataSqlHelper,"LoaderProductCategory");
        return listCategory;
    }
}

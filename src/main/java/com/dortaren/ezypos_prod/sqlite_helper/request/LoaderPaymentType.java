/*
 * Loads the list of payment type strings on a background thread: each start forces a new load,
 * which reads every type through PaymentType_Constant with the loader's own
 * DownloadedDataSqlHelper and closes the database before handing the list back.
 */
package com.dortaren.ezypos_prod.sqlite_helper.request;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.others.PaymentType_Constant;

import java.util.List;

public class LoaderPaymentType extends AsyncTaskLoader<List<String>> {

    private static final String TAG = "LoaderPaymentType" ;
    private DownloadedDataSqlHelper dataSqlHelper ;
    public static final int TAG_REQUEST = 0x00FF01;

    public LoaderPaymentType(@NonNull Context context) {
        super(context);
        dataSqlHelper = new DownloadedDataSqlHelper(context) ;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // forceLoad is needed because AsyncTaskLoader keeps no result to redeliver; without it a
        // started loader would never call loadInBackground.
        this.forceLoad();
    }

    @Nullable
    @Override
    public List<String> loadInBackground() {
        List<String> listPayType = PaymentType_Constant.getAllPaymentType(dataSqlHelper) ;

        dataSqlHelper.closeDatabase(dataSqlHelper,"LoaderPaymentType");

        return listPayType;
    }
}

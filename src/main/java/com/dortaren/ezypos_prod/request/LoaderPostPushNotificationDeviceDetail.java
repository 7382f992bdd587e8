/*
 * A loader that produces a Boolean. setLoad stores the cashier and token, then starts loading;
 * onStartLoading forces loadInBackground to run.
 */
package com.dortaren.ezypos_prod.request;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;

public class LoaderPostPushNotificationDeviceDetail extends AsyncTaskLoader<Boolean> {

    private MdlCashierInfo cashierInfo = null;
    private String token = "";

    public LoaderPostPushNotificationDeviceDetail(@NonNull Context context) {
        super(context);
    }

    public void setLoad(MdlCashierInfo cashierInfo,String token){
        this.cashierInfo = cashierInfo;
        this.token = token;
        this.startLoading();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // forceLoad is needed because onStartLoading does not trigger a background load by itself.
        forceLoad();
    }

    @Nullable
    @Override
    public Boolean loadInBackground() {
        // Nothing is posted; always reports success
        return true;
    }
}

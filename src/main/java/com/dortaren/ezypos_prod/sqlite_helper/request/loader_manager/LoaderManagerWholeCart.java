/*
 * Connects LoaderManager to LoaderWholeCart and passes finished carts to a listener.
 * onCreateLoader returns a new LoaderWholeCart whatever the id or arguments. onLoadFinished
 * forwards only non-null results, so a missing receipt produces no callback. The receipt ID is not
 * set here; the caller must set it on the loader.
 */
package com.dortaren.ezypos_prod.sqlite_helper.request.loader_manager;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.sqlite_helper.request.LoaderWholeCart;

public class LoaderManagerWholeCart implements LoaderManager.LoaderCallbacks<MdlWholePackCart> {
    private final Context context;
    private final ILoaderManagerWholeCart callback;

    public LoaderManagerWholeCart(Context context, ILoaderManagerWholeCart callback) {
        this.context = context;
        this.callback = callback;
    }

    @NonNull
    @Override
    public Loader<MdlWholePackCart> onCreateLoader(int id, @Nullable Bundle args) {
        return new LoaderWholeCart(context);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<MdlWholePackCart> loader, MdlWholePackCart data) {
        // A null pack, meaning no receipt matched, is dropped silently.
        if (data != null) {
            callback.onSendLoaderManagerWholeCart(data);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<MdlWholePackCart> loader) {

    }

    /**
     * Implemented by the screen that receives the loaded cart.
     */
    public interface ILoaderManagerWholeCart {
        void onSendLoaderManagerWholeCart(MdlWholePackCart data);
    }
}

/*
 * Loads the modifier lines attached to one item on one receipt for a loader-managed screen. The
 * SQL comes from a raw resource and is bound with the receipt id and item code; each result row
 * yields a modifier whose cart product is read from that same row. The helper is closed and nulled
 * after every load and recreated in onStartLoading, so each restart of loading builds a new one.
 */
package com.dortaren.ezypos_prod.sqlite_helper.request;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.loader.content.AsyncTaskLoader;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartProductModifier;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;

import java.util.ArrayList;
import java.util.List;

public class LoaderCartModifierItem extends AsyncTaskLoader<List<MdlCartProductModifier>> {
    private static final String TAG = "LoaderCartModifierItem";

    public static final int TAG_REQUEST = 2;

    DownloadedDataSqlHelper dataSqlHelper = null;

    String receiptId;
    String itemCode;

    public LoaderCartModifierItem(Context context, String receiptId, String itemCode) {
        super(context);
        dataSqlHelper = new DownloadedDataSqlHelper(getContext());
        this.receiptId = receiptId;
        this.itemCode = itemCode;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (dataSqlHelper == null) {
            dataSqlHelper = new DownloadedDataSqlHelper(getContext());
        }
        // forceLoad runs loadInBackground each time loading starts, rather than reusing an earlier
        // result.
        forceLoad();
    }

    @Override
    public List<MdlCartProductModifier> loadInBackground() {
        if (dataSqlHelper == null) {
            // Returns null, not an empty list, if a previous load already released the helper and
            // onStartLoading has not recreated it.
            return null;
        }
        List<MdlCartProductModifier> toReturn = new ArrayList<>();

        String QUERY = Utils.readTextFromRawResource(getContext(), R.raw.loader_query__cart_modifier_item);

        SQLiteDatabase db = dataSqlHelper.getReadableDatabase_(TAG);

        // The two arguments fill the query's placeholders in order: receipt id first, then item
        // code.
        Cursor c = db.rawQuery(QUERY, new String[]{receiptId, itemCode});
        if (c != null) {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    MdlCartProductModifier mdl = new MdlCartProductModifier(c.getString(c.getColumnIndexOrThrow("id")));
                    mdl.setName(c.getString(c.getColumnIndexOrThrow("NAME")));
                    mdl.setQuantity(c.getInt(c.getColumnIndexOrThrow("quantity_")));

                    MdlCartProduct mdlCartProduct;

                    // The same row also carries the cart-product columns, which getCartProduct
                    // reads.
                    mdlCartProduct = CartProduct_Constant.getCartProduct(c);

                    // add to array
                    mdl.setCartProduct(mdlCartProduct);
                    toReturn.add(mdl);

                    // increment
                    c.moveToNext();
                }
            }

            c.close();
        }

        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
        // Nulling the helper is what makes onStartLoading build a new one for the next load.
        dataSqlHelper = null;

        return toReturn;
    }
}

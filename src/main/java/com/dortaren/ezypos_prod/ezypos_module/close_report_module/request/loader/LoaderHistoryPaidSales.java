/*
 * Builds the sales history as a list of whole carts from two receipt lists: the receipts returned
 * for the close action, followed by the refunded receipts. For each receipt it attaches the cart
 * products and the customer, recalculates the cart through Constant_Sales, and copies the
 * resulting payment type and cash total onto the cart. Loading happens only while the
 * content-changed flag is set. The constructor sets it, so the first start loads, and later starts
 * reuse the last result until onContentChanged is called again.
 */
package com.dortaren.ezypos_prod.ezypos_module.close_report_module.request.loader;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.dortaren.ezypos_prod.helper.Constant_Sales;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartCustomer_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;

import java.util.ArrayList;
import java.util.List;

public class LoaderHistoryPaidSales extends AsyncTaskLoader<List<MdlWholePackCart>> {
    public static final String TAG = "LoaderHistoryPaidSales";
    public static final int TAG_REQUEST = 1048329;

    private DownloadedDataSqlHelper dataSqlHelper;

    public LoaderHistoryPaidSales(@NonNull Context context) {
        super(context);
        dataSqlHelper = new DownloadedDataSqlHelper(context);
        // Setting the flag here makes the first onStartLoading pass the takeContentChanged check
        // and trigger a load.
        onContentChanged();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // takeContentChanged also clears the flag, so stopping and starting again does not reload
        // unless the content was marked changed again.
        if (takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
    }

    @Nullable
    @Override
    public List<MdlWholePackCart> loadInBackground() {
        List<MdlWholePackCart> res = new ArrayList<>();
        List<MdlCartReceipt> listReceipt = CartReceipt_Constant.getReceiptOnStatusForCloseAction(dataSqlHelper);
        Log.d(TAG, "loadInBackground: " + listReceipt.size());


        // Refunded receipts are appended after the close-action receipts, so the result keeps that
        // order.
        listReceipt.addAll(CartReceipt_Constant.getReceiptOnStatus(dataSqlHelper, CartReceipt_Constant.STATUS_RECEIPT.REFUNDED));

        for(int i = 0; i< listReceipt.size(); i++) {
            MdlCartReceipt receipt = listReceipt.get(i);
            // The cart is built from the receipt before the next two lines attach its products and
            // customer.
            MdlWholePackCart oldCart = new MdlWholePackCart(receipt);
            listReceipt.get(i).setListProduct(CartProduct_Constant.getCartProductOnReceiptIDForPayment(dataSqlHelper, receipt.getReceiptID()));
            listReceipt.get(i).setCustomerInfo(CartCustomer_Constant.getCustomerOnReceipt(dataSqlHelper, receipt.getReceiptID()));

            // Payment type and cash total are read from the cart's outgoing receipt only after
            // this recalculation.
            Constant_Sales.getCalAllCart(dataSqlHelper, oldCart, oldCart.getReceiptOut());
            oldCart.setTypePayment(oldCart.getReceiptOut().getPaymentType());
            oldCart.setTotalPayment(oldCart.getReceiptOut().getPayment_cash_total());

            oldCart.getReceiptOut().setPaymentType(oldCart.getReceiptOut().getPaymentType());
            oldCart.getReceiptOut().setPayment_cash_total(oldCart.getReceiptOut().getPayment_cash_total());

            res.add(
                    oldCart
            );
        }

        return res;
    }
}

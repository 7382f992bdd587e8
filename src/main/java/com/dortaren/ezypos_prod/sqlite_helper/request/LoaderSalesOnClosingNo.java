/*
 * Rebuilds every receipt stored under one closing number into a full cart pack, on a background
 * thread. requestClosingNo stores the number and forces a load. loadInBackground then reads the
 * matching receipts and, for each one, attaches its product lines and customer, runs
 * Constant_Sales.getCalAllCart on the pack, and copies payment type, cash total and line count
 * onto it. The database helper is created once in the constructor and reused by every load.
 */
package com.dortaren.ezypos_prod.sqlite_helper.request;

import android.content.Context;

import androidx.annotation.NonNull;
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

public class LoaderSalesOnClosingNo extends AsyncTaskLoader<List<MdlWholePackCart>> {
    private static final String TAG = LoaderSalesOnClosingNo.class.getSimpleName();
    public static final int TAG_REQUEST = 65424;
    /**
     * Created once per loader instance and shared by every load this loader runs.
     */
    DownloadedDataSqlHelper dataSqlHelper;
    /**
     * Stays 0 until requestClosingNo is called, so a load started any other way queries closing
     * number 0.
     */
    int closingNo;

    public LoaderSalesOnClosingNo(@NonNull Context context) {
        super(context);
        dataSqlHelper = new DownloadedDataSqlHelper(context);
    }


    /**
     * Sets the number read by the next loadInBackground and starts that load at once through
     * forceLoad.
     */
    public void requestClosingNo(int closingNo) {
        this.closingNo = closingNo;
        forceLoad();
    }

    @Override
    public List<MdlWholePackCart> loadInBackground() {
        List<MdlWholePackCart> listOldCart = new ArrayList<>();
        List<MdlCartReceipt> listReceipt = CartReceipt_Constant.getAllReceiptOnCloseNo(dataSqlHelper, closingNo);
        for (int i = 0; i < listReceipt.size(); i++) {
            MdlCartReceipt receipt = listReceipt.get(i);
            MdlWholePackCart oldCart = new MdlWholePackCart(receipt);
            // Products and customer are looked up per receipt ID and attached to the receipt
            // before the totals call below receives the pack.
            oldCart.getReceiptOut().setListProduct(CartProduct_Constant.getCartProductOnReceiptID(dataSqlHelper, receipt.getReceiptID()));
            oldCart.getReceiptOut().setCustomerInfo(CartCustomer_Constant.getCustomerOnReceipt(dataSqlHelper, receipt.getReceiptID()));
            Constant_Sales.getCalAllCart(dataSqlHelper, oldCart, oldCart.getReceiptOut());
            oldCart.setTypePayment(oldCart.getReceiptOut().getPaymentType());
            oldCart.setTotalPayment(oldCart.getReceiptOut().getPayment_cash_total());
            // Volume counts entries in the product list, not summed quantities: two lines with
            // quantities 3 and 1 give a volume of 2.
            oldCart.setTotalVolume(oldCart.getReceiptOut().getListProduct().size());
            listOldCart.add(oldCart);
        }
        // Empty list when no receipt carries the closing number.
        return listOldCart;
    }
}

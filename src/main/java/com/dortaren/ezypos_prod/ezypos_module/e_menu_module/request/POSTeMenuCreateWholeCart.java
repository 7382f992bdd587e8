/*
 * Turns an e-menu table cart into a stored point-of-sale receipt, then returns the rebuilt cart
 * through a callback. The work runs on an AsyncTask. `requestComplete` starts a `POSTRequest`, and
 * `doInBackground` does the database work off the main thread. It calls the order-number delete,
 * creates the receipt and its customer, records the receipt ID in shared preferences, and inserts
 * one product row per cart item. It then loads the whole cart back by receipt ID, and
 * `onPostExecute` hands it to the caller on the main thread.
 */
package com.dortaren.ezypos_prod.ezypos_module.e_menu_module.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.helper.UtilsWholeCart;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlCustomerInfo;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuProductCart;
import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuTableCart;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartCustomer_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;

import java.util.Date;
import java.util.List;

public class POSTeMenuCreateWholeCart {
    /**
     * Label passed to the database open and close calls so they can identify this caller.
     */
    private static final String TAG = "POSTeMenuCreateWholeCar";

    /**
     * Implemented by the caller. It receives the cart built from the stored rows, once per
     * request, from `onPostExecute` on the main thread.
     */
    public interface IeMenuCreateWholeCart {
        void onReceiveEmenuCreateWholeCart(MdlWholePackCart wholePackCart);
    }

    public POSTeMenuCreateWholeCart() {
    }

    /**
     * Creates a fresh task for every call, because an AsyncTask instance can be executed only
     * once; the callback must be non-null, as it is invoked without a check.
     */
    public void requestComplete(Context context, MdlEmenuTableCart tableCart, IeMenuCreateWholeCart callback) {
        new POSTRequest(context, tableCart, callback).execute();
    }

    /**
     * A non-static inner class, so each task also keeps a reference to the enclosing object while
     * it runs.
     */
    class POSTRequest extends AsyncTask<String, Integer, MdlWholePackCart> {
        private Context context;
        /**
         * Created in the constructor on the calling thread, then used from the background thread
         * for every database step.
         */
        private DownloadedDataSqlHelper dataSqlHelper;
        private IeMenuCreateWholeCart  callback;
        private final MdlEmenuTableCart tableCart;

        public POSTRequest(Context context, MdlEmenuTableCart tableCart, IeMenuCreateWholeCart callback) {
            this.context = context;
            this.tableCart = tableCart;
            this.callback = callback;
            this.dataSqlHelper = new DownloadedDataSqlHelper(this.context);
        }

        /**
         * Called with no arguments, since `execute()` passes none, so `voids` is empty and unused.
         */
        @Override
        protected MdlWholePackCart doInBackground(String... voids) {
            /*Create Whole Pack Into SQLite*/
            MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
            // Runs with the table cart's order number before a new receipt is created for that
            // same number.
            CartReceipt_Constant.deleteReceiptRecordOnOrderNo(dataSqlHelper, tableCart.getOrderNo());
            /*A. Receipt*/
            MdlCartReceipt receipt = CartReceipt_Constant.createNewReceiptForFnb(dataSqlHelper, cashierInfo,
                    tableCart.getOrderNo(), tableCart.getTableDesc(), tableCart.getRemark(),
                    tableCart.getServiceChargesPercent(), tableCart.getOrderType(), tableCart.getDeliveryFee());
            // Needs the receipt ID generated just above, so the receipt must be created before the
            // customer.
            MdlCustomerInfo customer = CartCustomer_Constant.createCustomerForNewReceipt(dataSqlHelper, receipt.getReceiptID(),
                    tableCart.getCustomerName(), tableCart.getCustomerContact());
            receipt.setCustomerInfo(customer);
            // Stores the new receipt ID under "curr_receipt_id" in the application's shared
            // preferences.
            SharedPreferences.Editor editor = EzyPosApplication.getSharedPreferences().edit();
            editor.putString("curr_receipt_id", receipt.getReceiptID());
            // `commit()` writes synchronously and returns whether it succeeded; `apply()` is
            // reached only when it did.
            if (editor.commit()) {
                editor.apply();
            }

            /*B. Product Cart*/
            List<MdlEmenuProductCart> listProductCart = tableCart.getProductCart();
            // One writable connection serves every insert in the loop and is closed only after the
            // last row.
            SQLiteDatabase db__ = dataSqlHelper.getWritableDatabase_(TAG);
            // Prepared once against the cart product table; column indexes are then resolved by
            // name for each row.
            final DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db__, "cart_product_super_seven");
            // An empty product list inserts no rows, but the receipt and customer above are still
            // created.
            for (int i=0; i<listProductCart.size(); ++i) {
                MdlEmenuProductCart productCart = listProductCart.get(i);
                MdlCartProduct cartProduct =new MdlCartProduct();
                cartProduct.setReceiptId(receipt.getReceiptID());
                cartProduct.setItemCode(productCart.getProductID());
                cartProduct.setBarcode(productCart.getProductBarcode());
                cartProduct.setDesc(productCart.getProductName());
                cartProduct.setSpecialChar(productCart.getProductNameSpecialChar());
                cartProduct.setRemark(productCart.getRemark());
                cartProduct.setPrice(productCart.getProductPrice());
                cartProduct.setAmountCurrencyDiscount(productCart.getProductCurrencyDiscount());
                cartProduct.setAmountPercentDiscount(productCart.getProductPercentDiscount());
                // The e-menu gives no separate unit price, so the original price per unit is set
                // equal to the selling price.
                cartProduct.setOriginalPricePerUnit(productCart.getProductPrice());
                // Every e-menu item is stored as a non-weighed item counted in "PCS".
                cartProduct.setWeightItem(false);
                cartProduct.setWeightType("PCS");
                cartProduct.setAddOnName(productCart.getOptionName());
                cartProduct.setAddOnNamePrice(productCart.getOptionNamePrice());
                cartProduct.setAddOnPrice(productCart.getOptionPrice());
                cartProduct.setProduct(null);
                cartProduct.setQuantity(productCart.getQty());
                cartProduct.setStatus(1);

                // Starts a new row for the helper before any value is bound to it.
                ih.prepareForInsert();
                ih.bind(ih.getColumnIndex("receipt_id"), cartProduct.getReceiptId());
                // Line numbers are 1-based in list order: for three products, i = 0, 1, 2 gives 1,
                // 2, 3.
                ih.bind(ih.getColumnIndex("order_lst_item_num__"), i + 1);
                ih.bind(ih.getColumnIndex("item_code"), cartProduct.getItemCode());
                ih.bind(ih.getColumnIndex("barcode"), cartProduct.getBarcode());
                ih.bind(ih.getColumnIndex("description"), cartProduct.getDesc());
                ih.bind(ih.getColumnIndex("special_char_description"), cartProduct.getSpecialChar());
                ih.bind(ih.getColumnIndex("remark_"), cartProduct.getRemark());
                // Numeric amounts are bound as text via `String.valueOf`, so a price of 12.5 is
                // stored as "12.5".
                ih.bind(ih.getColumnIndex("price"), String.valueOf(cartProduct.getPrice()));
                // Every inserted line starts with a price change of "0.00".
                ih.bind(ih.getColumnIndex("price_change__"), "0.00");
                ih.bind(ih.getColumnIndex("quantity"), String.valueOf(cartProduct.getQuantity()));
                ih.bind(ih.getColumnIndex("status"), cartProduct.getStatus());
                ih.bind(ih.getColumnIndex("promotion_currency"), String.valueOf(cartProduct.getAmountCurrencyPromotion()));
                ih.bind(ih.getColumnIndex("promotion_percent"), String.valueOf(cartProduct.getAmountPercentPromotion()));
                ih.bind(ih.getColumnIndex("discount_currency"), String.valueOf(cartProduct.getAmountCurrencyDiscount()));
                ih.bind(ih.getColumnIndex("discount_percent"), String.valueOf(cartProduct.getAmountPercentDiscount()));
                ih.bind(ih.getColumnIndex("original_price_per_unit__"), String.valueOf(cartProduct.getOriginalPricePerUnit()));
                // The boolean is stored as 1 or 0; here it is always 0.
                ih.bind(ih.getColumnIndex("is_weight__"), cartProduct.isWeightItem() ? 1 : 0);
                ih.bind(ih.getColumnIndex("is_weight_type__"), cartProduct.getWeightType());
                ih.bind(ih.getColumnIndex("add_on_name__"), cartProduct.getAddOnName());
                ih.bind(ih.getColumnIndex("add_on_name_price__"), cartProduct.getAddOnNamePrice());
                ih.bind(ih.getColumnIndex("add_on_price__"), String.valueOf(cartProduct.getAddOnPrice()));
                // The created and modified times come from two separate `new Date()` calls, so
                // they can differ by a millisecond.
                ih.bind(ih.getColumnIndex("created_dt_"), Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date()));
                ih.bind(ih.getColumnIndex("modify_dt_"), Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date()));
                // Inserts the bound row into the table.
                ih.execute();
            }
            // Closed after the last insert and before the cart is read back.
            dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db__, TAG);

            // Builds the result from the stored data by receipt ID, not from the in-memory objects
            // made above.
            return UtilsWholeCart.getCart(dataSqlHelper, receipt.getReceiptID());
        }

        @Override
        protected void onPostExecute(MdlWholePackCart wholePackCart) {
            super.onPostExecute(wholePackCart);
            // Runs on the main thread and passes on the loaded cart unchanged.
            callback.onReceiveEmenuCreateWholeCart(wholePackCart);
        }
    }
}

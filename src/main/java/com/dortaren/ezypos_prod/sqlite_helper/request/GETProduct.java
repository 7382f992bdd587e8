/*
 * Looks up a scanned barcode at a given price level in the local database and, when found, adds it
 * to the current receipt's cart while a non-cancelable progress dialog is shown. requestComplete
 * starts GETSqlite, which shows the dialog, runs the lookup and insert in doInBackground, then
 * dismisses the dialog and reports one of three callback outcomes in onPostExecute. When the plain
 * barcode is unknown it tries the weight-barcode form, where Constant_Sales handles detection and
 * insertion itself. The result travels as an MdlResponseRequest whose response code and product
 * together choose the callback.
 */
package com.dortaren.ezypos_prod.sqlite_helper.request;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Constant_Sales;
import com.dortaren.ezypos_prod.helper.EHttpResponse;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlPromotion;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Product_Constant;

import net.tsz.afinal.core.AsyncTask;

public class GETProduct {
    private static final String TAG = "GETProduct";

    public void requestComplete(Context  context, IGETProduct callback, MdlCartReceipt  receipt, String  barcode, int itemPriceLevel){
        // The price level is passed as a string and parsed back in doInBackground, because execute
        // takes a single varargs type.
        new GETSqlite(context, callback, receipt).execute(barcode, String.valueOf(itemPriceLevel));
    }
    /**
     * Exactly one of these methods is invoked per request, from onPostExecute.
     */
    public interface IGETProduct {
        void onGETProduct(MdlProduct p);
        void onSetProductOpenItem(MdlProduct product);
        void onGETProductNotFound();
    }

    /**
     * Holds the receipt the new cart line belongs to and the progress counter driven by the
     * animation thread.
     */
    class GETSqlite extends AsyncTask<String, Integer, MdlResponseRequest<MdlProduct>>
    {
        private Context  context;
        private IGETProduct callback;
        private MdlCartReceipt  receipt;
        private DownloadedDataSqlHelper  dataSqlHelper;
        AlertDialog dialog = null;
        ProgressBar progressBar;
        /**
         * Written by the animation thread and read by the UI updates it posts.
         */
        private int status = 0;
        AlertDialog.Builder dialogBuilder;

        public GETSqlite(Context  context, IGETProduct callback, MdlCartReceipt  receipt){
            this.context = context;
            this.callback = callback;
            this.receipt = receipt;
            dataSqlHelper = new DownloadedDataSqlHelper(context);

            View progressBarLayout = LayoutInflater.from(context).inflate(R.layout.loading_unindeterminate_progress_bar, null);
            progressBar = (ProgressBar) progressBarLayout.findViewById(R.id.progress);
            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(progressBarLayout);
            dialog = dialogBuilder.create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            // Non-cancelable, so the user cannot dismiss it with back or an outside tap while the
            // lookup runs.
            dialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                if (dialog != null && !dialog.isShowing()){
                    dialog.show();
                }
            }
            catch (Exception e){
                // If showing fails, the dialog reference is dropped so onPostExecute skips
                // dismissing it.
                dialog = null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs a loop that keeps the bar moving. status goes from 1 to 98, returns to 0 at 99
            // and never reaches 100, so the loop runs until the task finishes.
            // At 16 ms a step one sweep takes about 1.6 s.
            new Thread(() -> {
                while (status < 100 && getStatus() != AsyncTask.Status.FINISHED) {
                    status += 1;
                    // Update the progress bar and display the current value of the progress bar(task is going one)
                    if(status == 99){
                        status = 0;
                    }
                    new Handler(Looper.getMainLooper()).post(() -> progressBar.setProgress(status));

                    try {
                        // Sleep the Thread for some time to let it show the progress for some time
                        Thread.sleep(16);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }).start();
        }

        @Override
        protected MdlResponseRequest<MdlProduct> doInBackground(String... strings) {
            // The progress animation is started by calling onProgressUpdate directly through a
            // main-looper post rather than through publishProgress; its loop then keeps running
            // until getStatus reports FINISHED.
            new Handler(Looper.getMainLooper()).post(() -> {
                onProgressUpdate(0);
            });
            MdlResponseRequest<MdlProduct> response = new MdlResponseRequest<>();
            // Starts as OK; only a found product without a positive price changes it, and that
            // change is what routes the result to onSetProductOpenItem.
            response.setResponse(EHttpResponse.OK);

            // strings[0] is the barcode and strings[1] the price level.
            MdlProduct mdlProduct = Product_Constant.getProductByBarcode(dataSqlHelper, strings[0], Integer.parseInt(strings[1]));
            if (mdlProduct != null){
                MdlCartProduct mdlCartProduct = new MdlCartProduct();
                mdlCartProduct.setReceiptId(receipt.getReceiptID());
                mdlCartProduct.setItemCode(mdlProduct.getItemCode());
                mdlCartProduct.setBarcode(mdlProduct.getBarcode());
                mdlCartProduct.setDesc(mdlProduct.getShortDesc());
                mdlCartProduct.setSpecialChar(mdlProduct.getSpecialChar());
                // Both the current price and the original unit price start equal to the product's
                // listed price.
                mdlCartProduct.setPrice(mdlProduct.getPriceProduct().getPrice());
                mdlCartProduct.setOriginalPricePerUnit(mdlProduct.getPriceProduct().getPrice());

                mdlCartProduct.setWeightItem(mdlProduct.isWeightItem());
                mdlCartProduct.setWeightType(mdlProduct.getWeightType());

                // set amount promotion per unit if have
                if(mdlProduct.getSelectedPromotionProduct() != null) {
                    MdlPromotion mdlPromotion = mdlProduct.getSelectedPromotionProduct();
                    mdlCartProduct.setAmountPercentPromotion(mdlPromotion.getPercentDiscount());
                    mdlCartProduct.setAmountCurrencyPromotion(mdlPromotion.getCurrencyDiscount());
                }

                // Each scan adds a quantity of one.
                mdlCartProduct.setQuantity(1);
                mdlCartProduct.setStatus(1);

                // Example: a price of 0 skips the insert and sets ITEM_FORBIDDEN, so the caller
                // gets onSetProductOpenItem with the product instead of onGETProduct.
                if (mdlProduct.getPriceProduct().getPrice() > 0) {
                    // Weight items are inserted through insertCartProductMdl with the model alone,
                    // while other items go through insertCartProduct with the receipt and the "+"
                    // argument.
                    if (mdlProduct.isWeightItem()) {
                        CartProduct_Constant.insertCartProductMdl(dataSqlHelper, mdlCartProduct);
                    } else {
                        CartProduct_Constant.insertCartProduct(dataSqlHelper, receipt, mdlCartProduct, "+");
                    }
                } else {
                    response.setResponse(EHttpResponse.ITEM_FORBIDDEN);
                }
            }
            else {
                // An empty string from extractBarcodeForWeight means the scan is not a weight
                // barcode, and the product stays null.
                String barcodeWeight = Constant_Sales.extractBarcodeForWeight(strings[0]);
                if (!barcodeWeight.equals("")) {
                    mdlProduct = Product_Constant.getProductByBarcode(dataSqlHelper, barcodeWeight, Integer.parseInt(strings[1]));
                    if (mdlProduct != null) {
                        // detectWeightProduct receives the full scanned barcode, not the extracted
                        // one; if it reports false the product is cleared, so the caller receives
                        // onGETProductNotFound.
                        boolean res = Constant_Sales.detectWeightProduct(dataSqlHelper, receipt, strings[0], Integer.parseInt(strings[1]));
                        if (!res) {
                            mdlProduct = null;
                        }
                    }
                }
            }

            response.setObj(mdlProduct);
            return response;

        }

        @Override
        protected void onPostExecute(MdlResponseRequest<MdlProduct> result) {
            super.onPostExecute(result);
            if(dialog != null && dialog.isShowing()){
                dialog.dismiss();
            }
            // A non-null product with OK (plain insert or weight detection) goes to onGETProduct,
            // with any other code (price not above 0) to onSetProductOpenItem, and a null product
            // to onGETProductNotFound.
            if(result.getObj() != null){
                if(result.getResponse() == EHttpResponse.OK) {
                    callback.onGETProduct(result.getObj());
                } else {
                    callback.onSetProductOpenItem(result.getObj());
                }
            } else {
                callback.onGETProductNotFound();
            }
        }
    }
}

/*
 * Loads a single receipt by ID as a full cart pack, matching each cart line to its product record
 * and a local image path. setReceiptID must be called before the loader starts, because
 * loadInBackground queries with that ID. onStartLoading opens a fresh database helper and forces a
 * load. loadInBackground reads the receipt, customer and lines, orders the lines, resolves each
 * barcode against one readable database held open for the whole loop, then runs the totals.
 * deliverResult hands the pack on and then closes the database.
 */
package com.dortaren.ezypos_prod.sqlite_helper.request;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.dortaren.ezypos_prod.helper.Constant_Sales;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlCustomerInfo;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartCustomer_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Product_Constant;

import java.io.File;
import java.util.Comparator;
import java.util.List;

public class LoaderWholeCart extends AsyncTaskLoader<MdlWholePackCart> {
    private static final String TAG = LoaderWholeCart.class.getSimpleName();
    public static final int TAG_REQUEST_CART = 65285;
    public static final int TAG_REQUEST_RECEIPT = 65287;
    private DownloadedDataSqlHelper dataSqlHelper;
    private String receiptID;

    public LoaderWholeCart(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // The helper is created on each start, not in the constructor, so it pairs with the close
        // in deliverResult and each load cycle opens and closes its own.
        dataSqlHelper = new DownloadedDataSqlHelper(getContext());
        forceLoad();
    }

    @Override
    public void deliverResult(@Nullable MdlWholePackCart data) {
        super.deliverResult(data);
        // Closing comes after super.deliverResult, so the listener receives the data before the
        // database is shut.
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
    }

    @Nullable
    @Override
    public MdlWholePackCart loadInBackground() {
        MdlCartReceipt receipt = CartReceipt_Constant.getReceiptOnId(dataSqlHelper, receiptID);
        // The image folder is checked once per load instead of once per product.
        File internalStorageDir = getContext().getFilesDir();
        File dirRootFolder = new File(internalStorageDir, "product_image");
        boolean rootFolderExist = false;
        if (dirRootFolder.exists()) {
            rootFolderExist = true;
        }
        if (receipt != null) {
            MdlWholePackCart res = new MdlWholePackCart(receipt);
            MdlCustomerInfo customerInfo = CartCustomer_Constant.getCustomerOnReceipt(dataSqlHelper, receiptID);
            List<MdlCartProduct> products = CartProduct_Constant.getCartProductOnReceiptID(dataSqlHelper, receiptID);
            // Newest first: a line modified later appears before one modified earlier.
            products.sort(Comparator.comparing(MdlCartProduct::getModifyDt).reversed());
            // One readable database serves every lookup in the loop; the lookups use the
            // WithoutCloseDb variant and the database is closed once, after the loop.
            SQLiteDatabase dbReadLoop = dataSqlHelper.getReadableDatabase_(TAG + " ");
            for (int i = 0; i < products.size(); i++) {
                MdlProduct p = Product_Constant.getProductByBarcodeWithoutCloseDb(dbReadLoop, products.get(i).getBarcode(), customerInfo.getMember_level());
                if (p == null) {
                    // If the exact barcode finds no product, the barcode is reduced by
                    // extractBarcodeForWeight and looked up again; an empty result means there is
                    // nothing to retry.
                    String extractWeightProductBarcode = Constant_Sales.extractBarcodeForWeight(products.get(i).getBarcode());
                    if (!extractWeightProductBarcode.equals("")) {
                        p = Product_Constant.getProductByBarcodeWithoutCloseDb(dbReadLoop, extractWeightProductBarcode, customerInfo.getMember_level());
                    }
                }
                // Lines whose barcode still matches no product keep no product attached.
                if (p != null) {
                    // The image path is built from the item code, for example item code A1 becomes
                    // product_image/A1.jpg under the app files directory; only the folder's
                    // existence is checked, not the file's.
                    String fileName = p.getItemCode() + ".jpg";
                    if (rootFolderExist) {
                        File imageFile = new File(dirRootFolder, fileName);
                        p.setPathImage(imageFile.getAbsolutePath());
                    } else {
                        p.setPathImage("");
                    }
                    products.get(i).setProduct(p);
                }
            }
            dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbReadLoop, TAG);
            res.getReceiptOut().setListProduct(products);
            res.getReceiptOut().setCustomerInfo(customerInfo);
            Constant_Sales.getCalAllCart(dataSqlHelper, res, res.getReceiptOut());
            return res;
        }
        // Null when no receipt has this ID; LoaderManagerWholeCart then makes no callback.
        return null;
    }

    public void setReceiptID(String receiptID) {
        this.receiptID = receiptID;
    }
}

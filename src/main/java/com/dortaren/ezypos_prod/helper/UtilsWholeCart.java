package com.dortaren.ezypos_prod.helper;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCustomerInfo;
import com.dortaren.ezypos_prod.models.cart.MdlSpecialVoucher;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartCustomer_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceiptVoucher_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.others.PaymentType_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Product_Constant;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public final class UtilsWholeCart {

    private static final String TAG = "UtilsWholeCart";
    /**
     * Fixed US symbols keep '.' as the decimal separator regardless of the device locale.
     */
    private static final DecimalFormat decfor = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * get MdlProduct follow the trick
     *
     * @param dataSqlHelper db
     * @param level         customer level
     * @param barcode       curr product barcode
     */
    public static MdlProduct getProductTrick(DownloadedDataSqlHelper dataSqlHelper, int level, String barcode) {

        // An exact barcode match is tried first; the weight-barcode extraction is only the
        // fallback.
        MdlProduct product = Product_Constant.getProductByBarcode(dataSqlHelper, barcode, level);


        if (product != null) // if not null, mean found without using trick;
            return product;
        // else, try to extract the barcode using direct mtd, if find, use that as barcode, else null
        String extractWeightProductBarcode = Constant_Sales.extractBarcodeForWeight(barcode);

        // An empty extraction result means the barcode is not a weight barcode, so null is
        // returned.
        if (!extractWeightProductBarcode.equals("")) {
            return Product_Constant.getProductByBarcode(dataSqlHelper, extractWeightProductBarcode, level);
        }

        return null;
    }


    /**
     * return the whole cart by receipt id
     */
    public static MdlWholePackCart getCart(DownloadedDataSqlHelper dataSqlHelper, String receiptID) {
        MdlWholePackCart res = new MdlWholePackCart(CartReceipt_Constant.getReceiptOnId(dataSqlHelper, receiptID));
        List<MdlCartProduct> products = CartProduct_Constant.getCartProductOnReceiptID(dataSqlHelper, receiptID);


        File internalStorageDir = EzyPosApplication.getContext().getFilesDir();
        File dirRootFolder = new File(internalStorageDir, "product_image");

        for (int i = 0; i < products.size(); i++) {
            MdlCartProduct cartProduct = products.get(i);

            MdlProduct product = cartProduct.getProduct();
            String fileName = "";

            // A product already on the cart line only gets its image path set; no database lookup
            // is done.
            if (product != null) {
                fileName = new File(dirRootFolder, product.getItemCode() + ".jpg").getAbsolutePath();
                product.setPathImage(fileName);
            }

            if (product == null) {
                // Looks up the price for the customer level stored on the receipt, before the
                // customer info is replaced from the cart-customer table below.
                product = Product_Constant.getProductByBarcode(dataSqlHelper, cartProduct.getBarcode(), res.getReceiptOut().getCustomerInfo().getMember_level());


                if (product == null) {
                    //xp: Condition B, try to get by trick
                    String extractWeightProductBarcode = Constant_Sales.extractBarcodeForWeight(cartProduct.getBarcode());
                    if (!extractWeightProductBarcode.equals("")) {
                        product = Product_Constant.getProductByBarcode(dataSqlHelper, extractWeightProductBarcode, res.getReceiptOut().getCustomerInfo().getMember_level());
                        if (product != null) { //update the filename if productdetail is set
                            fileName = new File(dirRootFolder, product.getItemCode() + ".jpg").getAbsolutePath();
                        }
                    }
                    //xp; end condition B
                } else {
                    //update the fileName since in Condition A product details is set
                    fileName = new File(dirRootFolder, product.getItemCode() + ".jpg").getAbsolutePath();
                }

                // If neither lookup finds the product, the cart line keeps a null product.
                if (product != null) {
                    product.setPathImage(fileName);
                    products.get(i).setProduct(product);
                }
            }
        }

        //lets sort by latest add
        products.sort((o1, o2) -> o2.getModifyDt().compareTo(o1.getModifyDt()));


        MdlCustomerInfo customerInfo = CartCustomer_Constant.getCustomerOnReceipt(dataSqlHelper, receiptID);

        //set the customer info
        res.getReceiptOut().setListProduct(products);
        res.getReceiptOut().setCustomerInfo(customerInfo);


        // Totals are calculated after the products and customer are attached, so they use the
        // fresh list and customer level.
        Constant_Sales.getCalAllCart(dataSqlHelper, res, res.getReceiptOut());

        //add all vouchers of this receipt
        List<MdlSpecialVoucher> listSpecialVoucher = CartReceiptVoucher_Constant.getAllVoucherOnReceipt(dataSqlHelper, receiptID);
        res.setListSpecialVoucher(listSpecialVoucher);


        res.setTypePayment(res.getReceiptOut().getPaymentType());
        res.setTotalPayment(res.getReceiptOut().getPayment_cash_total());
        res.getReceiptOut().setPaymentType(res.getReceiptOut().getPaymentType());
        res.getReceiptOut().setPayment_cash_total(res.getReceiptOut().getPayment_cash_total());

        return res;
    }


    /**
     * get all payment types
     */
    public static List<String> getPaymentType(DownloadedDataSqlHelper dataSqlHelper) {
        return PaymentType_Constant.getAllPaymentType(dataSqlHelper);
    }


    /**
     * get the price after discount
     *
     * @param oriPrice     the ori price
     */
    public static float getPricePromo_and_Dis(boolean isWeightItem, boolean isPromo, float oriPrice, float
            currencyPromo_Dis, float percentPromo_Dis) {
        // For weight items, only a percent discount applies, and only when the item is not on
        // promo; a currency discount is ignored. E.g. price 10 with 15% gives 8.5.
        if (isWeightItem) {
            if (!isPromo) {
                //even isWeightItem is true , we will calculate everything even it is not promo!
                double totalCurrency = (double) percentPromo_Dis * oriPrice / 100.0;
                return (float) (oriPrice - totalCurrency);
            }
            return oriPrice;
        } else {
            // A currency discount takes precedence over a percent discount; the result is not
            // clamped, so it can go negative.
            if (currencyPromo_Dis > 0)
                return oriPrice - currencyPromo_Dis;
            else {
                if (percentPromo_Dis > 0) {
                    double totalCurrency = (double) percentPromo_Dis * oriPrice / 100.0;
                    return (float) (oriPrice - totalCurrency);
                }
            }
        }
        return oriPrice;
    }

    /**
     * return the discount amount; a percent discount is rounded to 2 decimal digits
     */
    public static float getPricePromo_and_Dis(float oriPrice, float currencyPromo_Dis, float percentPromo_Dis) {

        if (currencyPromo_Dis > 0)
            return currencyPromo_Dis;
        else if (percentPromo_Dis > 0) {
            double val = (double) percentPromo_Dis * oriPrice / 100.0;
            // The formatter uses the US locale so the decimal separator is always '.', which
            // parseDouble needs.
            return (float) Double.parseDouble(decfor.format(val));
        }

        return 0;
    }
}

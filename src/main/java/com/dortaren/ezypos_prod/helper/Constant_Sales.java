/*
 * Computes money totals for a receipt's cart. Each line's price is reduced by its promotion and
 * then its discount, and add-ons and quantity are applied. The subtotal then gets service charge,
 * SST and the delivery fee, is rounded to the nearest 0.05, and has vouchers taken off. The result
 * is written into a MdlWholePackCart. getRoughCount runs the same service charge, SST and rounding
 * chain on a bare amount. calculateNetChargesForListOfProduct gives a rounded subtotal for a
 * product list. The class also decodes 13-character barcodes that embed a product code plus a
 * weight or a price, and inserts the matching line into the receipt's cart. No state is shared;
 * each method works only from its arguments.
 */
package com.dortaren.ezypos_prod.helper;

import android.util.Log;

import com.dortaren.ezypos_prod.helper.model.MdlSaleRough;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlPromotion;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Product_Constant;

import java.util.ArrayList;
import java.util.List;

public final class Constant_Sales {
    private static final String TAG = "Constant_Sales";

    public static final int SST = 0;
    public static final double SERVICE_CHARGES = 0;

    public final static boolean isSSTEnable = true;

    /**
     * Fills res in place and also returns it. Service charge is a percentage of the line subtotal,
     * SST is a percentage of the subtotal plus service charge, and the delivery fee is added after
     * SST.
     */
    public static MdlWholePackCart getCalAllCart(DownloadedDataSqlHelper dataSqlHelper, MdlWholePackCart res, MdlCartReceipt mdl) {
        Log.d(TAG, "getCalAllCart: -----------------------------------------------");
        // ttlPromo, ttlDiscount, currPrice and totalPerProductSale are overwritten on every line,
        // while ttlCharges accumulates the running subtotal.
        float ttlPromo, ttlDiscount, ttlCharges = 0, currPrice, totalPerProductSale;
        int ttlVol = 0;
        List<MdlCartProduct> products = mdl.getListProduct();
        List<String> listLog = new ArrayList<>();
        for (MdlCartProduct p : products) {
            // Counts cart lines, not units, so a line with quantity 3 adds only 1.
            ttlVol++;

            // A price change of zero or less is treated as no override, and the original unit
            // price is used.
            if (p.getPriceChange() > 0) currPrice = p.getPriceChange();
            else currPrice = p.getOriginalPricePerUnit();

            ttlPromo = UtilsWholeCart.getPricePromo_and_Dis(currPrice, p.getAmountCurrencyPromotion(), p.getAmountPercentPromotion());

            // The discount is computed on the price left after the promotion, so the two stack
            // rather than both applying to the full price.
            ttlDiscount = UtilsWholeCart.getPricePromo_and_Dis(currPrice - ttlPromo, p.getAmountCurrencyDiscount(), p.getAmountPercentDiscount());

            Log.d(TAG, "getCalAllCart: " + p.getItemCode());
            // Add-on price is per unit. Example: price 10, promotion 1, discount 0.9, add-on 0.5,
            // quantity 2 gives (10 - 1.9 + 0.5) * 2 = 17.2.
            totalPerProductSale = (currPrice - (ttlPromo + ttlDiscount) + p.getAddOnPrice()) * p.getQuantity();
            ttlCharges += totalPerProductSale;

            String logLine = String.format(
                    "ItemCode: %s | Current Price: %.2f | Total Discount: %.2f | Total Sale: %.2f | Charges: %.2f",
                    p.getItemCode(),
                    currPrice,
                    ttlDiscount,
                    totalPerProductSale,
                    ttlCharges
            );

            listLog.add(logLine);
        }

        res.setTotalVolume(ttlVol);
        res.setTotalCharges(ttlCharges);

        double newNetPrice = ttlCharges;
        // Service charge is based on the line subtotal alone.
        res.setTotalServiceCharges((float) Utils.calPercentage(mdl.getServiceCharges(), ttlCharges));

        newNetPrice = newNetPrice + res.getTotalServiceCharges();
        // SST is based on the subtotal plus service charge.
        res.setTotalSST((float) Utils.calPercentage(mdl.getSst_percent(), (float) newNetPrice));
        newNetPrice = newNetPrice + res.getTotalSST();
        // The delivery fee is added after SST, so it carries neither service charge nor SST.
        newNetPrice = newNetPrice + mdl.getDeliveryFee();

        res.setTotalNetCharges((float) newNetPrice);

        // round to the nearest 0.05
        float newNetTotalAfterRA = (float) (Math.round(res.getTotalNetCharges() * 100.0 / 5.0) * 5.0 / 100.0);
        // Example: a net of 12.37 becomes 12.37 * 100 / 5 = 247.4, which rounds to 247 and gives
        // 12.35. The difference is 0.02 and isUp is false.
        float ttlRA = Math.abs(newNetTotalAfterRA - res.getTotalNetCharges());
        boolean isUp = newNetTotalAfterRA > res.getTotalNetCharges() ? true : false;
        // The adjustment is stored as a signed two-decimal string, such as "-0.02", or as "0.00"
        // when the difference formats to zero.
        if (Utils.setDecimal2Points(ttlRA).equals("0.00")) res.setTotalRoundingAdjustment("0.00");
        else res.setTotalRoundingAdjustment((isUp ? "+" : "-") + Utils.setDecimal2Points(ttlRA));

        // The rounded value replaces the net only after the adjustment string has been taken from
        // the unrounded net.
        res.setTotalNetCharges(newNetTotalAfterRA);

        if (ttlRA == 0.05) {
            res.setTotalNetCharges(ttlCharges);
            res.setTotalRoundingAdjustment("0.00");
        }

        // A negative subtotal zeroes the totals and the adjustment. This can happen when promotion
        // and discount exceed price plus add-on.
        if (res.getTotalCharges() < 0) {
            res.setTotalCharges(0);
            res.setTotalNetCharges(0);
            res.setTotalRoundingAdjustment("0.00");
        }

        // Vouchers are subtracted after rounding, so the final net is a multiple of 0.05 only when
        // the voucher amounts are too.
        newNetPrice = res.getTotalNetCharges() - mdl.getCashVoucherAmount();
        res.setTotalNetCharges((float) (newNetPrice - mdl.getSpecialVoucherEvent()));
        // Vouchers larger than the bill clamp the net to zero, and they zero the gross total as
        // well.
        if (res.getTotalNetCharges() < 0) {
            res.setTotalCharges(0);
            res.setTotalNetCharges(0);
            res.setTotalRoundingAdjustment("0.00");
        }

        return res;
    }

    /**
     * Does what getCalAllCart does after its line loop, but has no delivery fee or vouchers.
     * Example: an amount that ends at 20.03 rounds to 20.05, giving an adjustment of +0.02.
     */
    public static MdlSaleRough getRoughCount(double total, double serviceCharge, double sst) {
        MdlSaleRough res = new MdlSaleRough();

        // All intermediate amounts are floats, so results carry float precision.
        float newNetPrice = (float) total;
        float serviceChargesAmt = (float) Utils.calPercentage(serviceCharge, (float) total);
        newNetPrice = newNetPrice + serviceChargesAmt;
        float sstAmt = (float) Utils.calPercentage(sst, newNetPrice);

        newNetPrice = newNetPrice + sstAmt;
        res.setSstAmt(sstAmt);
        res.setServiceChangeAmt(serviceChargesAmt);

        float newNetTotalAfterRA = (float) (Math.round(newNetPrice * 100.0 / 5.0) * 5.0 / 100.0);
        res.setNetTtl(newNetTotalAfterRA);

        float ttlRA = Math.abs(newNetTotalAfterRA - newNetPrice);

        boolean isUp = newNetTotalAfterRA > newNetPrice ? true : false;
        if (Utils.setDecimal2Points(ttlRA).equals("0.00")) res.setRoundingAdjAmt(0);
        else {
            String strRa = (isUp ? "+" : "-") + Utils.setDecimal2Points(ttlRA);
            // The signed string is parsed back into a number, so a negative value means the total
            // was rounded down.
            res.setRoundingAdjAmt(Double.parseDouble(strRa));
        }

        return res;
    }

    /**
     * Net total of the given products, rounded to the nearest 0.05.
     */
    public static float calculateNetChargesForListOfProduct(List<MdlCartProduct> products) {
        float ttlPromo, ttlDiscount, ttlCharges = 0, currPrice, totalPerProductSale;
        int ttlVol = 0;

        for (MdlCartProduct p : products) {
            ttlVol++;

            // A price change of zero or less falls back to the original unit price, as in
            // getCalAllCart.
            if (p.getPriceChange() > 0) currPrice = p.getPriceChange();
            else currPrice = p.getOriginalPricePerUnit();

            ttlPromo = UtilsWholeCart.getPricePromo_and_Dis(currPrice, p.getAmountCurrencyPromotion(), p.getAmountPercentPromotion());
            ttlDiscount = UtilsWholeCart.getPricePromo_and_Dis(currPrice - ttlPromo, p.getAmountCurrencyDiscount(), p.getAmountPercentDiscount());
            // When getExchangeItem is nonzero, promotion and discount are added back by their
            // magnitude instead of being subtracted. Example: price 10 with promotion 1 gives 9
            // normally and 11 for an exchange item.
            currPrice = currPrice - (p.getExchangeItem() == 0 ? ttlPromo : -Math.abs(ttlPromo));
            currPrice = currPrice - (p.getExchangeItem() == 0 ? ttlDiscount : -Math.abs(ttlDiscount));
            totalPerProductSale = currPrice * p.getQuantity();

            // Add-on price is scaled by quantity, just like the unit price.
            totalPerProductSale += p.getAddOnPrice() * p.getQuantity();

            ttlCharges += totalPerProductSale;
        }

        double newNetPrice = ttlCharges;
        // Only the subtotal is rounded to 0.05; no service charge, SST, delivery fee or voucher is
        // applied here.
        newNetPrice = (float) (Math.round(newNetPrice * 100.0 / 5.0) * 5.0 / 100.0);

        return (float) newNetPrice;
    }

    public static boolean isWeightProduct(MdlCartProduct product) {
        return product.isWeightItem();
    }

    public static boolean isWeightProductFromProduct(MdlProduct product) {
        return product.isWeightItem();
    }

    /**
     * True only for the exact, case-sensitive weight type "KG". This is independent of the
     * isWeightItem flag checked above.
     */
    public static boolean isWeight(MdlCartProduct product) {
        return product.getWeightType().equals("KG");
    }

    public static boolean isWeightFromProduct(MdlProduct product) {
        return product.getWeightType().equals("KG");
    }

    /**
     * Returns the five characters at indices 2 to 6. Example: "2012345012345" gives "12345". A
     * string shorter than 7 throws inside the loop, and the method returns "".
     */
    public static String extractBarcodeForWeight(String barcode) {
        try {
            StringBuilder extractBarcode = new StringBuilder();
            for (int i = 2; i < 7; i++) {
                extractBarcode.append(String.valueOf(barcode.charAt(i)));
            }
            return extractBarcode.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the five characters at indices 7 to 11. Example: "2012345012345" gives "01234". A
     * string shorter than 12 returns "".
     */
    public static String extractAfterBarcode(String barcode) {
        try {
            StringBuilder extractAfterBarcode = new StringBuilder();
            for (int i = 7; i < 12; i++) {
                extractAfterBarcode.append(String.valueOf(barcode.charAt(i)));
            }
            return extractAfterBarcode.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * True == found and published as item, false == not found
     */
    public static boolean detectWeightProduct(DownloadedDataSqlHelper dataSqlHelper, MdlCartReceipt receipt, String barcode, int priceLevel) {
        // Only 13-character codes are decoded; the character at index 12 is never read.
        if (barcode.length() != 13) return false;
        try {
            //get stamp and get product
            String actualBarcode = extractBarcodeForWeight(barcode);
            // The embedded product code is looked up at the given price level. A null result means
            // no match, and the method returns false without inserting anything.
            MdlProduct product = Product_Constant.getProductByBarcode(dataSqlHelper, actualBarcode, priceLevel);

            if (product != null) {
                MdlCartProduct cart = new MdlCartProduct();
                float weight, total;
                // For KG products the five trailing digits become a weight with two integer
                // digits: "01234" becomes "01.234", which is 1.234.
                if (isWeightFromProduct(product)) {
                    String strWeight = extractAfterBarcode(barcode);
                    strWeight = strWeight.substring(0, 2) + "." + strWeight.substring(2);
                    // weight briefly holds the unit price, rounded to two decimals, so that the
                    // line total can be computed. It is then replaced by the parsed weight, which
                    // becomes the quantity. Example: 8.50 * 1.234 = 10.489.
                    weight = product.getPriceProduct().getPrice();
                    cart.setOriginalPricePerUnit(product.getPriceProduct().getPrice());

                    weight = Math.round(weight * 100) / 100.0f;
                    total = weight * Float.parseFloat(strWeight);
                    weight = Float.parseFloat(strWeight);
                } else {
                    String strPrice = extractAfterBarcode(barcode);
                    // The other products read the five digits as a price with three integer
                    // digits: "01234" becomes "012.34", which is 12.34. That value is both the
                    // unit price and the total, with quantity 1.
                    strPrice = strPrice.substring(0, 3) + "." + strPrice.substring(3);
                    total = Float.parseFloat(strPrice);
                    cart.setOriginalPricePerUnit(total);

                    total = Math.round(total * 100) / 100.0f;
                    weight = 1;
                }

                // setPrice receives the whole line total, not the unit price.
                cart.setPrice(total);
                cart.setReceiptId(receipt.getReceiptID());
                cart.setItemCode(product.getItemCode());
                cart.setBarcode(barcode);
                cart.setDesc(product.getShortDesc());
                cart.setSpecialChar(product.getSpecialChar());
                cart.setWeightItem(product.isWeightItem());
                cart.setWeightType(product.getWeightType());
                cart.setStatus(1);
                cart.setQuantity(weight);
                // Only promotion amounts are copied from the product, and only when a promotion is
                // selected; discount fields are left unset.
                if (product.getSelectedPromotionProduct() != null) {
                    MdlPromotion promotion = product.getSelectedPromotionProduct();
                    cart.setAmountPercentPromotion(promotion.getPercentDiscount());
                    cart.setAmountCurrencyPromotion(promotion.getCurrencyDiscount());
                }
                // True is returned only after the insert returns normally. Any exception, such as
                // a non-digit in the parsed part, is logged and gives false.
                CartProduct_Constant.insertCartProductForWeight(dataSqlHelper, receipt, cart);
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "detectWeightProduct: " + e);
            return false;
        }
    }

    /**
     * RA rounding, rounds the value to the nearest 0.05.
     */
    public static float setRoundingAdj(float val) {
        // Example: 7.22 * 100 / 5 = 144.4 rounds to 144 and gives 7.20, while 7.23 gives 144.6,
        // which rounds to 145 and gives 7.25.
        return (float) (Math.round(val * 100.0 / 5.0) * 5.0 / 100.0);
    }
}

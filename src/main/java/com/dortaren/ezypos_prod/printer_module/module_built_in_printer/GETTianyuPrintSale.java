/*
 * Prints a sales receipt on the built-in smart-POS printer. The constructor takes the
 * ITYSmartPosApi held statically by PosSystemPaymentActivity, initialises it and keeps the result.
 * GETRequest then queues, in order, the outlet header, the invoice and counter row, the operator,
 * an optional member line, the receipt date and time, and the item lines built by
 * createListProduct. It starts the print and passes the init result to the caller's callback. Rows
 * are laid out for a 32-character line, with createdSpace and countSpaceInBetween spreading two
 * values to the left and right edges.
 */
package com.dortaren.ezypos_prod.printer_module.module_built_in_printer;

import android.util.Log;

import com.dortaren.ezypos_prod.helper.Constant_Sales;
import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlCustomerInfo;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.pos_system.PosSystemPaymentActivity;
import com.cylalix.smartpos.tysmartposapi.ITYSmartPosApi;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrintElement;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterInitListener;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterListener;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class GETTianyuPrintSale {
    private static final String TAG = "GETTianyuPrintSale";
    private static final DateFormat DATE_FORMAT_ONLY = new SimpleDateFormat("dd/MM/yyyy");
    private static final DateFormat DATE_FORMAT_TIME = new SimpleDateFormat("hh:mm:ss aa");
    /**
     * Line width in characters that every padded row is fitted to.
     */
    public static final int CHAR_LIMIT_LENGTH = 32;

    public ITYSmartPosApi printer;
    /**
     * Result of initPrinter from the constructor; GETRequest reports this to the callback, not the
     * outcome of the print.
     */
    boolean isInit = false;

    public GETTianyuPrintSale() {
        // The static field must be set before this object is built, otherwise initPrinter below is
        // called on null and throws NullPointerException.
        printer = PosSystemPaymentActivity.builtTianyuInPrinter;

        isInit = printer.initPrinter(new BuiltInPrinterInitListener());
    }

    /**
     * Callback for GETRequest; it receives the init flag once the job has been started.
     */
    public interface IGETTianyuPrintSale {
        void onCompleteGETTianyuPrintSale(boolean isPrinterInit);
    }

    static class BuiltInPrinterInitListener implements PrinterInitListener {

        @Override
        public void onPrinterInit(boolean returnCode) {
            if (returnCode) {
                Log.d(TAG, "onPrinterInit: " + "CONNECT");
                //打印机初始化完成
            } else {
                Log.d(TAG, "onPrinterInit: " + "NOT CONNECT");
                //打印机初始化失败
            }

        }
    }

    /**
     * Logs print lifecycle callbacks under the tag PrinterDevice and holds no state.
     */
    static class BuiltInPrinterListener implements PrinterListener {

        @Override
        public void onPrinterOutOfPaper() {
            TYLog.i("PrinterDevice", "onPrinterOutOfPaper");
        }

        @Override
        public void onPrinterStart(String templateName) {
            TYLog.i("PrinterDevice", "onPrinterStart");
            TYLog.i("PrinterDevice", "templateName : " + templateName);
        }

        @Override
        public void onPrinterEnd(String s) {
            TYLog.i("PrinterDevice", "onPrinterEnd");
            TYLog.i("PrinterDevice", "templateName : " + s);
        }

        @Override
        public void onPrinterError(int errorCode, String errorMsg) {
            TYLog.i("PrinterDevice", "onPrinterError");
            TYLog.i("PrinterDevice", "errorCode : " + errorCode);
            TYLog.i("PrinterDevice", "errorMsg : " + errorMsg);
        }
    }

    public void releasePrinter() {
    }

    /**
     * Left-pads s with padding - len spaces, where padding = (len + width) / 2. A 4-character s in
     * 32 columns gets 14 spaces and spans columns 15 to 18. When s is as wide as width or wider,
     * no padding is added.
     */
    public  static String centeredString(String s, int width) {
        int padding = (s.length() + width) / 2;
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < padding - s.length(); i++) {
            sb.append(" ");
        }
        sb.append(s);
        return sb.toString();
    }

    public void GETRequest(MdlCashierInfo cashierInfo,
                           MdlWholePackCart cartGson,
                           boolean isRePrint,
                           IGETTianyuPrintSale callback) {

        MdlCartReceipt receiptGson = cartGson.getReceiptOut();
        List<MdlCartProduct> listProduct = receiptGson.getListProduct();

        StringBuilder sbPrint = new StringBuilder();

        sbPrint.append(cashierInfo.getOutletName());
        sbPrint.append("\n\n");
        // The five header values are appended back to back with no separator, so they print
        // without breaks unless the values carry their own.
        sbPrint.append(cashierInfo.getHeaderReceipt1());
        sbPrint.append(cashierInfo.getHeaderReceipt2());
        sbPrint.append(cashierInfo.getHeaderReceipt3());
        sbPrint.append(cashierInfo.getHeaderReceipt4());
        sbPrint.append(cashierInfo.getHeaderReceipt5());
        sbPrint.append("\n");
        sbPrint.append("TEL:").append(cashierInfo.getOutletTel());
        sbPrint.append("\n");
        sbPrint.append("FAX:").append(cashierInfo.getOutletFax());
        sbPrint.append("\n\n");
        // The whole header block goes to the printer as one element.
        printer.appendPrintElement(new PrintElement(sbPrint.toString(), 1));

        printer.appendPrintElement(new PrintElement(createdSpace("INVOICE NO:" + receiptGson.getRun_no(), "COUNTER:" + cashierInfo.getTerminal()), 1));
        // Names over 32 characters are cut to their first 10; shorter names print whole.
        printer.appendPrintElement(new PrintElement("OPERATOR:" + (cashierInfo.getNameCashier().length() > CHAR_LIMIT_LENGTH ? cashierInfo.getNameCashier().substring(0, 10) : cashierInfo.getNameCashier()), 1));

        // A member line is printed only for a customer who is present and not a walk-in; this
        // element uses the PrintElement constructor without the second argument.
        if(cartGson.getReceiptOut().getCustomerInfo() != null) {
            MdlCustomerInfo customerInfo = cartGson.getReceiptOut().getCustomerInfo();
            if(!customerInfo.isWalkInCustomer()) {
                printer.appendPrintElement(new PrintElement("Member:" + customerInfo.getName()));
            }
        }

        Date dtReceipt = null;
        try {
            final DateFormat sdf = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS;
            // The created date must match Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS; on a
            // ParseException dtReceipt stays null and both date and time print as a dash.
            dtReceipt = sdf.parse(receiptGson.getCreatedDate());
        } catch (ParseException ignored) {
        }

        String dateR = "-";
        String timeR = "-";
        if(dtReceipt != null) {
            // DATE_FORMAT_TIME gives 12-hour time with the default locale's AM/PM marker.
            dateR = DATE_FORMAT_ONLY.format(dtReceipt);
            timeR = DATE_FORMAT_TIME.format(dtReceipt);
        }
        printer.appendPrintElement(new PrintElement(createdSpace(dateR, timeR), 1));
        printer.appendPrintElement(new PrintElement(createListProduct(listProduct), 1));

        // Every element is queued before this call, so the receipt is started as one job ending
        // with the item lines.
        printer.startPrintElement();

        // Called right after the print is started, without waiting for any printer callback.
        callback.onCompleteGETTianyuPrintSale(isInit);
    }

    /**
     * Gap that fills a row exactly: 32 minus both lengths, so 32 - (6 + 5) = 21. The loops using
     * it write all of those spaces, and a zero or negative result writes none.
     */
    int countSpaceInBetween(String val1, String val2) {
        return CHAR_LIMIT_LENGTH - (val1.length() + val2.length());
    }

    /**
     * Same layout as countSpaceInBetween but writes one space fewer than the gap, giving a
     * 31-character row when the values fit. For example, 10 + 13 characters leave 9, and 8 spaces
     * are written.
     */
    String createdSpace(String val1, String val2) {
        int countSpace = CHAR_LIMIT_LENGTH - (val1.length() + val2.length());
        StringBuilder sb = new StringBuilder();
        sb.append(val1);
        for (int i = 0; i < countSpace; i++) {
            if((i+1) != countSpace) {
                sb.append(" ");
            }
        }
        sb.append(val2);
        return sb.toString();
    }

    /**
     * Builds the item block as text. Each product gets an optional description row, its barcode,
     * and a unit-price-times-quantity row with the line total at the right. Items that are not
     * weight products may also get a discount row. A blank line separates products, and none
     * follows the last.
     */
    String createListProduct(List<MdlCartProduct> listCartProduct) {
        StringBuilder sb = new StringBuilder();

        for (int h = 0; h < listCartProduct.size(); h++) {
            MdlCartProduct product = listCartProduct.get(h);

            String strDesc = product.getDesc();
            // Descriptions are cut to 20 characters, leaving 12 columns of the 32-character row
            // for the price.
            if(strDesc.length() > 20) {
                strDesc = strDesc.substring(0, 20);
            }

            // Only a price-changed item gets a description row, which shows its original price;
            // otherwise a blank line takes that row's place.
            if(product.getPriceChange() > 0) {
                sb.append(createdSpace(strDesc, Utils.setDecimal2Points(product.getPrice())));
                sb.append("\n");
            } else {
                sb.append("\n");
            }

            sb.append(product.getBarcode());
            sb.append("\n");

            float currPrice = 0;

            // A price change above zero replaces the list price in every amount computed below.
            if(product.getPriceChange() > 0) {
                currPrice = product.getPriceChange();
            } else {
                currPrice = product.getPrice();
            }

            if (!Constant_Sales.isWeightProduct(product)) {

                float ttlPromo = 0;

                // A currency promotion wins over a percentage one, and the promotion is per unit:
                // price 10 with a 10% promotion gives ttlPromo 1.
                if (product.getAmountCurrencyPromotion() > 0 || product.getAmountPercentPromotion() > 0) {

                    if (product.getAmountCurrencyPromotion() > 0) {
                        ttlPromo = product.getAmountCurrencyPromotion();
                    } else if (product.getAmountPercentPromotion() > 0) {
                        ttlPromo = (currPrice * product.getAmountPercentPromotion()) / 100;
                    }
                }

                String unitPrice = Utils.setDecimal2Points((currPrice - ttlPromo));
                // Quantity is rounded only for display; the total uses the exact quantity.
                // Continuing the example with quantity 3, the row holds unit 9, quantity 3 and
                // total 27 before Utils.setDecimal2Points formats them.
                String unitPriceQuantityTtl = unitPrice + "*" + Math.round(product.getQuantity());
                String totalPrice = Utils.setDecimal2Points((product.getQuantity() * currPrice) - (product.getQuantity() * ttlPromo));

                sb.append(unitPriceQuantityTtl);
                int countSpace = countSpaceInBetween(unitPriceQuantityTtl, totalPrice);
                for (int i = 0; i < countSpace; i++) {
                    sb.append(" ");
                }
                sb.append(totalPrice);
                sb.append("\n");

                // Lowering currPrice first makes a percentage discount apply to the promoted
                // price: 5% of 9 is 0.45 per unit, printed as -1.35 for quantity 3.
                currPrice -= ttlPromo;

                String titleDiscount = "";
                float ttlDiscount = 0;
                if(product.getAmountCurrencyDiscount() > 0 || product.getAmountPercentDiscount() > 0) {
                    // A currency discount takes precedence over a percentage, and the per-unit
                    // amount is multiplied by quantity on the discount row.
                    if(product.getAmountCurrencyDiscount() > 0) {
                        titleDiscount = "Discount amount";
                        ttlDiscount = product.getAmountCurrencyDiscount();
                    } else if(product.getAmountPercentDiscount() > 0) {
                        titleDiscount = "Discount amount at " + Utils.setDecimal2Points(product.getAmountPercentDiscount()) + "%";
                        ttlDiscount = (currPrice * product.getAmountPercentDiscount()) / 100;
                    }
                    String strTtlDiscount = "-" + Utils.setDecimal2Points(product.getQuantity() * ttlDiscount);
                    sb.append(titleDiscount);
                    countSpace = countSpaceInBetween(titleDiscount, strTtlDiscount);
                    for (int i = 0; i < countSpace; i++) {
                        sb.append(" ");
                    }
                    sb.append(strTtlDiscount);
                    sb.append("\n");
                }
            } else {
                // Branch for weight products; isWeight decides whether quantity is shown rounded
                // and whether the stored price is treated as already per unit.
                String qty;
                if (!Constant_Sales.isWeight(product)) {
                    qty = String.valueOf(Math.round(product.getQuantity()));
                } else {
                    qty = String.valueOf(product.getQuantity());
                }

                float unitPrice = 0;

                if (!Constant_Sales.isWeight(product)) {
                    // Here the stored price is treated as a line amount and divided by quantity; a
                    // zero quantity makes this float division give infinity or NaN rather than
                    // throw.
                    unitPrice = (product.getPrice() / product.getQuantity());
                } else {
                    unitPrice = product.getPrice();
                }

                if (qty.equals("0.0")) {
                    qty = "1";
                }

                // Within this branch isWeightProduct already holds, so this covers every item
                // where isWeight is true. With a 17-character barcode, quantity is formatted and
                // the unit price becomes currPrice / quantity, so 6 over 0.5 gives 12 and a total
                // of 6. Other barcodes show quantity 1.
                if (Constant_Sales.isWeightProduct(product) && (Constant_Sales.isWeight(product))) {
                    if (product.getBarcode().length() == 17) {
                        qty = Utils.setDecimal2Points(product.getQuantity());
                        unitPrice = (currPrice / product.getQuantity());
                    } else {
                        qty = "1";
                    }
                }

                String unitPriceQuantityTtl = Utils.setDecimal2Points(unitPrice)
                    + "*"
                    + qty;
                // The total always multiplies the exact quantity by the unit price, whatever qty
                // string is displayed.
                String totalPrice = Utils.setDecimal2Points(product.getQuantity() * unitPrice);

                sb.append(unitPriceQuantityTtl);
                int countSpace = countSpaceInBetween(unitPriceQuantityTtl, totalPrice);
                for (int i = 0; i < countSpace; i++) {
                    sb.append(" ");
                }
                sb.append(totalPrice);
                sb.append("\n");
            }

            // The separator is skipped after the last product, so the block ends on its final
            // price row.
            if((h + 1) != listCartProduct.size()) {
                sb.append("\n");
            }
        }
        return sb.toString();
    }
}

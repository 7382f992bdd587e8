/*
 * Builds a sales receipt for a network Epson printer on a background AsyncTask and reports the
 * outcome through a callback interface. requestPrinterCashOut starts a POSTRequest with the
 * printer address and a reprint flag. doInBackground then connects over TCP and queues the header,
 * the invoice details, the item lines, the totals and the payment text. It adds a cut, adds a
 * drawer pulse on original prints, and sends the job. A failure becomes a message for
 * OnCancelGETEpsonRequest and the connection is dropped, while a sent job's result comes back
 * through onPtrReceive, which forwards it with the isSuccess flag and disconnects. Lines are
 * padded to a fixed 48-character width by createdSpace and countSpaceInBetween.
 */
package com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.epson;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.dortaren.ezypos_prod.helper.Constant_Sales;
import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlCustomerInfo;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Holds no state, so each call builds a fresh POSTRequest with its own Printer object and receive
 * listener.
 */
public class GETEpsonRequestForSale {
    public static final String TAG = GETEpsonRequestForSale.class.getSimpleName();

    public GETEpsonRequestForSale() {
    }

    /**
     * Starts one print job asynchronously and returns at once, so the result reaches the caller
     * only through the request callbacks. AsyncTask parameters here are all Strings, so the
     * reprint flag travels as "1" or "0" next to the IP address and is parsed back in
     * doInBackground.
     */
    public void requestPrinterCashOut(Context context, ICompleteGETEpsonRequest request, String ip, MdlCashierInfo cashierInfo,
                                      MdlWholePackCart cart, boolean isRePrint) {
        new POSTRequest(context, request, cashierInfo, cart).execute(ip, String.valueOf(isRePrint == true ? 1 : 0));


    }

    /**
     * Callback contract for one print job. OnCancelGETEpsonRequest is invoked from doInBackground,
     * which runs on the AsyncTask worker thread, so an implementation that touches views must move
     * to the main thread itself.
     */
    public interface ICompleteGETEpsonRequest {
        /**
         * Receives the job result from onPtrReceive. isConnected carries the task's isSuccess
         * flag, which is true once sendData has returned without throwing.
         */
        void OnReceiverPrinter(Printer printer, int i, PrinterStatusInfo printerStatusInfo, String status, boolean isConnected);

        void OnCancelGETEpsonRequest(String error);
    }

    /**
     * Handles one receipt per task. The task keeps the cart, the cashier data and the Printer it
     * created, and registers itself as that printer's receive listener so the job result comes
     * back to it.
     */
    static class POSTRequest extends AsyncTask<String, Integer, Integer> implements ReceiveListener {
        /**
         * The receipt's date line uses day/month/four-digit year and 12-hour time with an AM/PM
         * marker.
         */
        private static final DateFormat DATE_FORMAT_ONLY = new SimpleDateFormat("dd/MM/yyyy");
        private static final DateFormat DATE_FORMAT_TIME = new SimpleDateFormat("hh:mm:ss aa");
        Printer receivePrinter;
        String status;
        PrinterStatusInfo receiveStatusInfo;
        int receiveCode;
        /**
         * Set true only after sendData returns. The Epos2Exception path reassigns it from the
         * printer's connection status, and onPtrReceive passes it on as isConnected.
         */
        boolean isSuccess = false;
        /**
         * Receipt width in characters. Every padded line and every separator row is built to this
         * width.
         */
        private int TOTAL_CHAR_IN_RECEIPT = 48;
        /**
         * Pads the "(RM)" label: 41 spaces plus the 4-character label make the label end at column
         * 45.
         */
        private int TOTAL_SPACE_IN_RECEIPT_RM_TITLE = 41;
        private final ICompleteGETEpsonRequest request;
        private MdlCashierInfo cashierInfo;
        private MdlWholePackCart cart;
        private Printer printer;

        /**
         * Creating the Printer can fail. An Epos2Exception leaves printer null, so doInBackground
         * reports "Initialized Printer Failed". Any other exception cancels the task;
         * doInBackground then only logs, and no callback fires.
         */
        POSTRequest(Context context, ICompleteGETEpsonRequest request, MdlCashierInfo cashierInfo, MdlWholePackCart cart) {
            this.request = request;
            this.cashierInfo = cashierInfo;
            this.cart = cart;
            try {
                printer = new Printer(
                        10,
                        0,
                        context);
            } catch (Epos2Exception e) {
                printer = null;
                Log.e(TAG, "POSTRequest: " + e);
            } catch (Exception e) {
                cancel(true);
            }
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // strings[0] is the printer IP and strings[1] is the reprint flag as encoded by
            // requestPrinterCashOut.
            int value = Integer.parseInt(strings[1]);
            boolean isRePrint = value == 1 ? true : false;
            // These reads happen before the isCancelled check and outside the try block, so an
            // exception from them is not turned into a callback.
            MdlCartReceipt receiptOut = cart.getReceiptOut();
            List<MdlCartProduct> list = receiptOut.getListProduct();

            if (!isCancelled()) {
                try {
                    if (printer != null) {
                        // Registered before connect and sendData so that the result of this job is
                        // delivered to onPtrReceive.
                        printer.setReceiveEventListener(this);
                    } else {
                        Log.e(TAG, "doInBackground: Initialized Printer Failed");
                        request.OnCancelGETEpsonRequest("Initialized Printer Failed");
                        return 0;
                    }

                    // The address is trimmed and prefixed with "TCP:" to form the connection
                    // target. A connect failure throws Epos2Exception, which is mapped to a
                    // message below.
                    printer.connect("TCP:" + strings[0].trim(), Printer.PARAM_DEFAULT);
                    Log.d(TAG, "TCP: " + strings[0]);
                    Log.d(TAG, "onClick: " + printer.getStatus());
                    Log.d(TAG, "doInBackground: " + cashierInfo);
                    Log.d(TAG, "doInBackground: " + cart);
                    StringBuilder printHeader = new StringBuilder();
                    // Text and alignment commands are only buffered here; nothing reaches the
                    // printer until sendData.
                    printer.addTextAlign(Printer.ALIGN_LEFT);

                    if (isRePrint)
                        printHeader.append("*Re-Print").append("\n\n");

                    printHeader.append(cashierInfo.getOutletName()).append("\n\n");

                    // Each optional header line gets a newline only when it is non-empty, so
                    // unused header slots leave no blank lines on the receipt.
                    printHeader.append(cashierInfo.getHeaderReceipt1());

                    if (!cashierInfo.getHeaderReceipt1().equals(""))
                        printHeader.append("\n");

                    printHeader.append(cashierInfo.getHeaderReceipt2());

                    if (!cashierInfo.getHeaderReceipt2().equals(""))
                        printHeader.append("\n");

                    printHeader.append(cashierInfo.getHeaderReceipt3());

                    if (!cashierInfo.getHeaderReceipt3().equals(""))
                        printHeader.append("\n");

                    printHeader.append(cashierInfo.getHeaderReceipt4());

                    if (!cashierInfo.getHeaderReceipt4().equals(""))
                        printHeader.append("\n");

                    printHeader.append(cashierInfo.getHeaderReceipt5());

                    if (!cashierInfo.getHeaderReceipt5().equals(""))
                        printHeader.append("\n");

                    printHeader.append("TEL:").append(cashierInfo.getOutletTel());
                    printHeader.append("\n");
                    printHeader.append("FAX:").append(cashierInfo.getOutletFax());

                    printHeader.append("\n\n");
                    printer.addText(printHeader.toString());

                    // This local hides the status field. The title reads "INVOICE" unless the
                    // receipt status matches the refunded value, ignoring case; in that case the
                    // refunded value itself is printed.
                    String status = "INVOICE";
                    if (cart.getReceiptOut().getStatus().equalsIgnoreCase(CartReceipt_Constant.STATUS_RECEIPT.REFUNDED.getValue()))
                        status = CartReceipt_Constant.STATUS_RECEIPT.REFUNDED.getValue();

                    StringBuilder printHeader1 = new StringBuilder();
                    // An alignment applies to the text added after it. The title is therefore
                    // centred, and alignment is set back to left before the body.
                    printer.addTextAlign(Printer.ALIGN_CENTER);
                    printHeader1.append(status).append("\n\n");
                    printer.addText(printHeader1.toString());
                    printHeader1 = new StringBuilder();
                    printer.addTextAlign(Printer.ALIGN_LEFT);

                    String invoice = "INVOICE NO:" + receiptOut.getRun_no();
                    String counter = "COUNTER:" + cashierInfo.getTerminal();
                    printHeader1.append(invoice);
                    // createdSpace pads the pair to the full width. For example, "INVOICE NO:123"
                    // (14 characters) and "COUNTER:5" (9 characters) get 48 - 23 = 25 spaces, so
                    // the counter ends at column 48.
                    printHeader1.append(createdSpace(invoice, counter)).append(counter).append("\n");
                    printHeader1.append("OPERATOR:" + (cashierInfo.getNameCashier().length() > TOTAL_CHAR_IN_RECEIPT ? cashierInfo.getNameCashier().substring(0, 10) : cashierInfo.getNameCashier())).append("\n");


                    // A member name is printed only when customer info is present and is not a
                    // walk-in customer.
                    if (cart.getReceiptOut().getCustomerInfo() != null) {
                        MdlCustomerInfo customerInfo = cart.getReceiptOut().getCustomerInfo();
                        if (!customerInfo.isWalkInCustomer())
                            printHeader1.append("Member:").append(customerInfo.getName()).append("\n");
                    }

                    Date dtReceipt = null;
                    // An unparseable created date is ignored: dtReceipt stays null and both the
                    // date and the time print as "-".
                    try {
                        dtReceipt = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.parse(receiptOut.getCreatedDate());
                    } catch (ParseException e) {
                    }

                    String dateR = "-";
                    String timeR = "-";
                    if (dtReceipt != null) {
                        dateR = DATE_FORMAT_ONLY.format(dtReceipt);
                        timeR = DATE_FORMAT_TIME.format(dtReceipt);
                    }


                    printHeader1.append(dateR).append(createdSpace(dateR, timeR)).append(timeR).append("\n\n");

                    // currency title, right aligned
                    for (int i = 0; i < TOTAL_SPACE_IN_RECEIPT_RM_TITLE; i++) {
                        printHeader1.append(" ");
                    }

                    printHeader1.append("(RM)");
                    printHeader1.append("\n");

                    for (int i = 0; i < TOTAL_CHAR_IN_RECEIPT; i++) {
                        printHeader1.append("=");
                    }
                    printHeader1.append("\n");

                    // product list

                    printHeader1.append(createListProduct(list));

                    for (int i = 0; i < TOTAL_CHAR_IN_RECEIPT; i++) {
                        printHeader1.append("=");
                    }
                    printHeader1.append("\n");

                    // A line with a quantity below 1 counts as one item, so lines of 2, 3 and 0
                    // give a total of 6.
                    int totalQuanity = 0;

                    for (MdlCartProduct p : list) {
                        if (p.getQuantity() < 1)
                            totalQuanity++;
                        else
                            totalQuanity += p.getQuantity();
                    }

                    printHeader1.append("QUANTITY:").append(totalQuanity);
                    printHeader1.append("\n");

                    for (int i = 0; i < TOTAL_CHAR_IN_RECEIPT; i++) {
                        printHeader1.append("-");
                    }

                    String textTotalSales = "Total Sales";
                    String textRounding = "Rounding Adjustment";
                    String textNetTotal = "Net Total";

                    printHeader1.append("\n");
                    printHeader1.append(textTotalSales).
                            append(createdSpace(textTotalSales, Utils.setDecimal2Points(cart.getTotalCharges())))
                            .append(Utils.setDecimal2Points(cart.getTotalCharges()));
                    printHeader1.append("\n");
                    // The rounding adjustment is appended exactly as the cart returns it, without
                    // the two-decimal helper used for the other totals, and is padded against its
                    // own length.
                    printHeader1.append(textRounding).append(createdSpace(textRounding, cart.getTotalRoundingAdjustment())).append(cart.getTotalRoundingAdjustment());
                    printHeader1.append("\n");
                    printHeader1.append(textNetTotal).append(createdSpace(textNetTotal, Utils.setDecimal2Points(cart.getTotalNetCharges()))).append(Utils.setDecimal2Points(cart.getTotalNetCharges()));
                    printHeader1.append("\n");

                    // payment
                    String paymentMethod = "Payment Method";
                    printHeader1.append(paymentMethod).append(createdSpace(paymentMethod, cart.getTypePayment())).append(cart.getTypePayment());
                    printHeader1.append("\n");

                    // Exact, case-sensitive match: only a payment type of "CASH" prints the
                    // received cash and change lines.
                    boolean transCash = cart.getTypePayment().equals("CASH");

                    if (transCash) {
                        String textReceivedCash = "Received Cash";
                        String change = "Change";

                        printHeader1.append(textReceivedCash).append(createdSpace(textReceivedCash, Utils.setDecimal2Points(cart.getTotalPayment()))).append(Utils.setDecimal2Points(cart.getTotalPayment()));
                        printHeader1.append("\n");
                        // Change is the amount paid minus the net charges; for example, 50 paid
                        // against 43.60 gives 6.40.
                        printHeader1.append(change).append(createdSpace(change, Utils.setDecimal2Points(cart.getTotalPayment() - cart.getTotalNetCharges()))).append(Utils.setDecimal2Points(cart.getTotalPayment() - cart.getTotalNetCharges()));
                        printHeader1.append("\n");
                    }

                    for (int i = 0; i < TOTAL_CHAR_IN_RECEIPT; i++) {
                        printHeader1.append("-");
                    }

                    printHeader1.append("\n\n\n");
                    // The whole body goes out as one text command. Three feed lines then move the
                    // printed text past the cutter before the cut.
                    printer.addText(printHeader1.toString());
                    printer.addFeedLine(3);
                    printer.addCut(Printer.CUT_FEED);

                    // open the cash drawer only on the original print
                    if (!isRePrint) {
                        printer.addPulse(0, 0);
                        // On this path the connection stays open; the job result arrives later in
                        // onPtrReceive, which disconnects.
                        printer.sendData(Printer.PARAM_DEFAULT);
                    } else {
                        printer.sendData(Printer.PARAM_DEFAULT);
                    }
                    // Commands already handed to sendData are cleared, so a later send on this
                    // Printer does not repeat them.
                    printer.clearCommandBuffer();
                    isSuccess = true;


                } catch (Epos2Exception e) {

                    Log.e(TAG, "EPOS2 ERORR: " + e.getMessage());
                    // The flag reflects whether the printer reports a nonzero connection value at
                    // the moment of the failure.
                    isSuccess = printer.getStatus().getConnection() != 0;
                    // No job result follows a failure, so the connection is released here.
                    try {
                        printer.disconnect();
                    } catch (Epos2Exception ignored) {
                        // it was never connected
                    }

                    // Maps the SDK error status to a user message. A status with no case here
                    // falls to default, and then no callback is made, so the caller is not
                    // notified.
                    switch (e.getErrorStatus()) {
                        case 1:
                            request.OnCancelGETEpsonRequest("Invalid Parameter or Message");
                            break;
                        case 2:
                            request.OnCancelGETEpsonRequest("Please check your connection");
                            break;
                        case 3:
                            request.OnCancelGETEpsonRequest("Timeout | Please check your connection");
                            break;
                        case 4:
                            request.OnCancelGETEpsonRequest("Something went wrong with printer memory");
                            break;
                        case 5:
                            request.OnCancelGETEpsonRequest("Illegal request");
                            break;
                        case 6:
                        case 13:
                        case 14:
                        case 255:
                            request.OnCancelGETEpsonRequest("Something went wrong with printer");
                            break;
                        case 7:
                            request.OnCancelGETEpsonRequest("Device not found");
                            break;
                        case 8:
                        case 12:
                            request.OnCancelGETEpsonRequest("Device are already in use");
                            break;
                        case 9:
                            request.OnCancelGETEpsonRequest("Invalid device");
                            break;
                        case 10:
                            request.OnCancelGETEpsonRequest("Device has been disconnected");
                            break;
                        case 11:
                            request.OnCancelGETEpsonRequest("Device already in open");
                            break;
                        case 15:
                            request.OnCancelGETEpsonRequest("Device was not supported");
                            break;
                        default:
                            break;
                    }

                } catch (Exception e) {
                    Log.e(TAG, "doInBackground: " + e);
                    // A receipt that could not be built ends the job as a printer failure does.
                    try {
                        printer.disconnect();
                    } catch (Epos2Exception ignored) {
                        // it was never connected
                    }
                    // The exception's string form becomes the message, so the caller sees its
                    // class and text.
                    request.OnCancelGETEpsonRequest("" + e);
                }

            } else {
                Log.d(TAG, "doInBackground: cancel");
            }

            // Every path returns 0, and the result is used only for logging in onPostExecute.
            return 0;
        }

        /**
         * Gives the number of spaces that fills a line holding both strings. It is negative when
         * the two strings together exceed 48 characters, and the padding loops then add nothing.
         */
        int countSpaceInBetween(String val1, String val2) {
            return TOTAL_CHAR_IN_RECEIPT - (val1.length() + val2.length());
        }

        /**
         * Computes the same count as countSpaceInBetween but returns it as a string of spaces. For
         * example, "Net Total" (9) and "12.50" (5) give 34 spaces. When the texts are wider than
         * the receipt, an empty string is returned and the line runs past 48 columns.
         */
        String createdSpace(String val1, String val2) {
            StringBuilder builder = new StringBuilder();
            int countSpace = TOTAL_CHAR_IN_RECEIPT - (val1.length() + val2.length());

            for (int i = 0; i < countSpace; i++) {
                builder.append(" ");
            }

            return builder.toString();
        }


        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            Log.d(TAG, "onPostExecute: ");

        }

        @Override
        public void onPtrReceive(Printer printer, int i, PrinterStatusInfo printerStatusInfo, String s) {
            Log.d(TAG, "onPtrReceive: Receive Listener " + s);
            request.OnReceiverPrinter(printer, i, printerStatusInfo, s, isSuccess);
            // The job is done: the printer is released for the next one.
            try {
                printer.disconnect();
            } catch (Epos2Exception e) {
                Log.e(TAG, "onPtrReceive: " + e);
            }
            printer.setReceiveEventListener(null);
        }

        /**
         * Builds the item section as one block per product: title, optional original price,
         * barcode, unit line, optional discount line, then a blank line.
         */
        String createListProduct(List<MdlCartProduct> productList) {
            StringBuilder builder = new StringBuilder();

            for (MdlCartProduct p : productList) {
                String titleItem = p.getDesc();
                // Titles are cut to 20 characters so that a price still fits on the same line.
                if (titleItem.length() > 20)
                    titleItem = titleItem.substring(0, 20);
                float ttlItem = p.getPrice();
                float ttlPromotion = 0;
                float ttlDiscount = 0;

                builder.append(titleItem);

                // When a changed price is set, the original price is shown on the title line and
                // the unit line below uses the changed price.
                if (p.getPriceChange() > 0) {
                    builder.append(createdSpace(titleItem, Utils.setDecimal2Points(ttlItem)));
                    builder.append(Utils.setDecimal2Points(ttlItem));
                    builder.append("\n");
                } else {
                    builder.append("\n");
                }

                builder.append(p.getBarcode()).append("\n");
                // From here on the price is the changed price when it is positive, otherwise the
                // list price.
                ttlItem = p.getPriceChange() > 0 ? p.getPriceChange() : p.getPrice();

                if (!Constant_Sales.isWeightProduct(p)) {
                    if (p.getAmountCurrencyPromotion() > 0 || p.getAmountPercentPromotion() > 0) {
                        // A currency promotion takes precedence over a percentage one. For
                        // example, a price of 10 with a 20 percent promotion gives ttlPromotion 2,
                        // so 3 units print a unit price of 8 times 3 and a total of 24.
                        ttlPromotion = p.getAmountCurrencyPromotion() > 0 ? p.getAmountCurrencyPromotion() : p.getAmountPercentPromotion() > 0 ? (p.getAmountPercentPromotion() * ttlItem) / 100 : 0;

                    }

                    String unitPrice = Utils.setDecimal2Points(ttlItem - ttlPromotion);
                    String unitPriceQuantityTtl = unitPrice + "*" + Math.round(p.getQuantity());

                    String totalSales = Utils.setDecimal2Points((ttlItem * p.getQuantity()) - (ttlPromotion * p.getQuantity()));

                    builder.append(unitPriceQuantityTtl);

                    for (int i = 0; i < countSpaceInBetween(unitPriceQuantityTtl, totalSales); i++) {
                        builder.append(" ");
                    }

                    builder.append(totalSales).append("\n");

                    // The discount is computed on the price after promotion. Continuing the
                    // example, 10 - 2 = 8, so a 10 percent discount is 0.8 per unit, printed as
                    // minus 2.4 for 3 units.
                    ttlItem = ttlItem - ttlPromotion;

                    String titleC = "";

                    if (p.getAmountCurrencyDiscount() > 0 || p.getAmountPercentDiscount() > 0) {
                        titleC = p.getAmountCurrencyDiscount() > 0 ? "Discount amount" : p.getAmountPercentDiscount() > 0 ? "Discount amount at " + Utils.setDecimal2Points(p.getAmountPercentDiscount()) + "%" : "";
                        ttlDiscount = p.getAmountCurrencyDiscount() > 0 ? p.getAmountCurrencyDiscount() : p.getAmountPercentDiscount() > 0 ? (p.getAmountPercentDiscount() * ttlItem) / 100 : 0;
                        String ttlDiscountRM = "-" + Utils.setDecimal2Points(ttlDiscount * p.getQuantity());
                        builder.append(titleC);

                        for (int i = 0; i < countSpaceInBetween(titleC, ttlDiscountRM); i++)
                            builder.append(" ");

                        builder.append(ttlDiscountRM).append("\n");
                    }


                } else {
                    // For weight-measured items the raw quantity is shown and the price is used as
                    // the unit cost. Otherwise the quantity is rounded and the price is spread
                    // over it; for example, a price of 9 for quantity 3 gives 3 each.
                    String quantity = Constant_Sales.isWeight(p) ? String.valueOf(p.getQuantity()) : String.valueOf(Math.round(p.getQuantity()));
                    float unitCost = Constant_Sales.isWeight(p) ? p.getPrice() : p.getPrice() / p.getQuantity();

                    // A zero quantity rendered as "0.0" is shown as 1.
                    if (quantity.equals("0.0")) {
                        quantity = "1";
                    }

                    if (Constant_Sales.isWeightProduct(p) && Constant_Sales.isWeight(p)) {
                        String barcode = p.getBarcode();
                        // Only 17-character barcodes show the measured quantity with two decimals
                        // and derive the unit cost from the line price; for example, 12 for 1.5
                        // gives 8 per unit. Any other barcode shows quantity 1.
                        if (barcode.length() == 17) {
                            quantity = Utils.setDecimal2Points(p.getQuantity());
                            unitCost = ttlItem / p.getQuantity();
                        } else {
                            quantity = "1";
                        }
                    }

                    String strUnitCostAndQuantity = Utils.setDecimal2Points(unitCost) + "*" + quantity;
                    // The line total is the unit cost times the raw quantity, so in the
                    // 17-character case it comes back to the line price: 8 times 1.5 = 12.
                    String strUnitCostAndQuantityTtl = Utils.setDecimal2Points(unitCost * p.getQuantity());

                    builder.append(strUnitCostAndQuantity);

                    for (int i = 0; i < countSpaceInBetween(strUnitCostAndQuantity, strUnitCostAndQuantityTtl); i++) {
                        builder.append(" ");
                    }

                    builder.append(strUnitCostAndQuantityTtl).append("\n");

                }

                // A blank line separates one product block from the next.
                builder.append("\n");
            }

            return builder.toString();
        }
    }
}

/*
 * Prints a sale receipt on a network receipt printer by opening a raw TCP socket to the given IP
 * on port 9100 and writing printer control byte sequences mixed with plain text. requestComplete
 * turns the reprint flag into a "1" or "0" string and starts a GETRequest task. doInBackground
 * builds the header, item list, totals, payment and footer as 40-column text, then sends paper
 * cut, an optional drawer-open sequence and a printer reset. The isPrintable field carries the
 * outcome from the background step to onPostExecute, which calls exactly one of the two callback
 * methods. Column alignment depends on createdSpace and the TOTAL_CHAR_IN_RECEIPT width that every
 * line builder uses.
 */
package com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.post_cart;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dortaren.ezypos_prod.helper.Constant_Sales;
import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.UtilsPrint;
import com.dortaren.ezypos_prod.helper.UtilsWholeCart;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlCustomerInfo;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class GETNonEpsonRequestForSale {
  private static final String TAG = "GETNonEpsonRequestForSa";

  /**
   * Exactly one of these methods is called per print attempt, from onPostExecute on the UI thread;
   * the complete method receives the reprint flag back so the caller can tell a first print from a
   * reprint.
   */
  public interface INonEpsonRequestForSale {
    void onCompleteNonEpsonRequestForSale(boolean isReprint);
    void onNotCompleteNonEpsonRequestForSale();
  }

  /**
   * Returns at once; the socket work runs on a background thread. A new GETRequest is created per
   * call because an AsyncTask instance can be executed only once.
   */
  public void requestComplete(Context context, INonEpsonRequestForSale response, String ip, MdlCashierInfo cashierInfo,
                              MdlWholePackCart cart, boolean isReprint) {
    // AsyncTask params are all Strings here, so the flag travels as "1" or "0" next to the IP and
    // is parsed back in doInBackground.
    int _isReprint = 0;
    if (isReprint) {
      _isReprint = 1;
    }
    new GETRequest(context, response, cashierInfo, cart)
        .execute(ip, String.valueOf(_isReprint));
  }

  /**
   * Params are [printer IP, reprint flag]. The Boolean result is the reprint flag, not success;
   * success travels separately in isPrintable.
   */
  class GETRequest extends AsyncTask<String, Integer, Boolean> {
    private final INonEpsonRequestForSale callback;
    private final MdlCashierInfo cashierInfo;
    private final MdlWholePackCart cart;

    public GETRequest(Context context, INonEpsonRequestForSale callback, MdlCashierInfo cashierInfo,
                      MdlWholePackCart cart) {
      this.callback = callback;
      this.cashierInfo = cashierInfo;
      this.cart = cart;
    }

    /**
     * Printable width in characters; the separators, createdSpace and the per-item spacing all use
     * it, so changing it re-flows every aligned line.
     */
    private final int TOTAL_CHAR_IN_RECEIPT = 40;
    private final int TOTAL_SPACE_IN_RECEIPT_RM_TITLE = 33;

    /**
     * SimpleDateFormat is not thread-safe; these instances belong to this task and are used only
     * inside doInBackground.
     */
    private final DateFormat DATE_FORMAT_ONLY = new SimpleDateFormat("dd/MM/yyyy");
    private final DateFormat DATE_FORMAT_TIME = new SimpleDateFormat("hh:mm:ss aa");
    /**
     * Set on the background thread and read in onPostExecute; it stays false unless every write to
     * the printer completed.
     */
    private boolean isPrintable = false;
    @Override
    protected Boolean doInBackground(String... value) {

      // value[1] is the "1"/"0" string from requestComplete; any other number reads as not a
      // reprint.
      boolean isReprint = Integer.parseInt(value[1]) == 1;

      MdlCartReceipt cartReceipt = cart.getReceiptOut();
      List<MdlCartProduct> listProduct = cartReceipt.getListProduct();

      Socket socket = null;
      InputStream inputStream = null;
      OutputStream outputStream = null;
      try {
        socket = new Socket();
        // Fails with an IOException if the printer does not accept the connection within 5000 ms,
        // which lands in the catch below and reports failure.
        socket.connect(new InetSocketAddress(value[0], 9100), 5000);
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();

        // Printer commands
        final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};       //ESC a 1,textalignmentcentre
        final byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};         //ESC a 0
        final byte[] ALIGN_RIGHT = {0x1B, 0x61, 0x02};        //ESC a 2
        final byte[] TEXT_SIZE_NORMAL = {0x1B, 0x21, 0x00};   //ESC ! 0,normaltext size
        final byte[] TEXT_SIZE_LARGE = {0x1B, 0x21, 0x30};    //ESC! 48,放大两倍字体
        final byte[] INVERTED_COLOR_ON = {0x1D, 0x42, 0x01};  //GS B 1,opensinvertedcolormode
        final byte[] BEEPER = {0x1B, 0x42, 0x05, 0x05};       //Beeper ESC B 5 5
        final byte[] INIT = {0x1B, 0x40};                     //ESC @,printerinitialization

        // Set font size to normal
        outputStream.write(TEXT_SIZE_NORMAL);
        outputStream.flush();

        // Align text to the left
        outputStream.write(ALIGN_LEFT);
        outputStream.flush();

        Log.d(TAG, "doInBackground: " + cartReceipt);

        // The header is collected in one buffer and written before the title, because the
        // alignment command for the title must go out between the two blocks of text.
        StringBuilder sbPrint = new StringBuilder();

        if (isReprint) {
          sbPrint.append("*Re-Print Copy");
          sbPrint.append("\n\n");
        }

        sbPrint.append(cashierInfo.getMerchantName());
        sbPrint.append("\n");
        sbPrint.append(cashierInfo.getOutletName());
        sbPrint.append("\n");
        // Business register ID gets a line only when it is non-empty; TEL and FAX below are always
        // printed, even with empty values.
        if (cashierInfo.getBusinessRegisterId().length() > 0) {
          sbPrint.append(cashierInfo.getBusinessRegisterId());
          sbPrint.append("\n");
        }

        // An empty header text appends nothing and gets no newline, so unused header slots leave
        // no blank lines.
        sbPrint.append(cashierInfo.getHeaderReceipt1());
        if(!cashierInfo.getHeaderReceipt1().equals("")){
          sbPrint.append("\n");
        }

        sbPrint.append(cashierInfo.getHeaderReceipt2());
        if(!cashierInfo.getHeaderReceipt2().equals("")){
          sbPrint.append("\n");
        }

        sbPrint.append(cashierInfo.getHeaderReceipt3());
        if(!cashierInfo.getHeaderReceipt3().equals("")){
          sbPrint.append("\n");
        }

        sbPrint.append(cashierInfo.getHeaderReceipt4());
        if(!cashierInfo.getHeaderReceipt4().equals("")){
          sbPrint.append("\n");
        }

        sbPrint.append(cashierInfo.getHeaderReceipt5());
        if(!cashierInfo.getHeaderReceipt5().equals("")){
          sbPrint.append("\n");
        }

        sbPrint.append("TEL:").append(cashierInfo.getOutletTel());
        sbPrint.append("\n");
        sbPrint.append("FAX:").append(cashierInfo.getOutletFax());
        sbPrint.append("\n");

        // The header is converted with an explicit UTF-8 encoding, while the title and body below
        // use the single-argument conversion.
        outputStream.write(UtilsPrint.convertToByteArray(sbPrint.toString(), "UTF-8"));
        outputStream.flush();

        String titleReceipt = "RECEIPT";
        // Both the refunded and refunded-close statuses print the refunded status value as the
        // title; any other status prints "RECEIPT".
        if(cart.getReceiptOut().getStatus().equalsIgnoreCase(CartReceipt_Constant.STATUS_RECEIPT.REFUNDED.getValue())){
          titleReceipt = CartReceipt_Constant.STATUS_RECEIPT.REFUNDED.getValue();
        } else if(cart.getReceiptOut().getStatus().equalsIgnoreCase(CartReceipt_Constant.STATUS_RECEIPT.REFUNDED_CLOSE.getValue())){
          // refunded_close is also printed as refunded
          titleReceipt = CartReceipt_Constant.STATUS_RECEIPT.REFUNDED.getValue();
        }

        // Align text to the center
        outputStream.write(ALIGN_CENTER);
        outputStream.flush();

        outputStream.write(UtilsPrint.convertToByteArray(titleReceipt+"\n"));
        outputStream.flush();

        // Align text to the left
        sbPrint = new StringBuilder();
        outputStream.write(ALIGN_LEFT);
        outputStream.flush();

        // Example: "RECEIPT NO:12" (13 chars) and "COUNTER:1" (9 chars) get 40 - 22 = 18 spaces
        // between them, putting the counter flush right.
        String receiptNO = "RECEIPT NO:"+cartReceipt.getRun_no();
        String counter = "COUNTER:"+cashierInfo.getTerminal();
        sbPrint.append(receiptNO);
        sbPrint.append(createdSpace(receiptNO, counter)); // counter
        sbPrint.append(counter);
        sbPrint.append("\n");

        boolean isFnB = false;
        // A table line is printed only for a non-empty table number other than "0"; the same test
        // sets isFnB, which later decides whether the service charge line appears.
        if(cartReceipt.getTableNo().length() > 0){
          if(!cartReceipt.getTableNo().equals("0")){
            // 0 means no table to print
            isFnB = true;
            String tableString = "TABLE:"+cartReceipt.getTableNo();
            sbPrint.append(tableString);
            sbPrint.append("\n");
          }
        }

        sbPrint.append("OPERATOR:");

        String firstTenCharacter = "";
        // Names up to 40 characters print whole; longer names are cut to their first 10
        // characters.
        if(cashierInfo.getNameCashier().length() > 40){
          firstTenCharacter = cashierInfo.getNameCashier().substring(0, 10);
        } else {
          firstTenCharacter = cashierInfo.getNameCashier();
        }
        sbPrint.append(firstTenCharacter);
        sbPrint.append("\n");

        // A member line appears only when customer info exists and is not a walk-in customer.
        if (cart.getReceiptOut().getCustomerInfo() != null){
          MdlCustomerInfo memberInfo = cart.getReceiptOut().getCustomerInfo();
          if (!memberInfo.isWalkInCustomer()){
            String member = "Member:";
            String memberName = memberInfo.getName();
            sbPrint.append(member);
            sbPrint.append(memberName);
            sbPrint.append("\n");
          }
        }

        Date dtReceipt = null;
        try {
          dtReceipt = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.parse(cartReceipt.getCreatedDate());
        } catch (ParseException e) {
          // unparsable date is printed as "-"
        }

        String date = "-", time = "-";
        if (dtReceipt != null) {
          // Date prints as day/month/year and time on a 12-hour clock with an AM/PM marker, on one
          // line split by createdSpace.
          date = DATE_FORMAT_ONLY.format(dtReceipt);
          time = DATE_FORMAT_TIME.format(dtReceipt);
        }
        final String titleItemDesc = "Item/Barcode";
        final String titleItemPrice = "(RM)";
        sbPrint.append(date);
        sbPrint.append(createdSpace(date, time)); // date
        sbPrint.append(time);
        sbPrint.append("\n");
        sbPrint.append(titleItemDesc);
        sbPrint.append(createdSpace(titleItemDesc, titleItemPrice)); // "Item/Barcode" ===== "(RM)"
        sbPrint.append(titleItemPrice);
        sbPrint.append("\n");

        // line below 'Item/Barcode'
        for (int i = 0;i<TOTAL_CHAR_IN_RECEIPT;i++){
          sbPrint.append("=");
        }

        sbPrint.append("\n");

        // Each product block is produced by createListProduct, which separates blocks with blank
        // lines but adds none after the last one.
        sbPrint.append(createListProduct(listProduct));

        for (int i = 0;i<TOTAL_CHAR_IN_RECEIPT;i++){
          sbPrint.append("=");
        }
        sbPrint.append("\n");

        // Example: items with quantities 3 and 2 plus one weight item give QUANTITY:6, because
        // each weight item adds 1 whatever its weight.
        int totalQty = 0;
        for (MdlCartProduct cartProductName : listProduct) {
          if (cartProductName.isWeightItem()) {
            // a weight item counts as 1, its quantity is a weight
            totalQty ++;
            continue;
          }
          totalQty += cartProductName.getQuantity();
        }

        sbPrint.append("QUANTITY:").append(totalQty);
        sbPrint.append("\n");

        // line below "QUANTITY:"
        for (int i = 0;i<TOTAL_CHAR_IN_RECEIPT;i++){
          sbPrint.append("-");
        }
        sbPrint.append("\n");

        // The remark line is skipped when the remark is empty.
        if (cart.getReceiptOut().getRemark().length() > 0){
          String remarkTitle = "Remark";
          String remark = cart.getReceiptOut().getRemark();
          sbPrint.append(remarkTitle);
          sbPrint.append(createdSpace(remarkTitle, remark)); // "remarkTitle" ===== "remark of cashier"
          sbPrint.append(cart.getReceiptOut().getRemark());
          sbPrint.append("\n");
        }

        final String grandTitle = "Total Sales";

        sbPrint.append(grandTitle);
        // Total Sales comes from the cart's total charges, before service charge, SST, rounding
        // and vouchers are listed below.
        float grandTotal = cart.getTotalCharges();
        sbPrint.append(createdSpace(grandTitle, Utils.setDecimal2Points(grandTotal))); // "Total Sales" ===== "total sales price"
        sbPrint.append(Utils.setDecimal2Points(grandTotal));
        sbPrint.append("\n");

        // Service charge is listed only for receipts with a table (isFnB), showing the percentage
        // in the title and the cart's computed amount on the right.
        if(isFnB){
          String titleServiceCharges = "Service Charges("+Utils.setDecimalShow(cart.getReceiptOut().getServiceCharges())+"%)";
          sbPrint.append(titleServiceCharges);
          sbPrint.append(createdSpace(titleServiceCharges, Utils.setDecimal2Points(cart.getTotalServiceCharges())));
          sbPrint.append(Utils.setDecimal2Points(cart.getTotalServiceCharges()));
          sbPrint.append("\n");
        }

        // SST is always printed, even when its percentage and amount are zero.
        String titleSST = "SST("+Utils.setDecimalShow(cart.getReceiptOut().getSst_percent())+"%)";
        sbPrint.append(titleSST);
        sbPrint.append(createdSpace(titleSST, Utils.setDecimal2Points(cart.getTotalSST())));
        sbPrint.append(Utils.setDecimal2Points(cart.getTotalSST()));
        sbPrint.append("\n");

        // Rounding Adjustment
        final String roundingAdjustment = "Rounding Adjustment";
        sbPrint.append(roundingAdjustment);
        // The rounding adjustment is already a String from the cart and is printed exactly as
        // returned.
        sbPrint.append(createdSpace(roundingAdjustment, cart.getTotalRoundingAdjustment())); // "Rounding Adjustment" ===== "rounding amount"
        sbPrint.append(cart.getTotalRoundingAdjustment());
        sbPrint.append("\n");

        // A voucher line appears only when a voucher serial number is present; its amount is shown
        // with a leading minus as a deduction.
        if (cartReceipt.getCashVoucherSerialNo().length() > 0){
          String voucherTitle = "Voucher";
          sbPrint.append(voucherTitle);
          sbPrint.append(createdSpace(voucherTitle, Utils.setDecimal2Points((float) cartReceipt.getCashVoucherAmount()))); // "Voucher" ===== "voucher price"
          sbPrint.append("-"+Utils.setDecimal2Points((float) cartReceipt.getCashVoucherAmount()));
          sbPrint.append("\n");
        }

        // The special voucher line appears only for a positive amount, also shown as a deduction.
        if(cartReceipt.getSpecialVoucherEvent() > 0) {
          String specialVoucher = "Special Voucher";
          sbPrint.append(specialVoucher);
          sbPrint.append(createdSpace(specialVoucher, Utils.setDecimal2Points((float) cartReceipt.getSpecialVoucherEvent())));
          sbPrint.append("-"+Utils.setDecimal2Points((float) cartReceipt.getSpecialVoucherEvent()));
          sbPrint.append("\n");
        }

        // Net Total is taken from the cart directly, not summed from the lines above.
        final String titleNetTotal = "Net Total";
        sbPrint.append(titleNetTotal);
        sbPrint.append(createdSpace(titleNetTotal, Utils.setDecimal2Points(cart.getTotalNetCharges()))); // "Net Total" ===== "netTotal price"
        sbPrint.append(Utils.setDecimal2Points(cart.getTotalNetCharges()));
        sbPrint.append("\n");

        final String titlePaymentMethod = "Payment Method";
        sbPrint.append(titlePaymentMethod);
        sbPrint.append(createdSpace(titlePaymentMethod, cart.getTypePayment())); // "Payment Method" ===== "CASH/CREDIT CARD"
        sbPrint.append(cart.getTypePayment());
        sbPrint.append("\n");

        // The first transaction number is preferred; if it is empty the receipt reference number
        // is printed instead under the same title, and if both are empty no line is printed.
        if (!cart.getReceiptOut().getGkashTrxnNo().equals("")){
          final String titleGKASHTrxnNo = "Trxn No";
          sbPrint.append(titleGKASHTrxnNo);
          sbPrint.append(createdSpace(titleGKASHTrxnNo, cart.getReceiptOut().getGkashTrxnNo())); // "Trxn No" ===== rfc gkash
          sbPrint.append(cart.getReceiptOut().getGkashTrxnNo());
          sbPrint.append("\n");
        } else {
          if (!cart.getReceiptOut().getGkashReceiptReferenceNo().equals("")) {
            final String titleGKASHTrxnNo = "Trxn No";
            sbPrint.append(titleGKASHTrxnNo);
            sbPrint.append(createdSpace(titleGKASHTrxnNo, cart.getReceiptOut().getGkashReceiptReferenceNo())); // "Trxn No" ===== rfc gkash
            sbPrint.append(cart.getReceiptOut().getGkashReceiptReferenceNo());
            sbPrint.append("\n");
          }
        }

        // Received cash and change are printed only when the payment type is exactly "CASH"
        // (case-sensitive).
        boolean isCash = cart.getTypePayment().equals("CASH");
        if (isCash){
          final String receivedCash = "Received Cash";
          float cash = cart.getTotalPayment();
          sbPrint.append(receivedCash);
          sbPrint.append(createdSpace(receivedCash, Utils.setDecimal2Points(cash))); // "Received Cash" ===== "cash price"
          sbPrint.append(Utils.setDecimal2Points(cash));
          sbPrint.append("\n");

          final String titleChange = "Change";
          // Example: 50.00 received against a net total of 43.20 prints Change 6.80.
          float totalChange = cash - cart.getTotalNetCharges();
          sbPrint.append(titleChange);
          sbPrint.append(createdSpace(titleChange, Utils.setDecimal2Points(totalChange))); // "Change" ===== "change price"
          sbPrint.append(Utils.setDecimal2Points(totalChange));
          sbPrint.append("\n");
        }

        for (int i = 0;i<TOTAL_CHAR_IN_RECEIPT;i++){
          sbPrint.append("-");
        }

        sbPrint.append("\n");
        // Footer slots follow the same rule as the header: empty text adds neither text nor a
        // newline.
        sbPrint.append(cashierInfo.getFooterReceipt1());
        if(!cashierInfo.getFooterReceipt1().equals("")){
          sbPrint.append("\n");
        }

        sbPrint.append(cashierInfo.getFooterReceipt2());
        if(!cashierInfo.getFooterReceipt2().equals("")){
          sbPrint.append("\n");
        }

        sbPrint.append(cashierInfo.getFooterReceipt3());
        if(!cashierInfo.getFooterReceipt3().equals("")){
          sbPrint.append("\n");
        }

        sbPrint.append(cashierInfo.getFooterReceipt4());
        if(!cashierInfo.getFooterReceipt4().equals("")){
          sbPrint.append("\n");
        }

        // isExist is true when the fifth footer is empty, so the newline is added only when it has
        // text.
        boolean isExist = cashierInfo.getFooterReceipt5().equals("");
        sbPrint.append(cashierInfo.getFooterReceipt5());
        if(!isExist){
          sbPrint.append("\n");
        }

        for (int i = 0;i<TOTAL_CHAR_IN_RECEIPT;i++){
          sbPrint.append("-");
        }

        // The extra newlines feed the last printed line past the cutter before the cut command.
        sbPrint.append("\n\n\n");

        // The whole body from the receipt number down to the closing separator is sent in one
        // write.
        outputStream.write(UtilsPrint.convertToByteArray(sbPrint.toString()));
        outputStream.flush();

        byte[] cutCommand = new byte[] { (byte) 29, (byte) 86, (byte) 65, (byte) 16 }; // GS V A 16, cut paper
        outputStream.write(cutCommand);
        outputStream.flush();

        // The drawer-open sequence is sent only on a first print paid in "CASH", so a reprint
        // never opens the drawer.
        if(!isReprint){
          // open the cash drawer for cash payment
          if (cart.getTypePayment().equals("CASH")){
            byte[] openDrawer = {0x1B, 0x70, 0x00, 0x19, (byte)0xFA};
            outputStream.write(openDrawer);
            outputStream.flush();
          }
        }

        // Reset the printer
        outputStream.write(INIT);
        outputStream.flush();

        // Close the streams
        inputStream.close();
        outputStream.close();
        socket.close();
        // Reached only if every write above succeeded; any IOException skips it and leaves
        // isPrintable false.
        isPrintable = true;
      } catch (IOException e) {
        // Covers connection timeout, refusal and write failures alike; the caller only learns that
        // printing did not complete.
        isPrintable = false;
      } finally {
        // Close the streams in the finally block to ensure they are closed
        // even if an exception occurs
        try {
          // After a successful run these resources are already closed; closing a closed socket or
          // stream has no effect, so this mainly matters on the failure path.
          if (inputStream != null) {
            inputStream.close();
          }
          if (outputStream != null) {
            outputStream.close();
          }
          if (socket != null) {
            socket.close();
          }
        } catch (IOException e) {
          Log.e("BranchManagerService", "Error closing resources: " + e.getMessage());
        }
      }
      // Returned whether or not printing succeeded; onPostExecute uses it only for the success
      // callback.
      return isReprint;
    }

    @Override
    protected void onPostExecute(Boolean isReprint) {
      super.onPostExecute(isReprint);
      if(isPrintable){
        callback.onCompleteNonEpsonRequestForSale(isReprint);
      } else {
        callback.onNotCompleteNonEpsonRequestForSale();
      }
    }

    /**
     * Pads so that val1 + spaces + val2 fills exactly 40 characters. Example: "Net Total" (9) and
     * "43.20" (5) get 26 spaces. When the two texts together reach 40 or more, countSpace is zero
     * or negative and no spaces are added, so the line runs over the width.
     */
    String createdSpace(String val1, String val2){
      StringBuilder sb = new StringBuilder();
      int countSpace = TOTAL_CHAR_IN_RECEIPT - (val1.length() + val2.length());
      for (int i = 0;i<countSpace;i++){
        sb.append(" ");
      }
      return sb.toString();
    }

    // max chars printed for desc and specialChar, longer text is cut
    int LIMIT_BETWEEN_TWO_WORDS = TOTAL_CHAR_IN_RECEIPT - 12;

    /**
     * Builds one block per product: description, optional special text, barcode, a price line, an
     * optional discount line and optional add-on lines. Weight products and other products take
     * different price paths.
     */
    String createListProduct(List<MdlCartProduct> listProduct) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i<listProduct.size();i++){
        MdlCartProduct data = listProduct.get(i);
        String desc = data.getDesc();
        // Example: a 35-character description prints only its first 28 characters.
        if (desc.length() > LIMIT_BETWEEN_TWO_WORDS){
          desc = desc.substring(0, LIMIT_BETWEEN_TWO_WORDS);
        }
        sb.append(desc);
        sb.append("\n");

        // The special text line is omitted when empty and cut to 28 characters like the
        // description.
        String specialChar = data.getSpecialChar();
        if (!specialChar.equals("")){
          if (specialChar.length() > LIMIT_BETWEEN_TWO_WORDS){
            specialChar = specialChar.substring(0, LIMIT_BETWEEN_TWO_WORDS);
          }
          sb.append(specialChar);
          sb.append("\n");
        }

        sb.append(data.getBarcode());
        sb.append("\n");

        float normalPrice = 0;
        // A positive changed price overrides the original unit price; zero or negative falls back
        // to the original price.
        if (data.getPriceChange() > 0){
          normalPrice = data.getPriceChange();
        } else {
          normalPrice = data.getOriginalPricePerUnit();
        }

        // Non-weight items: the promotion is taken off the unit price shown in the price line,
        // while the discount is listed on a separate line.
        if (!Constant_Sales.isWeightProduct(data)) {
          // Per-unit promotion amount, computed from the currency and percent promotion fields.
          float getPricePromMinDisct = UtilsWholeCart.getPricePromo_and_Dis(normalPrice, data.getAmountCurrencyPromotion(), data.getAmountPercentPromotion());
          String singlePrice = Utils.setDecimal2Points(normalPrice - getPricePromMinDisct);
          // The quantity is rounded to a whole number for display only; the total below uses the
          // unrounded quantity.
          String multiplyPrice = singlePrice + "*" + Math.round(data.getQuantity());
          // Example: unit price 10.00, quantity 3 and a per-unit promotion of 1.00 print "9.00*3"
          // on the left and 3*10 - 3*1 = 27.00 on the right.
          String totalPriceString = Utils.setDecimal2Points((data.getQuantity() * normalPrice) - (data.getQuantity() * getPricePromMinDisct));
          sb.append(multiplyPrice);
          // tambah space
          for (int x = 0; x < UtilsPrint.countSpaceInBetween(multiplyPrice, totalPriceString, TOTAL_CHAR_IN_RECEIPT);x++){
            sb.append(" ");
          }
          sb.append(totalPriceString);
          sb.append("\n");

          // The discount that follows is computed on the promotion-reduced price, so promotion and
          // discount stack rather than both applying to the full price.
          normalPrice = normalPrice - getPricePromMinDisct;

          // Per-unit discount amount; the printed discount is this value times quantity, and no
          // line is printed when it is zero.
          float getPricePercentOfferedDiscount = UtilsWholeCart.getPricePromo_and_Dis(normalPrice, data.getAmountCurrencyDiscount(), data.getAmountPercentDiscount());

          if (getPricePercentOfferedDiscount > 0){
            String strDiscountOffered = "Discount amount";
            String strTotalDiscount = "-"+Utils.setDecimal2Points((data.getQuantity() * getPricePercentOfferedDiscount));
            sb.append(strDiscountOffered);
            // tambah space
            for (int x = 0; x < UtilsPrint.countSpaceInBetween(strDiscountOffered, strTotalDiscount, TOTAL_CHAR_IN_RECEIPT);x++){
              sb.append(" ");
            }
            sb.append(strTotalDiscount);
            sb.append("\n");
          }
        } else {
          // Weight products: no promotion is applied, and the price line shows unit price times a
          // quantity text.
          String qty = "";
          if (Constant_Sales.isWeight(data)){
            qty = Utils.setDecimal2Points(data.getQuantity());
          } else {
            qty = String.valueOf(Math.round(data.getQuantity()));
          }

          float unitPrice = normalPrice;

          // Items sold by weight show the weight plus its weight type; other weight products show
          // "1" in the text, while the total still multiplies by getQuantity.
          if (Constant_Sales.isWeightProduct(data)){
            if (Constant_Sales.isWeight(data)){
              qty = Utils.setDecimal2Points(data.getQuantity());
              // Example: a weight of 2 formatted as "2.00" prints as "2" plus the weight type; 1.5
              // formatted as "1.50" keeps its decimals and prints "1.50" plus the type.
              if (qty.contains(".")){
                String str_0 = qty.substring(qty.indexOf(".")+1);
                if (str_0.equals("00")){ // mean if 2.00, juz print 2
                  String str_1 = qty.substring(0, qty.indexOf("."));
                  qty = str_1 + data.getWeightType(); // KG or not (lpx data weight yg beli by gram)
                } else {
                  qty = qty + data.getWeightType(); // KG or not (lpx data weight yg beli by gram)
                }
              } else {
                qty = qty + data.getWeightType(); // KG or not (lpx data weight yg beli by gram)
              }
            } else {
              qty = "1";
            }
          }

          // Example: unit price 12.00 and 1.5 of weight type "KG" print "12.00*1.50KG" with a
          // total of 1.5 * 12.00 = 18.00.
          String multiplyPrice = Utils.setDecimal2Points(unitPrice) + "*"+ qty;
          String strTotalPrice = Utils.setDecimal2Points(data.getQuantity() * unitPrice);

          sb.append(multiplyPrice);
          // tambah space
          for (int x = 0; x < UtilsPrint.countSpaceInBetween(multiplyPrice, strTotalPrice, TOTAL_CHAR_IN_RECEIPT);x++){
            sb.append(" ");
          }
          sb.append(strTotalPrice);

          // The price line above ends without a newline; both branches below end it, whether or
          // not a discount line follows.
          boolean hasDiscWeight = false;

          // A discount line is added when either the currency or the percent discount is positive.
          if(data.getAmountCurrencyDiscount() > 0){
            hasDiscWeight = true;
          } else if(data.getAmountPercentDiscount() > 0){
            hasDiscWeight = true;
          }

          if(hasDiscWeight){
            sb.append("\n");
            String strDiscountOffered = "Discount amount";

            float getPricePercentOfferedDiscount = UtilsWholeCart.getPricePromo_and_Dis(normalPrice, data.getAmountCurrencyDiscount(), data.getAmountPercentDiscount());

            // Here the discount amount is printed as computed, without multiplying by quantity as
            // the non-weight path does.
            String strTotalDiscount = "-"+Utils.setDecimal2Points(getPricePercentOfferedDiscount);
            sb.append(strDiscountOffered);
            // tambah space
            for (int x = 0; x < UtilsPrint.countSpaceInBetween(strDiscountOffered, strTotalDiscount, TOTAL_CHAR_IN_RECEIPT);x++){
              sb.append(" ");
            }
            sb.append(strTotalDiscount);
            sb.append("\n");
          } else {
            sb.append("\n");
          }
        }

        // Add-on lines appear only when the add-on name is non-empty; each name is indented three
        // spaces and its price is multiplied by the item quantity.
        if (data.getAddOnName().length() > 0){
          float addOnPrice = data.getAddOnPrice() * data.getQuantity();
          String strModifier = data.getAddOnName();
          if (strModifier.contains(",")){
            // Names and prices are two comma-separated lists paired by position, so the price list
            // must have at least as many entries as the name list.
            String[] listModifierName = strModifier.split(",");
            String[] listModifierPrice = data.getAddOnNamePrice().split(",");

            for (int s = 0;s<listModifierName.length;s++){
              String modifierName = "   " + listModifierName[s];
              // Example: an add-on price of "1.50" with quantity 2 prints 3.00.
              String modifierPrice = Utils.setDecimal2Points(Float.parseFloat(listModifierPrice[s]) * data.getQuantity());

              sb.append(Utils.createdSpaceWithWord(modifierName,modifierPrice,TOTAL_CHAR_IN_RECEIPT));
              sb.append("\n");
            }
          } else {
            // A single add-on uses the whole price string as one number.
            String modifierName = "   " + strModifier;
            String modifierPrice = Utils.setDecimal2Points(Float.parseFloat(data.getAddOnNamePrice()) * data.getQuantity());

            sb.append(Utils.createdSpaceWithWord(modifierName,modifierPrice,TOTAL_CHAR_IN_RECEIPT));
            sb.append("\n");
          }


        }
        // A blank line separates product blocks but is not added after the last one, so the
        // closing separator follows directly.
        if (i + 1 != listProduct.size()){
          sb.append("\n");
        }
      }

      return sb.toString();
    }
  }
}

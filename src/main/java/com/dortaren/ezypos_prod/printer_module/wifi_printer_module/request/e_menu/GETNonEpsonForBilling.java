/*
 * Prints a table's bill on a network receipt printer by opening a raw TCP socket to the printer's
 * IP on port 9100 and streaming text and control bytes. requestComplete starts a background task,
 * and doInBackground writes the receipt in a fixed order: formatting, outlet header, order and
 * table lines, item lines, totals, then the paper cut. A private isPrintable flag carries the
 * outcome from the background thread to onPostExecute, which shows a toast on the UI thread if
 * printing failed. Layout assumes a 40-character line, and long item names are hard-wrapped by
 * getTextDesc.
 */
package com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.e_menu;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dortaren.ezypos_prod.helper.Constant_Sales;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.UtilsPrint;
import com.dortaren.ezypos_prod.helper.UtilsWholeCart;
import com.dortaren.ezypos_prod.helper.model.MdlSaleRough;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuProductCart;
import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuTableCart;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class GETNonEpsonForBilling  {
    private static final String TAG = "GETNonEpsonForBilling";
    public interface INonEpsonForBilling {
        void onDoneNonEpsonForBilling();
    }

    /**
     * Runs the job asynchronously with printerIpAddress as the single task argument, which
     * doInBackground reads as strings[0]; the callback is only stored on the task here.
     */
    public void requestComplete(Context context, INonEpsonForBilling callback, MdlCashierInfo cashierInfo, MdlEmenuTableCart tableCart, String printerIpAddress){
        new GETRequest(context, callback, cashierInfo, tableCart).execute(printerIpAddress);
    }

    /**
     * One-shot AsyncTask holding the cart and cashier data for a single print; its result value is
     * always null, so success is reported through the isPrintable field instead.
     */
    class GETRequest extends AsyncTask<String, Integer, MdlResponseRequest<Boolean>>{
        private Context context;
        private INonEpsonForBilling callback;
        private MdlCashierInfo cashierInfo;
        private MdlEmenuTableCart tableCart;
        private boolean isPrintable = false;

        /**
         * Receipt width in characters; every padding and separator line below is sized to it.
         */
        private int TOTAL_CHAR_IN_RECEIPT = 40;
        /**
         * Wrap width for item names, 40 - 13 = 27 characters, which leaves room on the line for
         * other text.
         */
        private int TOTAL_LIMIT_CHAR_FOR_LONG_TEXT = TOTAL_CHAR_IN_RECEIPT-13;
        final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};
        final byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};
        final byte[] ALIGN_RIGHT = {0x1B, 0x61, 0x02};
        final byte[] TEXT_SIZE_NORMAL = {0x1B, 0x21, 0x00};
        final byte[] TEXT_SIZE_LARGE = {0x1B, 0x21, 0x30};
        final byte[] INVERTED_COLOR_ON = {0x1D, 0x42, 0x01};
        final byte[] BEEPER = {0x1b,'B',0x05,0x05};
        final byte[] INIT = {0x1B, '@'};

        public GETRequest(Context context, INonEpsonForBilling callback, MdlCashierInfo cashierInfo, MdlEmenuTableCart tableCart){
            this.context = context;
            this.callback = callback;
            this.cashierInfo = cashierInfo;
            this.tableCart = tableCart;
        }


        // printing methods
        String createdSpaceWithWord(String val1, String val2){
            StringBuilder sb = new StringBuilder();
            sb.append(val1);

            int countSpace = TOTAL_CHAR_IN_RECEIPT - (val1.length() + val2.length());
            for(int i=0; i<countSpace; i++){
                sb.append(" ");
            }

            sb.append(val2);

            return sb.toString();
        }


        @Override
        protected MdlResponseRequest<Boolean> doInBackground(String... strings) {
            Socket socket = null;
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                // The printer IP is the first argument passed to execute in requestComplete.
                String printerIp = strings[0];
                socket = new Socket();
                int PRINTER_PORT = 9100;
                // The 5000 ms limit applies only to establishing the connection; no read timeout
                // is set on the socket.
                socket.connect(new InetSocketAddress(printerIp, PRINTER_PORT), 5000); // 5-second timeout

                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();

                // align left
                outputStream.write(ALIGN_LEFT);
                outputStream.flush();

                // set text size
                outputStream.write(TEXT_SIZE_NORMAL);
                outputStream.flush();

                // receipt header
                StringBuilder sbHeader = new StringBuilder();
                sbHeader.append(cashierInfo.getMerchantName());
                sbHeader.append("\n");
                sbHeader.append(cashierInfo.getOutletName());
                sbHeader.append("\n");

                sbHeader.append(cashierInfo.getHeaderReceipt1());
                // A newline is added only for non-empty header lines, so blank headers don't leave
                // empty rows; a null header would throw NullPointerException here, which the
                // IOException handler does not catch.
                if(!cashierInfo.getHeaderReceipt1().equals(""))
                    sbHeader.append("\n");
                sbHeader.append(cashierInfo.getHeaderReceipt2());
                if(!cashierInfo.getHeaderReceipt2().equals(""))
                    sbHeader.append("\n");
                sbHeader.append(cashierInfo.getHeaderReceipt3());
                if(!cashierInfo.getHeaderReceipt3().equals(""))
                    sbHeader.append("\n");
                sbHeader.append(cashierInfo.getHeaderReceipt4());
                if(!cashierInfo.getHeaderReceipt4().equals(""))
                    sbHeader.append("\n");
                sbHeader.append(cashierInfo.getHeaderReceipt5());
                if(!cashierInfo.getHeaderReceipt5().equals(""))
                    sbHeader.append("\n");

                sbHeader.append("TEL:").append(cashierInfo.getOutletTel());
                sbHeader.append("\n");
                sbHeader.append("FAX:").append(cashierInfo.getOutletFax());
                sbHeader.append("\n");
                outputStream.write(UtilsPrint.convertToByteArray(sbHeader.toString()));
                outputStream.flush();

                String orderNo = "Order: "+tableCart.getOrderNo();
                String countGuest = "Guest "+tableCart.getCountGuest();
                // printing data
                outputStream.write(UtilsPrint.convertToByteArray(createdSpaceWithWord(orderNo, countGuest)));
                outputStream.flush();
                outputStream.write(UtilsPrint.convertToByteArray("\n"));
                outputStream.flush();

                String tableNo = tableCart.getTableDesc();
                // Any case of "takeaway" prints as "TAKEAWAY"; every other description gets the
                // "Table No: " prefix before being centred across 40 columns.
                if(tableNo.equalsIgnoreCase("takeaway")){
                    tableNo = "TAKEAWAY";
                }else{
                    tableNo = "Table No: "+tableCart.getTableDesc();
                }
                outputStream.write(UtilsPrint.convertToByteArray(UtilsPrint.createCenterText(tableNo, TOTAL_CHAR_IN_RECEIPT," ")));
                outputStream.flush();
                outputStream.write(UtilsPrint.convertToByteArray("\n"));
                outputStream.flush();

                StringBuilder sbPrint = new StringBuilder();
                for(int i=0; i<TOTAL_CHAR_IN_RECEIPT; i++ ){
                    sbPrint.append("=");
                }
                sbPrint.append("\n");
                outputStream.write(UtilsPrint.convertToByteArray(sbPrint.toString()));
                outputStream.flush();


                sbPrint = new StringBuilder();

                // build the product list, printed as a whole after the loop
                List<MdlEmenuProductCart> listProduct = tableCart.getProductCart();
                // Item lines are collected into one buffer and written in a single call after the
                // loop.
                for(int i=0; i<listProduct.size(); i++){
                    MdlEmenuProductCart productCart = listProduct.get(i);

                    Log.d(TAG, "doInBackground: "+productCart);

                    // product desc
                    sbPrint.append(getTextDesc(productCart.getProductName()));
                    // product special / printer desc
                    if(!productCart.getProductNameSpecialChar().equals(""))
                        sbPrint.append(getTextDesc(productCart.getProductNameSpecialChar()));

                    // Left side shows quantity and unit price, and the right side the line amount
                    // before discount, e.g. qty 2 at 3.5 gives 7.0 before formatting.
                    String sumValueQty = productCart.getQty()+"*"+ Utils.setDecimal2Points(productCart.getProductPrice());
                    // product quantity and total payable value
                    sbPrint.append(createdSpaceWithWord(sumValueQty,
                            Utils.setDecimal2Points(productCart.getProductPrice() * productCart.getQty())));
                    sbPrint.append("\n");

                    // promo and discount
                    if(productCart.getProductCurrencyDiscount() > 0 || productCart.getProductPercentDiscount() > 0){
                        String title = "Discount Amount";
                        float discountPrice = UtilsWholeCart.getPricePromo_and_Dis(productCart.getProductPrice(), productCart.getProductCurrencyDiscount(), productCart.getProductPercentDiscount());
                        // The value from getPricePromo_and_Dis is scaled by quantity, e.g. 1.5
                        // with qty 3 prints as a deduction of 4.5.
                        discountPrice *= productCart.getQty();
                        sbPrint.append(createdSpaceWithWord(title, "-"+Utils.setDecimal2Points(discountPrice)));
                        sbPrint.append("\n");
                    }

                    // modifiers
                    // string modifier name - modifierType - must be add comma like: ORANGE JUICE - LARGE, LESS SUGAR,
                    // string modifier price (add each of modifier which has money value like: 5.90,2.80
                    String modifier = productCart.getOptionName();
                    if(modifier.length()>0){
                        if(modifier.contains(",")){
                            // Names and prices are matched by index, so the price list needs at
                            // least as many entries as the name list or indexing throws;
                            // String.split drops trailing empty strings, so a trailing comma such
                            // as "LARGE, LESS SUGAR," yields two names, and the leading space of "
                            // LESS SUGAR" is kept.
                            String[] listModifier = modifier.split(",");
                            String[] listModifierPrice = productCart.getOptionNamePrice().split(",");
                            // if modifier is more than one
                            for(int j=0; j<listModifier.length; j++){
                                String mr = "   "+listModifier[j];
                                // Each modifier price is multiplied by the item quantity, e.g.
                                // "2.00,0.50" with qty 2 prints 4.0 and 1.0 before formatting; an
                                // empty or non-numeric entry throws NumberFormatException, which
                                // is not caught here.
                                String pr = Utils.setDecimal2Points(Float.parseFloat(listModifierPrice[j]) * productCart.getQty());

                                sbPrint.append(Utils.createdSpaceWithWord(mr, pr, TOTAL_CHAR_IN_RECEIPT));
                                sbPrint.append("\n");
                            }
                        }else{
                            // single modifier
                            String mr = "   "+modifier;
                            // Without a comma the whole price string is parsed as one number for
                            // the single modifier.
                            String pr = Utils.setDecimal2Points(Float.parseFloat(productCart.getOptionNamePrice()) * productCart.getQty());

                            sbPrint.append(Utils.createdSpaceWithWord(mr, pr, TOTAL_CHAR_IN_RECEIPT));
                            sbPrint.append("\n");
                        }
                    }
                }
                // end of loop
                // print all of product/item details
                outputStream.write(UtilsPrint.convertToByteArray(sbPrint.toString()));
                outputStream.flush();

                sbPrint = new StringBuilder();
                for(int i=0; i<TOTAL_CHAR_IN_RECEIPT; i++ ){
                    sbPrint.append("=");
                }
                sbPrint.append("\n");
                outputStream.write(UtilsPrint.convertToByteArray(sbPrint.toString()));
                outputStream.flush();

                // get total amount
                MdlSaleRough saleRough = Constant_Sales.getRoughCount(tableCart.getTotalAmount(), tableCart.getServiceChargesPercent(),
                        cashierInfo.getSst_instance());

                // print data
                sbPrint = new StringBuilder();
                sbPrint.append("Total Sales");
                // Each totals line is the label, then the text UtilsPrint.createdSpaceWithTtlChar
                // returns for that label, value and 40-column width, then the value itself; the
                // label and value passed to it must match what is appended around it.
                sbPrint.append(UtilsPrint.createdSpaceWithTtlChar("Total Sales", Utils.setDecimal2Points(tableCart.getTotalAmount()),
                        TOTAL_CHAR_IN_RECEIPT));
                sbPrint.append(Utils.setDecimal2Points(tableCart.getTotalAmount()));
                sbPrint.append("\n");

                String titleServiceCharges = "Service Charges("+Utils.setDecimalShow(tableCart.getServiceChargesPercent())+"%)";
                sbPrint.append(titleServiceCharges);
                sbPrint.append(UtilsPrint.createdSpaceWithTtlChar(titleServiceCharges, Utils.setDecimal2Points((float) saleRough.getServiceChangeAmt()),
                        TOTAL_CHAR_IN_RECEIPT));
                sbPrint.append(Utils.setDecimal2Points((float) saleRough.getServiceChangeAmt()));
                sbPrint.append("\n");

                String titleSst = "SST("+Utils.setDecimalShow(cashierInfo.getSst_instance())+"%)";
                sbPrint.append(titleSst);
                sbPrint.append(UtilsPrint.createdSpaceWithTtlChar(titleSst, Utils.setDecimal2Points((float) saleRough.getSstAmt()),
                        TOTAL_CHAR_IN_RECEIPT));
                sbPrint.append(Utils.setDecimal2Points((float) saleRough.getSstAmt()));
                sbPrint.append("\n");

                sbPrint.append("Rounding Adjustment");
                sbPrint.append(UtilsPrint.createdSpaceWithTtlChar("Rounding Adjustment", Utils.setDecimal2Points((float) saleRough.getRoundingAdjAmt()),
                        TOTAL_CHAR_IN_RECEIPT));
                sbPrint.append(Utils.setDecimal2Points((float) saleRough.getRoundingAdjAmt()));
                sbPrint.append("\n");

                sbPrint.append("Net Total");
                sbPrint.append(UtilsPrint.createdSpaceWithTtlChar("Net Total", Utils.setDecimal2Points((float) saleRough.getNetTtl()),
                        TOTAL_CHAR_IN_RECEIPT));
                sbPrint.append(Utils.setDecimal2Points((float) saleRough.getNetTtl()));
                sbPrint.append("\n");
                // print all calculations
                outputStream.write(UtilsPrint.convertToByteArray(sbPrint.toString()));
                outputStream.flush();

                sbPrint = new StringBuilder();
                for(int i=0; i<TOTAL_CHAR_IN_RECEIPT; i++ ){
                    sbPrint.append("=");
                }
                sbPrint.append("\n");
                outputStream.write(UtilsPrint.convertToByteArray(sbPrint.toString()));
                outputStream.flush();

                // Blank lines feed the printed text past the cutter before the cut command is
                // sent.
                String endCommand = "\n\n\n";
                outputStream.write(UtilsPrint.convertToByteArray(endCommand));
                outputStream.flush();

                // cut receipt
                outputStream.write(new byte[]{0x1D, 0x56, 65, 16});
                outputStream.flush();

                inputStream.close();
                outputStream.close();
                socket.close();

                // Set only after every write succeeded, so any IOException part-way through leaves
                // the flag false.
                isPrintable = true;

            } catch (IOException e) {
                isPrintable = false;
            } finally {
                // Closes resources on the failure path as well; on success they were already
                // closed in the try block, and closing them again has no effect.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException ex) {
                    Log.e("BranchManagerService", "Error closing resources: " + ex.getMessage());
                }
            }
            // The result is always null; onPostExecute relies on isPrintable rather than this
            // value.
            return null;
        }

        @Override
        protected void onPostExecute(MdlResponseRequest<Boolean> booleanMdlResponseRequest) {
            super.onPostExecute(booleanMdlResponseRequest);
            if(!isPrintable)
                Toast.makeText(context, "Printer not found", Toast.LENGTH_SHORT).show();
        }

        /**
         * Splits val into fixed 27-character chunks without regard to word boundaries and puts
         * each chunk on its own line, e.g. a 60-character name becomes lines of 27, 27 and 6; a
         * name of exactly 27 characters stays on one line.
         */
        String getTextDesc(String val){
            StringBuilder sbPrint = new StringBuilder();

            List<String> ppName = new ArrayList<>();
            if(val.length() > TOTAL_LIMIT_CHAR_FOR_LONG_TEXT){
                int countCharText = 0;
                StringBuilder currPName = new StringBuilder();
                for(int j=0; j<val.length(); j++){
                    currPName.append(val.charAt(j));
                    countCharText++;
                    if(countCharText == TOTAL_LIMIT_CHAR_FOR_LONG_TEXT){
                        ppName.add(currPName.toString());
                        currPName = new StringBuilder();
                        countCharText = 0;
                    }
                }
                // keep the remaining characters of the last line
                if(currPName.length() > 0)
                    ppName.add(currPName.toString());
            }else
                ppName.add(val);

            // Every chunk, including the first, ends in one newline, and an empty name gives just
            // "\n".
            sbPrint.append(ppName.get(0));
            if(ppName.size() > 1){
                sbPrint.append("\n");
                for(int j=1; j<ppName.size(); j++){
                    String name = ppName.get(j);
                    sbPrint.append(name);
                    sbPrint.append("\n");
                }
            }else
                sbPrint.append("\n");

            return sbPrint.toString();
        }
    }
}

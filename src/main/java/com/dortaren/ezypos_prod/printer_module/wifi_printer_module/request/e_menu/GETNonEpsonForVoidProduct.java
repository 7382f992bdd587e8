/*
 * Prints a void slip for each product of an e-menu table cart on network receipt printers by
 * writing raw command bytes and text over a socket. requestComplete starts a GETRequest task. Its
 * background step walks the cart's products, and for each product that has printer addresses it
 * connects to each listed address in turn. Each slip carries the order and table header, a VOID
 * banner, the wrapped product name with its quantity, modifiers and remark drawn as bitmaps, and a
 * closing separator. A failure on one printer is recorded in the result and the next address is
 * still tried, and when the task ends the optional callback is told, without the result.
 */
package com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.e_menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;

import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.UtilsPrint;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuProductCart;
import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuTableCart;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.printer_module.ConstantPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds no state of its own; it only launches GETRequest and defines the callback interface that
 * GETRequest reports to.
 */
public class GETNonEpsonForVoidProduct {
    private static final String TAG = "GETNonEpsonForVoidProdu";

    public GETNonEpsonForVoidProduct() {
    }

    /**
     * Runs the task asynchronously with no parameters, so the slip is built entirely from cashInfo
     * and tableOrder; listener is notified from onPostExecute, on the UI thread, once every
     * address has been tried.
     */
    public void requestComplete(Context mContext, IVoidProductCallback listener, MdlCashierInfo cashInfo, MdlEmenuTableCart tableOrder) {
         new GETRequest(mContext, listener, cashInfo, tableOrder).execute();
    }

    /**
     * doInBackground returns a result whose object is false, with the last failure as its
     * exception, when a void slip could not be sent.
     */
    public static class GETRequest extends AsyncTask<String, Integer, MdlResponseRequest<Boolean>> {

        private Context context;
        private IVoidProductCallback callback;
         /**
          * Line width in characters. It is used to center the table and VOID lines, to pad the
          * product line, to size the modifier bitmaps and to set the separator length, so each
          * separator is 24 equals signs.
          */
         private int TOTAL_CHAR_IN_RECEIPT = 24;
        final byte[] ALIGN_CENTER = new byte[]{0x1b, 0x61, 0x01};
        final byte[] ALIGN_LEFT = new byte[]{0x1b, 0x61, 0x00};
        final byte[] ALIGN_RIGHT = new byte[]{0x1b, 0x61, 0x02};
        final byte[] TEXT_SIZE_NORMAL = new byte[]{27, 33, 0x00};
        final byte[] TEXT_SIZE_LARGE = new byte[]{27, 33, 0x30};
        final byte[] INVERTED_COLOR_ON = new byte[]{0x1D, 0x42, 0x01};  // [ 29,66,1]
        final byte[] BEEPER = new byte[]{27, 66, 0x05, 0x05};

        private MdlCashierInfo cashierInfo;
        private MdlEmenuTableCart tableCart;
        final byte[] INIT = new byte[]{0x1b, 0x40};

        public GETRequest(Context mContext, IVoidProductCallback listener, MdlCashierInfo cashInfo, MdlEmenuTableCart tableOrder) {
            this.context = mContext;
            this.callback = listener;
            this.cashierInfo = cashInfo;
            this.tableCart = tableOrder;
        }

        /**
         * Leaves context unset and callback null, so onPostExecute notifies nobody when the task
         * is built this way.
         */
        public GETRequest(MdlCashierInfo cashInfo, MdlEmenuTableCart tableOrder) {
            this.callback = null;
            this.cashierInfo = cashInfo;
            this.tableCart = tableOrder;
        }


        /**
         * Starts from a true result and only ever lowers it. A failure on any printer sets it to
         * false and stores that exception, and a later success does not restore true, so the
         * stored exception is the last one seen. The param varargs are ignored.
         */
        protected MdlResponseRequest<Boolean> doInBackground(String... param) {
            MdlResponseRequest<Boolean> result = new MdlResponseRequest<>();
            result.setObj(true);
            try {
                // Declared outside the loops so the finally block can close whatever the current
                // attempt opened; all three are reset to null after each address.
                Socket socket = null;
                InputStream isRead = null;
                OutputStream outputStream = null;
                Log.d("BranchManagerService", "doInBackground: GETNonEpsonForVoidProdu");
                MdlEmenuProductCart orderProduct = null;
                for (int i = 0; i < tableCart.getProductCart().size(); i++) {
                    orderProduct = tableCart.getProductCart().get(i);
                    // Products with an empty printer string are skipped. A null string would throw
                    // here, and the outer catch would then end processing for all remaining
                    // products.
                    if (!orderProduct.getIpWifiPrinter().equals("")) {
                        List<String> listIPPrinter = new ArrayList<>();
                        // Comma-separated addresses give one slip per printer, so two addresses
                        // separated by a comma mean two connections and two identical slips; the
                        // split pieces are used as written, without trimming.
                        if (orderProduct.getIpWifiPrinter().contains(",")) {
                            String[] listPrinter = orderProduct.getIpWifiPrinter().split(",");
                            listIPPrinter = Arrays.asList(listPrinter);
                        } else listIPPrinter.add(orderProduct.getIpWifiPrinter());

                        for (String paramIP : listIPPrinter) {
                            // Each address has its own try, so a refused or timed-out connection
                            // is logged and recorded while the following addresses are still
                            // tried.
                            try {
                                socket = new Socket();
                                Log.d("BranchManagerService", "GETNonEpsonForVoidProdu doInBackground: " + orderProduct.getIpWifiPrinter());
                                SocketAddress socketAddress = new InetSocketAddress(paramIP, 9100);
                                // Socket.connect treats Constants.TIMEOUT_WIFI_PRINTER as a
                                // timeout in milliseconds; if it elapses, the exception is caught
                                // below.
                                socket.connect(socketAddress, Constants.TIMEOUT_WIFI_PRINTER);
                                // The input stream is never read; it is kept only so it can be
                                // closed with the other resources.
                                isRead = socket.getInputStream();
                                outputStream = socket.getOutputStream();
                                outputStream.write(ALIGN_LEFT);
                                outputStream.flush();
                                outputStream.write(TEXT_SIZE_LARGE);
                                outputStream.flush();
                                // The order number and terminal are sent in large text and the
                                // date in normal text, then large text is switched back on for the
                                // table line and the rest of the slip.
                                String orderNo = "Order No   : " + tableCart.getOrderNo() + "\n";

                                outputStream.write(UtilsPrint.convertToByteArray(orderNo));
                                String terminal = "Terminal   : " + cashierInfo.getTerminal() + "\n";
                                outputStream.write(UtilsPrint.convertToByteArray(terminal));
                                outputStream.flush();
                                outputStream.write(TEXT_SIZE_NORMAL);
                                outputStream.flush();
                                String date = "Date       : " + tableCart.getCreatedDT() + "\n";
                                outputStream.write(UtilsPrint.convertToByteArray(date));
                                outputStream.flush();
                                outputStream.write(TEXT_SIZE_LARGE);
                                outputStream.flush();
                                String textTable = "Table No:" + tableCart.getTableDesc();


                                // The table label is centered across TOTAL_CHAR_IN_RECEIPT
                                // characters using space padding, and it is followed by a separate
                                // newline and a separator line.
                                String tableLine = UtilsPrint.createCenterText(textTable, TOTAL_CHAR_IN_RECEIPT, " ");
                                outputStream.write(UtilsPrint.convertToByteArray(tableLine));
                                outputStream.flush();
                                outputStream.write(UtilsPrint.convertToByteArray("\n"));
                                outputStream.flush();
                                StringBuilder equal = new StringBuilder();
                                for (int x = 0; x < TOTAL_CHAR_IN_RECEIPT; x++) {
                                    equal.append("=");
                                }
                                outputStream.write(UtilsPrint.convertToByteArray(equal.toString()));
                                outputStream.flush();
                                outputStream.write(UtilsPrint.convertToByteArray("\n"));
                                outputStream.flush();
                                String voidWord = "** VOID **";
                                voidWord = UtilsPrint.createCenterText(voidWord, TOTAL_CHAR_IN_RECEIPT, " ");
                                outputStream.write(UtilsPrint.convertToByteArray(voidWord));
                                outputStream.flush();
                                outputStream.write(UtilsPrint.convertToByteArray("\n"));
                                outputStream.flush();
                                StringBuilder orderLine = new StringBuilder();
                                String prodName = orderProduct.getProductName();
                                List<String> listName = new ArrayList();
                                // Wrap long product names into lines of 13 characters
                                if (prodName.length() > 13) {
                                    StringBuilder tempText = new StringBuilder();
                                    int countCharText = 0;
                                    // For a 30-character name the loop yields chunks of 13, 13 and
                                    // 4 characters: a full chunk is added when the counter reaches
                                    // 13, and the leftover chunk is added when x reaches the last
                                    // index.
                                    for (int x = 0; x < prodName.length(); x++) {
                                        tempText.append(prodName.charAt(x));
                                        countCharText++;
                                        if (countCharText == 13) {
                                            listName.add(tempText.toString());
                                            tempText = new StringBuilder();
                                            countCharText = 0;
                                        }
                                        if (x + 1 == prodName.length()) {
                                            listName.add(tempText.toString());
                                            tempText = new StringBuilder();
                                            countCharText = 0;
                                        }
                                    }
                                } else {
                                    listName.add(prodName);
                                }
                                // When Utils.hasZeroDecimals reports true, the quantity is cast to
                                // int, so a quantity of 2.0 prints as 2 rather than in two-decimal
                                // form.
                                String qty = Utils.setDecimal2Points(orderProduct.getQty());
                                if (Utils.hasZeroDecimals(orderProduct.getQty())) {
                                    qty = String.valueOf((int) orderProduct.getQty());
                                }
                                // The first name chunk shares its line with the quantity marker,
                                // spread to the receipt width by Utils.createdSpaceWithWord; any
                                // further chunks follow on lines of their own.
                                String prodNameQtyFirstLine = listName.get(0);
                                prodNameQtyFirstLine = Utils.createdSpaceWithWord(prodNameQtyFirstLine, "(X" + qty + ")", TOTAL_CHAR_IN_RECEIPT);
                                // For this one outlet id the quantity is printed as X followed by
                                // the number, without the parentheses used for every other outlet.
                                if (cashierInfo.getOutletId().equalsIgnoreCase("S-0624-001")) {
                                    prodNameQtyFirstLine = Utils.createdSpaceWithWord(listName.get(0), "X" + qty, TOTAL_CHAR_IN_RECEIPT);
                                }
                                orderLine.append(prodNameQtyFirstLine);
                                // Both branches leave a trailing newline, which
                                // removeTrailingNewLine strips before sending, so the name block
                                // does not end with an extra blank line.
                                if (listName.size() > 1) {
                                    orderLine.append("\n");
                                    for (int c = 1; c < listName.size(); c++) {
                                        String str = listName.get(c);
                                        orderLine.append(str);
                                        orderLine.append("\n");
                                    }
                                } else orderLine.append("\n");
                                outputStream.write(UtilsPrint.convertToByteArray(Utils.removeTrailingNewLine(orderLine.toString())));
                                outputStream.flush();
                                // SET_DEFAULT_ENCODING is written after the name text and before
                                // the bitmap sections that follow.
                                outputStream.write(ConstantPrinter.SET_DEFAULT_ENCODING);
                                StringBuilder modifiers = new StringBuilder();
                                // The special-character name is wrapped into 13-character chunks
                                // like the plain name, but here the leftover chunk is added after
                                // the loop only when it is non-empty, so a 26-character name gives
                                // exactly two chunks.
                                if (!orderProduct.getProductNameSpecialChar().equals("")) {
                                    String productNameSpecialChar = orderProduct.getProductNameSpecialChar();
                                    List<String> listProdSpecialName = new ArrayList();
                                    if (productNameSpecialChar.length() > 13) {
                                        StringBuilder tempText = new StringBuilder();
                                        int countCharText = 0;
                                        for (int z = 0; z < productNameSpecialChar.length(); z++) {
                                            tempText.append(productNameSpecialChar.charAt(z));
                                            countCharText++;
                                            if (countCharText == 13) {
                                                listProdSpecialName.add(tempText.toString());
                                                tempText = new StringBuilder();
                                                countCharText = 0;
                                            }
                                        }
                                        if (tempText.length() > 0) {
                                            listProdSpecialName.add(tempText.toString());
                                        }
                                    } else {
                                        listProdSpecialName.add(productNameSpecialChar);
                                    }
                                    modifiers.append(listProdSpecialName.get(0));
                                    if (listProdSpecialName.size() > 1) {
                                        modifiers.append("\n");
                                        for (int s = 1; s < listProdSpecialName.size(); s++) {
                                            String str = listProdSpecialName.get(s);
                                            modifiers.append(str);
                                            modifiers.append("\n");
                                        }
                                    } else modifiers.append("\n");
                                }
                                // Comma-separated options each go on their own line indented by
                                // two spaces, so "Less sugar,No ice" becomes two indented lines; a
                                // single option without a comma is added unindented.
                                String optionName = orderProduct.getOptionName();
                                if (optionName.length() > 0) {
                                    if (optionName.contains(",")) {
                                        String[] listsplits = optionName.split(",");
                                        for (int x = 0; x < listsplits.length; x++) {
                                            optionName = listsplits[x];
                                            optionName = "  " + optionName;
                                            modifiers.append(optionName);
                                            modifiers.append("\n");
                                        }
                                    } else {
                                        modifiers.append(optionName);
                                        modifiers.append("\n");
                                    }

                                }
                                // Modifiers are sent as an image rather than as text. The text is
                                // drawn into a left-aligned bitmap at font size 42 sized from
                                // TOTAL_CHAR_IN_RECEIPT, turned into a pixel grid and written
                                // through ConstantPrinter.printImage.
                                int fontSize = 42;
                                Paint.Align alignPosition = Paint.Align.LEFT;
                                Bitmap bitmap = Utils.createBitmapTextWithDynamicWidth(Utils.removeTrailingNewLine(modifiers.toString()), fontSize, TOTAL_CHAR_IN_RECEIPT, alignPosition);
                                int[][] pixels = ConstantPrinter.getPixels(bitmap);
                                ConstantPrinter.printImage(pixels, outputStream);
                                outputStream.flush();

                                // The builder is reused for the remark, which gets its own bitmap,
                                // prefixed with "Remark: ", only when the remark is non-empty.
                                modifiers = new StringBuilder();
                                if (orderProduct.getRemark().length() > 0) {
                                    String remark = orderProduct.getRemark();
                                    remark = "Remark: " + remark;
                                    modifiers.append(remark);
                                    modifiers.append("\n");
                                }
                                if (modifiers.toString().length() > 0) {
                                     bitmap = Utils.createBitmapTextWithDynamicWidth(Utils.removeTrailingNewLine(modifiers.toString()), fontSize, TOTAL_CHAR_IN_RECEIPT, alignPosition);
                                    pixels = ConstantPrinter.getPixels(bitmap);
                                    ConstantPrinter.printImage(pixels, outputStream);
                                    outputStream.flush();
                                }
                                equal = new StringBuilder();
                                for (int x = 0; x < TOTAL_CHAR_IN_RECEIPT; x++) {
                                    equal.append("=");
                                }
                                // The closing separator is printed in large text, followed by a
                                // line feed and a final command sequence; the flush then pushes it
                                // all out before the connection is closed.
                                outputStream.write(TEXT_SIZE_LARGE);
                                outputStream.write(UtilsPrint.convertToByteArray(equal.toString()));
                                outputStream.write(ConstantPrinter.LINE_FEED);
                                outputStream.write(new byte[]{0X1D, 0X56, 0X41, 0X10});
                                outputStream.flush();
                                // On success these closes run here and again in the finally block;
                                // closing an already closed Socket has no effect.
                                isRead.close();
                                outputStream.close();
                                socket.close();
                            } catch (Exception e) {
                                Log.e("BranchManagerService", "GETNonEpsonForVoidProdu doInBackground: " + e);
                                result.setObj(false);
                                result.setException(e);
                            } finally {
                                // Closing failures are only logged and leave the result unchanged.
                                try {
                                    if (isRead != null) {
                                        isRead.close();
                                    }
                                    if (outputStream != null) {
                                        outputStream.close();
                                    }
                                    if (socket != null) {
                                        socket.close();
                                    }
                                } catch (IOException exx) {
                                    Log.e("GETNonEpsonForVoidProdu", "Error closing resources: " + exx.getMessage());
                                }
                                // Clearing the references means the next address starts fresh, and
                                // a failure there before new objects are assigned finds nothing
                                // left over to close.
                                isRead = null;
                                outputStream = null;
                                socket = null;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Reached only when code outside the per-address try throws, such as reading the
                // cart or a product's fields; this stops processing of all remaining products.
                result.setObj(false);
                result.setException(ex);
            }
            return result;
        }


        /**
         * The response is not passed on, so the callback learns only that the task has finished,
         * not whether any slip printed.
         */
        protected void onPostExecute(MdlResponseRequest<Boolean> response) {
            super.onPostExecute(response);
            if (callback != null) callback.onVoidPrintCallback();
        }

    }

    /**
     * Implemented by callers that want to be told, on the UI thread, that void printing has ended.
     */
    public interface IVoidProductCallback{
        void onVoidPrintCallback();
    }

}

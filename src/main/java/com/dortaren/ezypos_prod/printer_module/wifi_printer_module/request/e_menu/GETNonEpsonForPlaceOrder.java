/*
 * Prints a kitchen ticket for each product in an e-menu table cart on each network printer listed
 * for that product, by writing printer command bytes and text over a plain socket. requestComplete
 * creates a GETRequest and runs it. The task first shows a non-cancelable progress dialog in
 * onPreExecute. In doInBackground it publishes progress once, which starts a thread that animates
 * the bar through the shared status field. It then loops over products and printer addresses.
 * onPostExecute closes the dialog and calls the callback.
 */
package com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.e_menu;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.dortaren.ezypos_prod.R;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GETNonEpsonForPlaceOrder {
    private static final String TAG = "GETNonEpsonForPlaceOrde";

    /**
     * Called once on the main thread after the task ends, whether or not every ticket printed; it
     * receives no result.
     */
    public interface INonEpsonForPlaceOrder {
        public void onDoneNonEpsonForPlaceOrder();
    }
    /**
     * A new task is built on each call, since an AsyncTask instance can be executed only once;
     * address becomes the argument array of doInBackground.
     */
    public void requestComplete(Context context, INonEpsonForPlaceOrder callback, MdlCashierInfo mdlCashierInfo, MdlEmenuTableCart tableCart, String address) {
        GETRequest runner = new GETRequest(context, callback, mdlCashierInfo, tableCart);
        runner.execute(address);
    }

    /**
     * Builds and sends the tickets in the background. The result's object is false, with the last
     * failure as its exception, when a ticket could not be sent; the callback still fires when the
     * work ends.
     */
    public static class GETRequest extends AsyncTask<String, Integer, MdlResponseRequest<Boolean>> {

        private Context context;
        private INonEpsonForPlaceOrder callback;

        private MdlCashierInfo cashierInfo;
        private MdlEmenuTableCart tableCart;

        /**
         * Comes from the inflated dialog layout; stays null when the two-argument constructor is
         * used.
         */
        ProgressBar progressBar;

        private boolean isPrintable = false;

        /**
         * Receipt width in characters, used for padding, centering and the rules; a rule is 24 "="
         * characters.
         */
        private int TOTAL_CHAR_IN_RECEIPT = 24;
        /**
         * Written raw to the printer stream to switch alignment, size or code page for the text
         * that follows.
         */
        final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};
        final byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};
        final byte[] ALIGN_RIGHT = {0x1B, 0x61, 0x02};
        final byte[] TEXT_SIZE_NORMAL = {0x1B, 0x21, 0x00};
        final byte[] TEXT_SIZE_LARGE = {0x1B, 0x21, 0x30};
        final byte[] TEXT_BOLD_SIZE_LARGE = {0x1B, 0x21, 0x10};
        final byte[] INVERTED_COLOR_ON = {0x1D, 0x42, 0x01};
        final byte[] BEEPER = {0x1B, 0x42, 0x05, 0x05};
        final byte[] INIT = {0x1B, 0x40};
        final byte[] SET_DEFAULT_ENCODING = {0x1B, 0x74, 0x00};
        final byte[] SET_CHINESE_ENCODING = {0x1B, 0x74, 0x03};
        final byte[] LINE_FEED = {(byte) 0x0A};

        /**
         * Shared by the animation thread and the runnables it posts to the main looper; it stays
         * within 0 to 98.
         */
        private int status = 0;
        /**
         * Null when the two-argument constructor is used, which lets doInBackground and
         * onPostExecute skip all UI work.
         */
        AlertDialog dialog = null;
        AlertDialog.Builder dialogBuilder;
        public GETRequest(Context context, INonEpsonForPlaceOrder callback, MdlCashierInfo cashierInfo, MdlEmenuTableCart tableCart) {
            this.context = context;
            this.callback = callback;
            this.cashierInfo = cashierInfo;
            this.tableCart = tableCart;

            View view = LayoutInflater.from(context).inflate(R.layout.loading_unindeterminate_progress_bar, null);
            progressBar = view.findViewById(R.id.progress);

            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(view);
            dialog = dialogBuilder.create();

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            // Not cancelable, so it stays on screen until onPostExecute dismisses it.
            dialog.setCancelable(false);
        }

        /**
         * No dialog, progress bar or callback is set, so the task prints without UI and reports to
         * no one.
         */
        public GETRequest(MdlCashierInfo cashierInfo,MdlEmenuTableCart tableCart){
            this.cashierInfo = cashierInfo;
            this.tableCart = tableCart;
        }

        /**
         * Fills the space between the two words so the line is TOTAL_CHAR_IN_RECEIPT wide. For
         * example, "Nasi Lemak" (10) and "X2" (2) get 12 spaces, giving 24 characters. If the two
         * words already reach 24, countSpace is zero or negative, no space is added and the line
         * runs past the width.
         */
        String createdSpaceWithWord(String first, String last) {
            StringBuilder addSpace = new StringBuilder();
            addSpace.append(first);
            int countSpace = TOTAL_CHAR_IN_RECEIPT - (first.length() + last.length());
            for (int i = 0; i < countSpace; i++) {
                addSpace.append(" ");
            }

            addSpace.append(last);
            return addSpace.toString();
        }

        /**
         * Runs on the main thread before doInBackground.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Each call starts its own animation thread; doInBackground publishes progress only
            // once.
            new Thread(() -> {
                // The loop stops once the task reports FINISHED.
                while (status < 100 && getStatus() != AsyncTask.Status.FINISHED) {

                    status += 1;

                    // status goes back to 0 at 99, so it never reaches 100. The loop keeps cycling
                    // the bar until the task finishes.
                    if (status == 99) {
                        status = 0;
                    }

                    // The bar is changed only through posts to the main looper, because views may
                    // only be touched on the main thread.
                    new Handler(Looper.getMainLooper()).post(() -> progressBar.setProgress(status));

                    try {
                        // At about 16 ms per step, one sweep from 0 to 98 takes roughly 1.6
                        // seconds.
                        Thread.sleep(16);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        @Override
        protected MdlResponseRequest<Boolean> doInBackground(String... strings) {

            // only the constructor with a context builds a dialog
            if (dialog != null) {
                // publishProgress makes onProgressUpdate run on the main thread, which starts the
                // bar animation.
                publishProgress(0);
            }

            Log.d("BranchManagerService", "doInBackground: GETNonEpsonForPlaceOrde" );
            // Declared outside the loops so that the finally block can close whatever the current
            // attempt opened.
            Socket clientSocket = null;
            InputStream is = null;
            OutputStream os = null;
            MdlResponseRequest<Boolean> result = new MdlResponseRequest<>();
            // Starts as true. Any failure sets it to false, and no later success sets it back.
            result.setObj(true);

            // One ticket is printed per product per printer; products with an empty printer
            // address are skipped.
            for (int i = 0; i < tableCart.getProductCart().size(); i++) {
                MdlEmenuProductCart mdlEmenuProductCart = tableCart.getProductCart().get(i);

                if (mdlEmenuProductCart.getIpWifiPrinter().length() > 0) {

                    Log.d(TAG, "doInBackground: " + mdlEmenuProductCart.getIpWifiPrinter());

                    List<String> listPrinter = new ArrayList<>();
                    // A value such as "A, B" gives two entries, the second with a leading space,
                    // which trim removes before connecting.
                    if(mdlEmenuProductCart.getIpWifiPrinter().contains(",")){
                        String[] ip = mdlEmenuProductCart.getIpWifiPrinter().split(",");
                        listPrinter = Arrays.asList(ip);
                    } else {
                        listPrinter.add(mdlEmenuProductCart.getIpWifiPrinter());
                    }

                    for(String ipPrinter : listPrinter) {
                        Log.d(TAG, "doInBackground in loop: " + ipPrinter);
                        try {
                            clientSocket = new Socket();
                            Log.d("BranchManagerService", "GETNonEpsonForPlaceOrde doInBackground: " + ipPrinter.trim());
                            // Each printer gets a fresh socket on port 9100 with the
                            // Constants.TIMEOUT_WIFI_PRINTER timeout. An unreachable printer fails
                            // in the catch block, and the loop moves on to the next address.
                            clientSocket.connect(new InetSocketAddress(ipPrinter.trim(), 9100),Constants.TIMEOUT_WIFI_PRINTER);
                            is = clientSocket.getInputStream();
                            os = clientSocket.getOutputStream();

                            //header
                            os.write(ALIGN_LEFT);
                            os.write(SET_DEFAULT_ENCODING);

                            // Order number and terminal print large, the date normal, then the
                            // table number centered in large text and a rule of "=".
                            os.write(TEXT_SIZE_LARGE);
                            os.write(UtilsPrint.convertToByteArray("Order No   : " + tableCart.getOrderNo() + "\n"));
                            os.write(UtilsPrint.convertToByteArray("Terminal   : " + cashierInfo.getTerminal() + "\n"));
                            os.flush();

                            os.write(TEXT_SIZE_NORMAL);
                            os.write(UtilsPrint.convertToByteArray("Date       : " + tableCart.getCreatedDT() + "\n"));
                            os.flush();

                            os.write(TEXT_SIZE_LARGE);
                            os.write(UtilsPrint.convertToByteArray(UtilsPrint.createCenterText("Table No:" + tableCart.getTableDesc(),TOTAL_CHAR_IN_RECEIPT," ")));
                            os.write(UtilsPrint.convertToByteArray("\n"));

                            StringBuilder sbPrint = new StringBuilder();
                            for (int y = 0; y < TOTAL_CHAR_IN_RECEIPT; y++) {
                                sbPrint.append("=");
                            }

                            os.write(UtilsPrint.convertToByteArray(sbPrint.toString()));
                            os.write(UtilsPrint.convertToByteArray("\n"));
                            os.flush();

                            // Defaults to dine-in. It switches to take away when the options
                            // contain "take away" in any case, or when the table description
                            // equals "take away" ignoring case. For example, "Less Ice,Take Away"
                            // becomes "less ice , take away", which matches.
                            String type_dine = "** Dine In-New **";
                            if (mdlEmenuProductCart.getOptionName().length() > 0 && mdlEmenuProductCart.getOptionName().replaceAll(",", " , ").toLowerCase().contains("take away")) {
                                type_dine = "** Take Away-New **";
                            }

                            if (tableCart.getTableDesc().equalsIgnoreCase("take away")) {
                                type_dine = "** Take Away-New **";
                            }

                            os.write(UtilsPrint.convertToByteArray(UtilsPrint.createCenterText(type_dine,TOTAL_CHAR_IN_RECEIPT," ")));
                            os.write(UtilsPrint.convertToByteArray("\n"));
                            os.flush();

                            os.write(SET_DEFAULT_ENCODING);

                            StringBuilder sb = new StringBuilder();

                            // product name is wrapped into chunks of 13 characters
                            String pName = mdlEmenuProductCart.getProductName();
                            // A 20-character name becomes chunks of 13 and 7. The first chunk
                            // shares the line with the quantity, and the rest follow on their own
                            // lines.
                            List<String> ppName = new ArrayList<>();

                            if (pName.length() > 13) {
                                int countCharText = 0;
                                StringBuilder currPName = new StringBuilder();
                                for (int k = 0; k < pName.length(); k++) {
                                    char currChar = pName.charAt(k);
                                    currPName.append(currChar);
                                    countCharText++;

                                    //add a full chunk
                                    if (countCharText == 13) {
                                        ppName.add(currPName.toString());
                                        currPName = new StringBuilder();
                                        countCharText = 0;
                                    }

                                    //add the remaining chars at the end
                                    if (k + 1 == pName.length()) {
                                        ppName.add(currPName.toString());
                                        currPName = new StringBuilder();
                                        countCharText = 0;
                                    }
                                }
                            } else {
                                ppName.add(pName);
                            }

                            String qty = Utils.setDecimal2Points(mdlEmenuProductCart.getQty());

                            // A whole quantity such as 2.0 prints as "2"; other values keep the
                            // string from setDecimal2Points.
                            if(Utils.hasZeroDecimals(mdlEmenuProductCart.getQty())){
                                qty = String.valueOf((int)mdlEmenuProductCart.getQty());
                            }

                            String placeOrder = "";
                            // Only this outlet id gets the quantity in parentheses, as "(X2)"; all
                            // others get "X2".
                            if (cashierInfo.getOutletId().equalsIgnoreCase("S-0624-001")) {
                                placeOrder = createdSpaceWithWord(ppName.get(0), "(X" + qty + ")");
                            } else {
                                placeOrder = createdSpaceWithWord(ppName.get(0), "X" + qty);
                            }
                            sb.append(placeOrder);

                            // Each continuation chunk gets its own line; a one-chunk name only
                            // ends its line.
                            if (ppName.size() > 1) {
                                sb.append("\n");

                                for (int j = 1; j < ppName.size(); j++) {
                                    String n = ppName.get(j);
                                    sb.append(n).append("\n");
                                }
                            } else {
                                sb.append("\n");
                            }

                            // The name and quantity go out as encoded text, still in the large
                            // size set for the table header.
                            os.write(UtilsPrint.convertToByteArray(sb.toString()));
                            os.flush();


                            //add the product name with special chars, if any
                            sb = new StringBuilder();
                            // sb is reset here and collects the special-character name, modifiers
                            // and remark, which are later printed as one image. The
                            // special-character name is chunked the same way but carries no
                            // quantity.
                            if (mdlEmenuProductCart.getProductNameSpecialChar().length() > 0) {
                                pName = mdlEmenuProductCart.getProductNameSpecialChar();
                                ppName = new ArrayList<>();

                                if (pName.length() > 13) {
                                    int countCharText = 0;
                                    StringBuilder currPName = new StringBuilder();
                                    for (int k = 0; k < pName.length(); k++) {
                                        char currChar = pName.charAt(k);
                                        currPName.append(currChar);
                                        countCharText++;

                                        //add a full chunk
                                        if (countCharText == 13) {
                                            ppName.add(currPName.toString());
                                            currPName = new StringBuilder();
                                            countCharText = 0;
                                        }

                                        //add the remaining chars at the end
                                        if (k + 1 == pName.length()) {
                                            ppName.add(currPName.toString());
                                            currPName = new StringBuilder();
                                            countCharText = 0;
                                        }
                                    }
                                } else {
                                    ppName.add(pName);
                                }

                                placeOrder = ppName.get(0);
                                sb.append(placeOrder);

                                if (ppName.size() > 1) {
                                    sb.append("\n");

                                    for (int j = 1; j < ppName.size(); j++) {
                                        String n = ppName.get(j);
                                        sb.append(n).append("\n");
                                    }
                                } else {
                                    sb.append("\n");
                                }
                            }

                            //check if modifier contains comma
                            String modifier = mdlEmenuProductCart.getOptionName();
                            // Comma-separated modifiers each go on their own line, indented by two
                            // spaces. For example, "Less Ice,No Onion" gives "  Less Ice" and "
                            // No Onion"; a single modifier is not indented.
                            if (modifier.length() > 0) {
                                if (modifier.contains(",")) {
                                    String[] listModifier = modifier.split(",");

                                    for (int k = 0; k < listModifier.length; k++) {
                                        String mod = listModifier[k];
                                        sb.append("  " + mod);
                                        sb.append("\n");
                                    }
                                } else {
                                    sb.append(modifier);
                                    sb.append("\n");
                                }
                            }

                            //for remarks
                            if (mdlEmenuProductCart.getRemark().length() > 0) {
                                // The remark comes last in the image block, after the modifiers.
                                sb.append("Remark: ");
                                sb.append(mdlEmenuProductCart.getRemark());
                                sb.append("\n");
                            }

                            // The collected block, minus its trailing newline, is drawn into a
                            // bitmap whose pixels are sent as an image. These lines therefore
                            // print as graphics, not as encoded text like the name line.
                            Bitmap bmPrint = Utils.createBitmapTextWithDynamicWidth(Utils.removeTrailingNewLine(sb.toString()), 42, TOTAL_CHAR_IN_RECEIPT, Paint.Align.LEFT);
                            int[][] pixels = ConstantPrinter.getPixels(bmPrint);
                            ConstantPrinter.printImage(pixels, os);
                            os.flush();


                            // Closing rule in large text, then a line feed and the cut command end
                            // the ticket.
                            sbPrint = new StringBuilder();
                            for (int y = 0; y < TOTAL_CHAR_IN_RECEIPT; y++) {
                                sbPrint.append("=");
                            }

                            os.write(TEXT_SIZE_LARGE);
                            os.write(UtilsPrint.convertToByteArray(sbPrint.toString()));
                            os.write(LINE_FEED);
                            os.write(new byte[] {0x1D,0x56,0x41,0x10}); // Cut Paper
                            os.flush();

                            // Closed here on success; the finally block closes them again on every
                            // path, and closing an already closed socket has no effect.
                            is.close();
                            os.close();
                            clientSocket.close();

                        } catch (Exception ex) {
                            Log.e("BranchManagerService", "GETNonEpsonForPlaceOrde doInBackground: " + ex);
                            // A later failure overwrites the exception, so only the last one is
                            // kept. The loop carries on with the remaining printers and products.
                            result.setObj(false);
                            result.setException(ex);
                        } finally {
                            try {
                                if (is != null) {
                                    is.close();
                                }

                                if (os != null) {
                                    os.close();
                                }

                                if (clientSocket != null) {
                                    clientSocket.close();
                                }

                                is = null;
                                os = null;
                                clientSocket = null;

                            } catch (IOException e) {
                                // A failure to close is only logged and does not change the
                                // result.
                                Log.e("GETNonEpsonForPlaceOrde", "Error closing resources: " + e.getMessage());
                            }
                        }
                    }
                }
            }
            // This is set even if every printer failed; the result tells whether every ticket went out.
            isPrintable = true;

            return result;
        }

        @Override
        protected void onPostExecute(MdlResponseRequest<Boolean> booleanMdlResponseRequest) {
            // Runs on the main thread. The callback is told only that the work ended; the result
            // object is not passed on.
            super.onPostExecute(booleanMdlResponseRequest);

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (callback != null) {
                callback.onDoneNonEpsonForPlaceOrder();
            }
        }
    }
}

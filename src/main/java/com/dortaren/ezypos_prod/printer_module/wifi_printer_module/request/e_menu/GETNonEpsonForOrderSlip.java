/*
 * Prints a kitchen order slip for an e-menu table cart on a network receipt printer. It does this
 * by opening a raw socket to port 9100 and writing ESC/POS byte commands and text. requestComplete
 * starts the nested AsyncTask, and doInBackground does all the socket work off the UI thread. The
 * order number is placed in the result only after the whole slip has been written. onPostExecute
 * then shows a notification when that number is non-empty and always calls back the caller. A
 * successful print also broadcasts a DONE_JOB message for the order.
 */
package com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.e_menu;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.UtilsPrint;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuProductCart;
import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuTableCart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GETNonEpsonForOrderSlip {
    private static final String TAG = GETNonEpsonForOrderSlip.class.getSimpleName();

    /**
     * The reprint flag is encoded as "1" or "0" because AsyncTask passes only Strings;
     * doInBackground compares params[1] against "1", so both ends must keep this encoding.
     */
    public void requestComplete(GETNonEpsonForPlaceOrder.INonEpsonForPlaceOrder callback, MdlEmenuTableCart mdlEmenuTableCart, String ip, boolean isReprint){
        new GETRequest(callback, mdlEmenuTableCart).execute(ip, isReprint ? "1" : "0");
    }

    public static class GETRequest extends AsyncTask<String, Integer, MdlResponseRequest<String>> {

        private boolean isPrintable = false;
        /**
         * Receipt width in characters; it sets the length of the "=" rule, the padding of product
         * lines and the centred END footer.
         */
        private int TOTAL_CHAR_IN_RECEIPT = 42;
        final byte[] ALIGN_CENTER =               { 0x1b, 'a', 0x01 };
        final byte[] ALIGN_LEFT =                 { 0x1b, 'a', 0x00 };
        final byte[] ALIGN_RIGHT =                { 0x1b, 'a', 0x02 };
        final byte[] TEXT_SIZE_NORMAL =           { 0x1b, '!', 0x00 };
        final byte[] LINE_FEED = {0x0A};
        final byte[] TEXT_SIZE_LARGE =            {0x1b, '!', 0x30};
        final byte[] TEXT_BOLD_SIZE_LARGE =       {0x1b, '!', 0x10};
        final byte[] CHINESE_TEXT =               {(byte)0xc4, (byte)0xe3, (byte)0xba, (byte)0xc3};
        /**
         * ESC t code-table selectors. The default table is used for plain text and the other
         * before GB18030 text, so each product block switches tables in a fixed order.
         */
        final byte[] SET_DEFAULT_ENCODING = {27, 116, 0};
        final byte[] SET_CHINESE_ENCODING = {27, 116, 3};
        /* Inverted */
        final byte[] INVERTED_COLOR_ON            = {0x1D, 0x42, 0x01};
        final byte[] BEEPER                       = {0x1B, 0x42, 0x05, 0x05};
        final byte[] INIT                         = {0x1B, 0x40};
        /**
         * Notified from onPostExecute on every run, whether printing succeeded or failed.
         */
        private GETNonEpsonForPlaceOrder.INonEpsonForPlaceOrder callback;
        private int status = 0;
        private MdlEmenuTableCart mdlEmenuTableCart;
        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog = null;

        public GETRequest(GETNonEpsonForPlaceOrder.INonEpsonForPlaceOrder callback, MdlEmenuTableCart mdlEmenuTableCart){
            this.callback = callback;
            this.mdlEmenuTableCart = mdlEmenuTableCart;
        }
        
        @Override
        protected MdlResponseRequest<String> doInBackground(String... params) {
            // Starting with an empty order string lets onPostExecute treat a non-empty value as
            // proof that the slip was fully written; any exception before setObj leaves it empty.
            MdlResponseRequest<String> result = new MdlResponseRequest<>();
            result.setObj("");
            Log.d("BranchManagerService", "doInBackground: GETNonEpsonForOrderSlip");
            //params array
            //0 - ip-address
            //1 - is re-print

            Socket soc = null;
            InputStream in = null;
            OutputStream out = null;

            try {
                List<MdlEmenuProductCart> listProduct = mdlEmenuTableCart.getProductCart();
                List<MdlEmenuProductCart> listNew = new ArrayList<>();
                List<MdlEmenuProductCart> listTakeAway = new ArrayList<>();
                StringBuilder printData = new StringBuilder();
                // Sorts products by their option text: only products whose lowercased options
                // contain "take away" go to listTakeAway. Products with empty options or any other
                // text go to listNew. For example, "Take Away,Less Ice" becomes "take away , less
                // ice" and matches.
                for(MdlEmenuProductCart product : listProduct){
                    if(product.getOptionName().length() > 0){
                        String optionName = product.getOptionName();
                        optionName = optionName.replaceAll(",", " , ");
                        optionName = optionName.toLowerCase();

                        if(optionName.contains("take away")){
                            listTakeAway.add(product);
                        }
                        else{
                            listNew.add(product);
                        }
                    }
                    else{
                        listNew.add(product);
                    }
                }

                soc = new Socket();

                Log.d("BranchManagerService", "GETNonEpsonForOrderSlip doInBackground: "+params[0].trim());

                // Connects with the timeout from Constants; an unreachable printer throws here, is
                // logged by the outer catch, and no notification follows.
                soc.connect(new InetSocketAddress(params[0].trim(), 9100), Constants.TIMEOUT_WIFI_PRINTER);


                in = soc.getInputStream();
                out = soc.getOutputStream();
                StringBuilder sbPrint = new StringBuilder();

                boolean isReprint = params[1].equals("1");

                // For a reprint, the marker text is written and flushed before the normal header,
                // so it appears at the very top of the slip.
                if(isReprint){
                    sbPrint.append("*Re-Print Copy");
                    sbPrint.append("\n\n");

                    out.write(SET_DEFAULT_ENCODING);
                    out.write(ALIGN_LEFT);
                    out.write(TEXT_SIZE_NORMAL);
                    out.write(UtilsPrint.convertToByteArray(sbPrint.toString()));
                    out.flush();
                }

                // The header is written in large centred text. Alignment and size are then reset
                // to left and normal so the detail lines below print at standard size.
                out.write(SET_DEFAULT_ENCODING);
                out.write(ALIGN_CENTER);
                out.write(TEXT_SIZE_LARGE);
                out.write(UtilsPrint.convertToByteArray("++ Order List ++\n"));
                out.write(ALIGN_LEFT);
                out.write(TEXT_SIZE_NORMAL);
                sbPrint = new StringBuilder();

                sbPrint.append("Table No: ").append(mdlEmenuTableCart.getTableDesc()).append("\n");
                sbPrint.append("Order No: ").append(mdlEmenuTableCart.getOrderNo()).append("\n");
                sbPrint.append("Pax No  : ").append(mdlEmenuTableCart.getCountGuest()).append("\n");
                sbPrint.append("Date    : ").append(mdlEmenuTableCart.getCreatedDT()).append("\n");
                // Builds a rule of exactly TOTAL_CHAR_IN_RECEIPT "=" characters (42 by default)
                // under the header fields.
                for (int xL = 0; xL < TOTAL_CHAR_IN_RECEIPT; xL++) {
                    sbPrint.append("=");
                }
                sbPrint.append("\n");

                out.write(UtilsPrint.convertToByteArray(sbPrint.toString()));


                // The dine-in section, including its heading, is written only when at least one
                // product landed in listNew.
                if(listNew.size() > 0){
                    out.write(ALIGN_CENTER);
                    out.write(UtilsPrint.convertToByteArray("** Dine In - New **\n"));
                    out.write(ALIGN_LEFT);
                    out.flush();

                    String productPrint = "";
                    StringBuilder sbProductOption = new StringBuilder();;
                    StringBuilder sbTemp = new StringBuilder();;
                    sbPrint = new StringBuilder();
                    for(int i = 0 ; i<listNew.size() ; i++){
                        MdlEmenuProductCart mdlEmenuProductCart = listNew.get(i);
                        // Quantities print without decimals when whole, so 2.0 prints as "2";
                        // other values use the two-decimal formatter.
                        String strQty = Utils.setDecimal2Points(mdlEmenuProductCart.getQty());
                        if(Utils.hasZeroDecimals(mdlEmenuProductCart.getQty())){
                            //int Integer
                            strQty = String.valueOf((int)mdlEmenuProductCart.getQty());
                        }
                        // Appends a blank tick box after the quantity, so a quantity of 2 becomes
                        // "2    [  ]".
                        strQty += "    [  ]";

                        sbTemp.append(strQty);
                        // Places the product name and the quantity text on one line padded to the
                        // receipt width by the helper.
                        productPrint = Utils.createdSpaceWithWord(mdlEmenuProductCart.getProductName(), sbTemp.toString(), TOTAL_CHAR_IN_RECEIPT);
                        sbPrint.append(productPrint).append("\n");

                        // Resets to the default code table at the start of every product, undoing
                        // the GB18030 table selected for the previous product's special-character
                        // name.
                        out.write(SET_DEFAULT_ENCODING);
                        out.write(UtilsPrint.convertToByteArray(sbPrint.toString()));


                        sbProductOption = new StringBuilder();
                        // The special-character product name is written on its own line, after
                        // switching the printer to the matching code table.
                        if(mdlEmenuProductCart.getProductNameSpecialChar().length() > 0){
                            sbProductOption.append(mdlEmenuProductCart.getProductNameSpecialChar()).append("\n");

                            out.write(SET_CHINESE_ENCODING);
                            out.write(UtilsPrint.convertToByteArray(sbProductOption.toString(), "GB18030"));
                        }

                        sbProductOption = new StringBuilder();
                        String[] listModifier;
                        String productOption = mdlEmenuProductCart.getOptionName();
                        if(productOption.length() > 0) {
                            // Each comma-separated option prints on its own line indented by three
                            // spaces. For example, "Less Ice,No Sugar" gives two lines.
                            listModifier = productOption.split(",");
                            for (String data : listModifier) {
                                sbProductOption.append("   ").append(data).append("\n");
                            }
                        }

                        // Options are encoded as GB18030 even when no special name was printed, so
                        // they match whichever code table the printer is currently using.
                        out.write(UtilsPrint.convertToByteArray(sbProductOption.toString(), "GB18030"));
                        out.flush();

                        sbProductOption = new StringBuilder();
                        // A remark line is added only when the remark is non-empty.
                        if(mdlEmenuProductCart.getRemark().length() > 0){
                            productOption = "Remark: " +mdlEmenuProductCart.getRemark();
                            sbProductOption.append(productOption);
                            sbProductOption.append("\n");

                            out.write(UtilsPrint.convertToByteArray(sbProductOption.toString(), "GB18030"));
                            out.flush();
                        }
                        // Both builders are recreated per product. Without this, each write would
                        // repeat every earlier product line, because sbPrint is written in full
                        // after each append.
                        sbPrint = new StringBuilder();
                        sbTemp = new StringBuilder();
                    }
                }

                // Returns to the default table before the footer, since the last product may have
                // left the GB18030 table active.
                out.write(SET_DEFAULT_ENCODING);
                out.write(UtilsPrint.convertToByteArray(UtilsPrint.createCenterText("END", TOTAL_CHAR_IN_RECEIPT, "=")));
                out.write(LINE_FEED);
                // Feed and cut the paper
                byte[] feedWithBeep = new byte[] { 0x1D, 0x56, 0x41, 0x10 }; // ESC/POS command for feed and cut
                out.write(feedWithBeep);
                out.flush();

                // Set only after the final flush, so a failure anywhere above leaves the empty
                // result and suppresses the notification.
                result.setObj(mdlEmenuTableCart.getOrderNo());

                //broadcast back
                try{
                    // Announces the finished ORDER_SLIP job for this order number. Any error here
                    // is swallowed so it cannot change the already-set result.
                    Intent intent = new Intent("com.dortaren.ezypos.BranchManagerService.CLIENT");
                    JSONObject obj = null;
                    try{
                        obj = new JSONObject();
                        obj.put("command","DONE_JOB");
                        obj.put("job","ORDER_SLIP");
                        obj.put("order",mdlEmenuTableCart.getOrderNo());
                    }
                    catch (Exception e){
                        obj = null;
                    }

                    intent.putExtra("com.dortaren.ezypos.BranchManagerService.CLIENT_DATA", obj.toString());
                    EzyPosApplication.getContext().sendBroadcast(intent);
                }
                catch (Exception e){}
            }
            catch (Exception e) {
                // Covers connection, write and data errors alike. The task still returns normally,
                // with the empty result from the start.
                Log.e("BranchManagerService", "GETNonEpsonForOrderSlip doInBackground: "+e);
            } finally {
                // The input stream, output stream and socket are closed in that order. A failure
                // while closing is only logged and does not change the result.
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                    if (soc != null) {
                        soc.close();
                    }
                } catch (IOException e) {
                    Log.e("BranchManagerService", "Error closing resources: " + e.getMessage());
                }
            }

            return result;
        }

        // Called in the UI thread
        @Override
        protected void onPostExecute(MdlResponseRequest<String> result) {
            // After the result is returned from doInBackground
            super.onPostExecute(result);

            // An empty order number means printing did not complete, or the cart had no order
            // number, so no notification is shown.
            if (result.getObj().length() > 0) {
                showNotification("Order Slip", result.getObj()+" order received...");
            }
            // The callback runs after the notification check on the UI thread, regardless of
            // success.
            if (callback != null) {
                callback.onDoneNonEpsonForPlaceOrder();
            }

        }

        /**
         * Builds the notification using the application context, because this task holds no
         * Activity.
         */
        private void showNotification(String title, String body) {
            NotificationManager notificationManager = (NotificationManager) EzyPosApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            String CHANNEL_ID = EzyPosApplication.getContext().getString(R.string.push_notification_branch_manager_channel);
            // Notification channels exist only from Android O onward. There the channel must be
            // registered before notify, or the notification is not shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "BRANCH MANAGER NOTIFY";
                String Description = "BRANCH MANAGER NOTIFYING USER";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.setDescription(Description);
                mChannel.enableLights(true);
                mChannel.enableVibration(true);
                notificationManager.createNotificationChannel(mChannel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(EzyPosApplication.getContext(), CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            // A fixed id of 1 makes each new order-slip notification replace the previous one
            // instead of stacking.
            notificationManager.notify(1, builder.build());
        }

    }
}

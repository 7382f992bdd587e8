/*
 * Shows the branch manager web page for the current cashier's outlet and turns requests from that
 * page, along with order broadcasts, into printing work. The page's chrome client calls
 * onPlaceOrder, onVoidProduct and onPrintTable on this activity. These queue a kitchen print
 * service job, print a void slip and then refresh the page through JavaScript, or fetch and print
 * a table QR image. A receiver registered in onResume handles PLACE_ORDER broadcasts the same way
 * and then updates or reloads the page. The current cashier is read from SQLite again on every
 * resume, so cashierInfo reflects the latest stored row.
 */
package com.dortaren.ezypos_prod.ezypos_module.branch_manager_module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.ezypos_module.branch_manager_module.helper.BranchManagerWebAppChromeClient;
import com.dortaren.ezypos_prod.ezypos_module.e_menu_module.request.GETEmenuCartForKitchen;
import com.dortaren.ezypos_prod.ezypos_module.e_menu_module.service.ServiceEmenuCartForKitchen;
import com.dortaren.ezypos_prod.helper.DefaultWebViewUtilsWebViewClient;
import com.dortaren.ezypos_prod.helper.EPickerPrinter;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.WebViewUtils;
import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuTableCart;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterWifi;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.e_menu.GETNonEpsonForVoidProduct;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.picture.GETNonEpsonRequestBitmapQr;
import com.dortaren.ezypos_prod.request.POSTTableQr;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.printer_package.PrinterWifi_Constant;

import org.json.JSONObject;

public class BranchManagerWebActivity extends AppCompatActivity implements BranchManagerWebAppChromeClient.IBranchManagerWebAppChromeClientCallback {

    // ========================================================
    // Static
    // ========================================================
    private static final String TAG = "BranchManagerWebActivit";

    // ========================================================
    // Variable
    // ========================================================
    MdlCashierInfo cashierInfo;
    /**
     * Kept so onResume can unregister the previous instance before registering a new one.
     */
    private BranchManagerBroadcastReceiver branchManagerBroadcastReceiver;
    /**
     * Holds the order of the most recent void request; the void print callback reads it when the
     * callback fires, not when the request was made, so a newer void request changes which item
     * the page refreshes.
     */
    private String selectedOrderNo = "";

    // ========================================================
    //  UI
    // ========================================================
    private static WebView webView;

    // ========================================================
    //  Life Cycle
    // ========================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branch_manager_web);

        WebViewUtils.setUpWebView(this, webView = findViewById(R.id.web_view));
        webView.setWebViewClient(new DefaultWebViewUtilsWebViewClient(TAG, this));
        webView.setWebChromeClient(new BranchManagerWebAppChromeClient(this, this));

        // After recreation the page state comes from the saved bundle and no URL is loaded;
        // otherwise the current cashier's outlet ID is appended to the page URL. In both cases
        // cashierInfo is filled in onResume, which runs after onCreate.
        if (savedInstanceState != null) webView.restoreState(savedInstanceState);
        else {
            DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
            cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
            dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

            String enc_outlet_id = cashierInfo.getOutletId();
            webView.loadUrl("https://manager.example/waiterorder/manager/main_tab.aspx?id=" + enc_outlet_id);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drop the receiver from an earlier resume so broadcasts are not handled twice
        if (branchManagerBroadcastReceiver != null) {
            unregisterReceiver(branchManagerBroadcastReceiver);
        }
        branchManagerBroadcastReceiver = new BranchManagerBroadcastReceiver();

        // From API 33 a runtime receiver must declare whether it is exported, and this one is
        // registered as not exported. On older versions the permission argument limits delivery to
        // senders that hold that permission, and the null handler runs onReceive on the main
        // thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(branchManagerBroadcastReceiver, new IntentFilter("com.dortaren.ezypos.PLACE_ORDER")
                    , RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(branchManagerBroadcastReceiver, new IntentFilter("com.dortaren.ezypos.PLACE_ORDER")
                    , "com.dortaren.ezypos_prod.WS_BROADCAST", null);
        }

        // Read again on each resume so the outlet ID used by later page calls follows the stored
        // current cashier.
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
    }

    // ========================================================
    // Interface
    // ========================================================

    @Override
    public void onPlaceOrder(String orderNo) {
        // An empty order number queues nothing.
        if (orderNo.length() > 0) {
            Intent servicePlaceOrder = new Intent(BranchManagerWebActivity.this, ServiceEmenuCartForKitchen.class);
            servicePlaceOrder.putExtra("ServiceEmenuCartForKitc_order_no", orderNo);
            servicePlaceOrder.putExtra("ServiceEmenuCartForKitc_type_print", "place_order");

            // A printer IP is looked up only for the Wi-Fi printer type. For other types, or when
            // no printer row matches the stored ID (which defaults to -1 when unset), the service
            // gets an empty IP.
            EPickerPrinter selectedPickerPrinter = Utils.convertStrToPickerPrinter(Utils.getPickerPrinter(EzyPosApplication.getSharedPreferences()));
            String ipPrinter = "";
            if (selectedPickerPrinter == EPickerPrinter.WIFI) {
                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
                int selectedWifiId = EzyPosApplication.getSharedPreferences().getInt("wifi_printer", -1);
                MdlPrinterWifi printerWifi = PrinterWifi_Constant.getWifiPrinterOnId(dataSqlHelper, selectedWifiId);

                ipPrinter = printerWifi != null ? printerWifi.getDeviceIp() : "";
                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
            }

            servicePlaceOrder.putExtra("ServiceEmenuCartForKitc_ip_printer", ipPrinter);
            // The order number, the print type "place_order" and the IP are sent as extras whose
            // keys carry the service's name prefix.
            ServiceEmenuCartForKitchen.enqueueWork(BranchManagerWebActivity.this, servicePlaceOrder);
        }
    }


    @Override
    public void onVoidProduct(String orderNo) {
        selectedOrderNo = orderNo;

        // Unlike onPlaceOrder, this looks up the Wi-Fi printer whatever printer type is selected;
        // its IP, or an empty string, goes to the cart request.
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        int selectedWifiId = EzyPosApplication.getSharedPreferences().getInt("wifi_printer", -1);
        MdlPrinterWifi printerWifi = PrinterWifi_Constant.getWifiPrinterOnId(dataSqlHelper, selectedWifiId);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

        // Two requests run in a chain: the kitchen cart for the order is fetched with print type
        // "void_product", the void slip is printed from that cart, and then the page is refreshed.
        new GETEmenuCartForKitchen().requestComplete(this, new GETEmenuCartForKitchen.IEmenuCartForKitchen() {
            @Override
            public void onReceiveEmenuCartForKitchen(MdlEmenuTableCart tableCart, String typePrint, String ipPrinter, boolean isOutsidePrinter) {
                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(BranchManagerWebActivity.this);
                MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

                new GETNonEpsonForVoidProduct().requestComplete(BranchManagerWebActivity.this, new GETNonEpsonForVoidProduct.IVoidProductCallback() {
                    @Override
                    public void onVoidPrintCallback() {
                        if (!selectedOrderNo.equalsIgnoreCase("")) {
                            // JSONObject.quote wraps the value in double quotes and escapes quotes
                            // and backslashes, so it reaches the page as a JavaScript string
                            // literal, e.g. A12 becomes update_item("A12").
                            webView.evaluateJavascript("update_item(" + JSONObject.quote(selectedOrderNo) + ")", null);
                        } else {
                            // With no order number the whole item list is reloaded, using the
                            // outlet of the cashier read at this point.
                            DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(BranchManagerWebActivity.this);
                            MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
                            dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

                            webView.evaluateJavascript("load_items(" + JSONObject.quote(cashierInfo.getOutletId()) + ")", null);
                        }
                    }
                }, cashierInfo, tableCart);
            }
        }, orderNo, "void_product", printerWifi != null ? printerWifi.getDeviceIp() : "", false);
    }

    @Override
    public void onPrintTable(String tableNo) {
        EPickerPrinter selectedPickerPrinter = Utils.convertStrToPickerPrinter(Utils.getPickerPrinter(EzyPosApplication.getSharedPreferences()));
        // The last argument tells the QR request whether the Wi-Fi printer is selected; the
        // returned bitmap is then routed by printer type.
        new POSTTableQr().requestComplete(this, new POSTTableQr.TableQrCallback() {
            @Override
            public void onResponseOnQrImage(Bitmap response) {
                switch (selectedPickerPrinter) {
                    case WIFI:
                        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(BranchManagerWebActivity.this);
                        int selectedWifiId = EzyPosApplication.getSharedPreferences().getInt("wifi_printer", -1);
                        MdlPrinterWifi printerWifi = PrinterWifi_Constant.getWifiPrinterOnId(dataSqlHelper, selectedWifiId);

                        // When no printer is saved under the stored ID, the user is prompted
                        // instead. The helper opened above is not closed in this branch.
                        if (printerWifi == null) {
                            Toast.makeText(BranchManagerWebActivity.this, "Please setting up your printer", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        new GETNonEpsonRequestBitmapQr().requestComplete(BranchManagerWebActivity.this, printerWifi.getDeviceIp(), response);
                        break;
                    case BLUETOOTH:
                        // Bluetooth printing goes through the application object, with no printer
                        // lookup here.
                        EzyPosApplication.printQrImage(response, BranchManagerWebActivity.this);
                        break;

                    // Any other printer type only prompts the user to set up a printer.
                    default:
                        Toast.makeText(BranchManagerWebActivity.this, "Please setting up your printer", Toast.LENGTH_SHORT).show();
                }
            }
        }, tableNo, selectedPickerPrinter == EPickerPrinter.WIFI);
    }


    // ========================================================
    //  Helper Class
    // ========================================================
    private class BranchManagerBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the PLACE_ORDER action is handled, and the filter registered in onResume admits
            // only that action.
            switch (intent.getAction()) {
                case "com.dortaren.ezypos.PLACE_ORDER":
                    final String table_code = intent.getStringExtra("com.dortaren.ezypos.PLACE_ORDER_TABLE");
                    final String order_no = intent.getStringExtra("com.dortaren.ezypos.PLACE_ORDER_ORDER");

                    // Unlike onPlaceOrder, this adds no printer IP extra to the job.
                    if (order_no.length() > 0) {
                        Intent servicePlaceOrder = new Intent(BranchManagerWebActivity.this, ServiceEmenuCartForKitchen.class);
                        servicePlaceOrder.putExtra("ServiceEmenuCartForKitc_order_no", order_no);
                        servicePlaceOrder.putExtra("ServiceEmenuCartForKitc_type_print", "place_order");
                        ServiceEmenuCartForKitchen.enqueueWork(BranchManagerWebActivity.this, servicePlaceOrder);
                    }


                    // A table code refreshes that table's item through update_item, while an empty
                    // code reloads the whole page.
                    if (table_code.length() > 0) {
                        webView.evaluateJavascript("update_item(" + JSONObject.quote(table_code) + ")", null);
                    } else {
                        webView.reload();
                    }

                    break;
            }
        }
    }


}

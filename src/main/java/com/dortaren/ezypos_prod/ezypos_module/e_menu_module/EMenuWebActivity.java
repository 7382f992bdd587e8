/*
 * Hosts the e-menu web page in a WebView and bridges its script to native point-of-sale features.
 * The page raises events through EMenuAppChromeClient into the callback methods here for place
 * order, reprint, billing, settle, void and scan. Each callback fetches order or cart data through
 * a request class, then queues ExtractOrderSlipService work, prints to a Wi-Fi printer or opens
 * PosSystemPaymentActivity. Results go back to the page by evaluating its JavaScript functions,
 * such as load_order and setScanBarcodeQr. The WebView sits in a static field that the receiver,
 * back-key and activity-result paths all use, so onCreate must set it before any of them run.
 */
package com.dortaren.ezypos_prod.ezypos_module.e_menu_module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.activities.CaptureActivityPotrait;
import com.dortaren.ezypos_prod.ezypos_module.e_menu_module.helper.EMenuAppChromeClient;
import com.dortaren.ezypos_prod.ezypos_module.e_menu_module.request.GETEmenuCartForKitchen;
import com.dortaren.ezypos_prod.ezypos_module.e_menu_module.request.POSTeMenuCreateWholeCart;
import com.dortaren.ezypos_prod.helper.DefaultWebViewUtilsWebViewClient;
import com.dortaren.ezypos_prod.helper.EPickerPrinter;
import com.dortaren.ezypos_prod.helper.IPrinterCallback;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.WebViewUtils;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuTableCart;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterWifi;
import com.dortaren.ezypos_prod.pos_system.PosSystemPaymentActivity;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.e_menu.GETNonEpsonForBilling;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.others.GetWifiPrinterAvailability;
import com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager.BranchManagerService;
import com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager.concurrent_job_service.ExtractOrderSlipService;
import com.dortaren.ezypos_prod.request.waiter.GETEmenuOrderSlip;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.TerminalAccessControl_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.printer_package.PrinterWifi_Constant;

import org.json.JSONObject;

public class EMenuWebActivity extends AppCompatActivity implements EMenuAppChromeClient.ICallbackEMenuAppChromeClient,
        BranchManagerService.ConnectionCallback {
    /**
     * Request code given to the scanner so that onActivityResult can tell a scan result from the
     * payment return, which uses 252.
     */
    private static final int REQUEST_SCAN_WEB_VIEW = 65415;

    private static final String TAG = "EMenuWebActivity";
    /**
     * Preference key for a boolean that onSettleOrder sets to true just before the payment screen
     * is launched. onResume checks it.
     */
    private static final String TAG_AFTER_PAYMENT = "EMenuWebActivityPayment";
    /**
     * Preference key holding the order number passed to onSettleOrder. It is written before any
     * network request starts.
     */
    private static final String TAG_ORDER_NO_AFTER_PAYMENT = "EMenuWebPaymentOrderNo";
    /**
     * Static, so the broadcast receiver, the back-key callback and onActivityResult all reach the
     * WebView that onCreate found.
     */
    private static WebView webView;
    /**
     * Loaded in onCreate and reloaded when payment returns. onBillingOrder passes this field to
     * the billing print, while the slip callbacks read their own local copy from the database.
     */
    MdlCashierInfo cashierInfo;

    // Reloads the order list in the web page whenever an order update is broadcast
    private BroadcastReceiver OrderReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The null callback discards whatever load_order() returns; only its effect on the
            // page matters.
            webView.evaluateJavascript("load_order()", null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emenu_web);


        // Senders must broadcast this exact action string. From Android 13 (TIRAMISU),
        // registerReceiver takes an explicit export flag, and RECEIVER_EXPORTED also admits
        // broadcasts from outside the app. Older versions use the two-argument form.
        IntentFilter intentFilter = new IntentFilter("com.dortaren.ezypos_prod.ezypos_module.e_menu_module.ORDER_UPDATE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(OrderReceive, intentFilter,Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(OrderReceive, intentFilter);
        }

        webView = findViewById(R.id.web_view);

        // The clients are attached after the shared setup. EMenuAppChromeClient gets this activity
        // as its callback, which is how page events reach the onPlaceOrder, onSettleOrder and
        // related methods below.
        WebViewUtils.setUpWebView(this, webView);
        webView.setWebViewClient(new DefaultWebViewUtilsWebViewClient(TAG, this));
        webView.setWebChromeClient(new EMenuAppChromeClient(this, this));

        // A restored WebView keeps its own page and history, so the e-menu URL is only loaded on a
        // fresh start. cashierInfo is read from the database on both paths.
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(EMenuWebActivity.this);
        cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            // With outlet id 12 and terminal 3, the page is loaded as the e-menu base URL followed
            // by ?OutletCode=12&terminal=3.
            webView.loadUrl(EzyPosApplication.E_MENU_URL() + "?OutletCode=" + cashierInfo.getOutletId() + "&terminal=" + cashierInfo.getTerminal());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reads the flag that onSettleOrder set. The order number falls back to "0" when none was
        // stored.
        SharedPreferences sPref = EzyPosApplication.getSharedPreferences();
        if (sPref.getBoolean(TAG_AFTER_PAYMENT, false)) {
            String orderNo = sPref.getString(TAG_ORDER_NO_AFTER_PAYMENT, "0");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 252 is the request code that onSettleOrder passes to startActivityForResult.
            // resultCode is not checked, so the page reloads on every return from payment,
            // completed or not.
            case 252:
                // Returning from payment: reload the e-menu for the current cashier
                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(EMenuWebActivity.this);
                cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
                webView.loadUrl(EzyPosApplication.E_MENU_URL() + "?OutletCode=" + cashierInfo.getOutletId() + "&terminal=" + cashierInfo.getTerminal());

                break;

            case REQUEST_SCAN_WEB_VIEW:
                try {
                    // Kept as a fallback. The code below uses it only when the returned Intent is
                    // null.
                    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

                    if (data != null) {
                        Bundle bundle = data.getExtras();
                        for (String key : bundle.keySet()) {
                        }
                    }
                    String code = "";
                    // When an Intent came back, the code is read straight from its SCAN_RESULT
                    // extra. Any exception while reading the extras ends in the toast in the catch
                    // block, so nothing is sent to the page.
                    if (data != null) {
                        Bundle bundle = data.getExtras();
                        code = bundle.getString("SCAN_RESULT").toString();
                        String type = bundle.getString("SCAN_RESULT_FORMAT").toString();
                    } else if (result != null && result.getContents() != null && result.getContents().length() > 0) {
                        code = result.getContents();
                    }
                    // An empty code means nothing was scanned, so the page is not called.
                    // JSONObject.quote adds quotes and escapes the text: a scan of ab"c is sent as
                    // setScanBarcodeQr("ab\"c"), which keeps it one JavaScript string.
                    if (code.length() > 0)
                        webView.evaluateJavascript("setScanBarcodeQr(" + JSONObject.quote(code) + ")", null);
                } catch (Exception e) {
                    Toast.makeText(EMenuWebActivity.this, "Something went wrong with scanner", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is intercepted. Every other key goes to the default handling at the
        // end.
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // When the WebView has history, the page is asked for its current frame source.
                // The choice between closing and going back is made later in the async callback,
                // and true is returned at once so the system does not also act on the key.
                if(webView.canGoBack() == true){
                    webView.evaluateJavascript("getFrameSrc()", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // evaluateJavascript hands back the result JSON-encoded, so a string
                            // arrives wrapped in double quotes. Stripping those and the e-menu
                            // domain leaves the relative page name: a quoted domain + "table.aspx"
                            // becomes table.aspx and closes the activity, while any other page
                            // steps back once.
                            String val = value.replaceAll("\"", "");
                            val = val.replaceAll(EzyPosApplication.E_MENU_DOMAIN_URL(), "");
                            Log.d(TAG, "onReceiveValue: " + val);
                            if (val.equals("table.aspx")) {
                                finish();
                            } else {
                                webView.goBack();
                            }
                        }
                    });

                }
                else{
                    // With no web history left, the default back behaviour applies.
                    super.onBackPressed();
                }
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's back-forward list into the same bundle that onCreate and
        // onRestoreInstanceState read from.
        webView.saveState(outState);
    }

    @Override
    public void onPlaceOrder(String orderNo) {
        // Fetches the slip for the placed order, then queues ExtractOrderSlipService with process
        // PLACE_ORDER. The work is queued even when no slip can be printed; only the print flag
        // changes.
        new GETEmenuOrderSlip().requestComplete(this, new GETEmenuOrderSlip.IEmenuOrderSlipCallback() {
            @Override
            public void onEmenuOrderSlipComplete(MdlEmenuTableCart menu) {
                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(EMenuWebActivity.this);
                MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
                boolean isAllowPrintOrderSlip = TerminalAccessControl_Constant.isAllowTerminalAccessControl(dataSqlHelper, TerminalAccessControl_Constant.ETerminalSetting.PRINT_ORDER_SLIP);
                Utils.convertStrToPickerPrinter(Utils.getPickerPrinter(EzyPosApplication.getSharedPreferences()));

                // -1 is read when no Wi-Fi printer has been chosen, and the lookup below may then
                // return null.
                int selectedWifiId = EzyPosApplication.getSharedPreferences().getInt("wifi_printer", -1);
                MdlPrinterWifi printerWifi = PrinterWifi_Constant.getWifiPrinterOnId(dataSqlHelper, selectedWifiId);

                Intent orderSlipService = new Intent(EMenuWebActivity.this, ExtractOrderSlipService.class);
                orderSlipService.putExtra("ExtractOrderSlipService_order", menu.getOrderNo());
                orderSlipService.putExtra("ExtractOrderSlipService_cashier", cashierInfo);
                orderSlipService.putExtra("ExtractOrderSlipService_process", "PLACE_ORDER");
                orderSlipService.putExtra("ExtractOrderSlipService_json_path", menu.getSaveJsonPath());
                // Printing is requested only when a saved Wi-Fi printer exists. Even then it still
                // depends on the terminal's PRINT_ORDER_SLIP access setting; without a printer the
                // flag is forced to false.
                if( printerWifi != null) {
                    orderSlipService.putExtra("ExtractOrderSlipService_print_order_slip", isAllowPrintOrderSlip);
                    orderSlipService.putExtra("ExtractOrderSlipService_printer_wifi", printerWifi);
                } else
                    orderSlipService.putExtra("ExtractOrderSlipService_print_order_slip", false);
                // Queued with the application context rather than this activity.
                ExtractOrderSlipService.enqueueWork(EzyPosApplication.getContext(), orderSlipService);
            }

            @Override
            public void onEmenuOrderSlipEmpty() {

            }
        }, orderNo, true, "NORMAL");
    }

    @Override
    public void onReprintPlaceOrder(String orderNo) {
        // An empty order number skips the request entirely.
        if(orderNo.length() > 0) {
            new GETEmenuOrderSlip().requestComplete(this, new GETEmenuOrderSlip.IEmenuOrderSlipCallback() {
                @Override
                public void onEmenuOrderSlipComplete(MdlEmenuTableCart menu) {
                    DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(EMenuWebActivity.this);
                    MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
                    Utils.convertStrToPickerPrinter(Utils.getPickerPrinter(EzyPosApplication.getSharedPreferences()));

                    int selectedWifiId = EzyPosApplication.getSharedPreferences().getInt("wifi_printer", -1);
                    MdlPrinterWifi printerWifi = PrinterWifi_Constant.getWifiPrinterOnId(dataSqlHelper, selectedWifiId);

                    // A reprint is queued only when a Wi-Fi printer is found, and then printing is
                    // forced on whatever the terminal access setting says. With no printer,
                    // nothing happens.
                    if(printerWifi != null) {
                        Intent orderSlipService = new Intent(EMenuWebActivity.this, ExtractOrderSlipService.class);
                        orderSlipService.putExtra("ExtractOrderSlipService_order", menu.getOrderNo());
                        orderSlipService.putExtra("ExtractOrderSlipService_cashier", cashierInfo);
                        orderSlipService.putExtra("ExtractOrderSlipService_process", "RE_PLACE_ORDER");
                        orderSlipService.putExtra("ExtractOrderSlipService_json_path", menu.getSaveJsonPath());
                        orderSlipService.putExtra("ExtractOrderSlipService_printer_wifi", printerWifi);
                        orderSlipService.putExtra("ExtractOrderSlipService_print_order_slip" , true);
                        ExtractOrderSlipService.enqueueWork(EzyPosApplication.getContext(), orderSlipService);
                    }
                }

                @Override
                public void onEmenuOrderSlipEmpty() {

                }
            }, orderNo, false, "NORMAL");
        }
    }

    @Override
    public void onBillingOrder(String orderNo) {
        // Three outcomes depend on the configured printer type: NONE shows a missing-config toast,
        // WIFI goes on to print, and any other type gets the same message as a missing Wi-Fi
        // printer.
        EPickerPrinter chosenPrint = Utils.convertStrToPickerPrinter(Utils.getPickerPrinter(EzyPosApplication.getSharedPreferences()));

        if(chosenPrint == EPickerPrinter.NONE) {
            Toast.makeText(EMenuWebActivity.this, getString(R.string.message_print_config_not_found), Toast.LENGTH_SHORT).show();
        } else if (chosenPrint == EPickerPrinter.WIFI ) {
            DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(EMenuWebActivity.this);
            int selectedWifiId = EzyPosApplication.getSharedPreferences().getInt("wifi_printer", -1);
            MdlPrinterWifi printerWifi = PrinterWifi_Constant.getWifiPrinterOnId(dataSqlHelper, selectedWifiId);
            // The database is closed before the network chain starts. The callbacks below use only
            // the already-loaded printerWifi.
            dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
            if (printerWifi == null) {
                Toast.makeText(EMenuWebActivity.this, getString(R.string.message_wifi_printer_is_not_being_setup), Toast.LENGTH_SHORT).show();
                return;
            }
            // The requests run in a chain. The printer at the saved IP is checked first; on
            // success the table cart is fetched in "billing" mode, and GETNonEpsonForBilling
            // prints it to that IP with the cashierInfo field. A failed check shows the printer's
            // error message in an alert instead.
            new GetWifiPrinterAvailability().requestComplete(this, new IPrinterCallback() {
                @Override
                public void onSuccessPrinterCallback() {
                        new GETEmenuCartForKitchen().requestComplete(EMenuWebActivity.this, new GETEmenuCartForKitchen.IEmenuCartForKitchen() {
                            @Override
                            public void onReceiveEmenuCartForKitchen(MdlEmenuTableCart tableCart, String typePrint, String ipPrinter, boolean isOutsidePrinter) {
                                new GETNonEpsonForBilling().requestComplete(EMenuWebActivity.this, new GETNonEpsonForBilling.INonEpsonForBilling() {
                                    @Override
                                    public void onDoneNonEpsonForBilling() {

                                    }

                                }, cashierInfo, tableCart, printerWifi.getDeviceIp());
                            }
                        }, orderNo, "billing", printerWifi.getDeviceIp(), false);
                }

                @Override
                public void onFailedPrinterCallback(String ErrMsg) {
                    Utils.showAlert(EMenuWebActivity.this, getString(R.string.note), ErrMsg);
                }
            }, printerWifi.getDeviceIp());
        } else {
            Toast.makeText(EMenuWebActivity.this, getString(R.string.message_wifi_printer_is_not_being_setup), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSettleOrder(String orderNo) {
        // The order number is stored before the cart request, so it is already present when
        // onResume runs after payment.
        SharedPreferences.Editor editor = EzyPosApplication.getSharedPreferences().edit();
        editor.putString(TAG_ORDER_NO_AFTER_PAYMENT, orderNo);
        if(editor.commit())
            editor.apply();

        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(EMenuWebActivity.this);

        int selectedWifiId = EzyPosApplication.getSharedPreferences().getInt("wifi_printer", -1);
        MdlPrinterWifi printerWifi = PrinterWifi_Constant.getWifiPrinterOnId(dataSqlHelper, selectedWifiId);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
        // Unlike billing, settling does not require a printer. When none is set, an empty IP is
        // passed and the cart is still fetched.
        new GETEmenuCartForKitchen().requestComplete(EMenuWebActivity.this, new GETEmenuCartForKitchen.IEmenuCartForKitchen() {
            @Override
            public void onReceiveEmenuCartForKitchen(MdlEmenuTableCart tableCart, String typePrint, String ipPrinter, boolean isOutsidePrinter) {
                // Turns the fetched table cart into a whole POS cart. The receipt ID from that
                // response identifies the sale to the payment screen.
                new POSTeMenuCreateWholeCart().requestComplete(EMenuWebActivity.this,
                        tableCart, new POSTeMenuCreateWholeCart.IeMenuCreateWholeCart() {
                            @Override
                            public void onReceiveEmenuCreateWholeCart(MdlWholePackCart wholePackCart) {
                                SharedPreferences.Editor editor = EzyPosApplication.getSharedPreferences().edit();
                                // The after-payment flag is raised and the payment-done flag
                                // cleared before each launch, so a value from an earlier sale is
                                // not carried over.
                                editor.putBoolean(TAG_AFTER_PAYMENT, true);
                                editor.putBoolean("PosSystemPaymentActivit_Done", false);
                                if(editor.commit())
                                    editor.apply();

                                Intent i = new Intent(EMenuWebActivity.this, PosSystemPaymentActivity.class);
                                i.putExtra("PosSystemPaymentActivit", wholePackCart.getReceiptOut().getReceiptID());
                                // The request code must stay 252 to match the reload branch in
                                // onActivityResult.
                                startActivityForResult(i, 252);
                            }
                        });

            }
        }, orderNo, "billing", printerWifi != null ? printerWifi.getDeviceIp() : "", false);
    }

    @Override
    public void onVoidProduct(String orderNo) {
        // Follows the same fetch-then-queue path as onPlaceOrder, but with "VOID" as both the
        // request mode and the service process. Printing is always off and no printer is looked
        // up.
        new GETEmenuOrderSlip().requestComplete(this, new GETEmenuOrderSlip.IEmenuOrderSlipCallback() {
            @Override
            public void onEmenuOrderSlipComplete(MdlEmenuTableCart menu) {
                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(EMenuWebActivity.this);
                MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
                boolean isAllowPrintOrderSlip = TerminalAccessControl_Constant.isAllowTerminalAccessControl(dataSqlHelper, TerminalAccessControl_Constant.ETerminalSetting.PRINT_ORDER_SLIP);
                Utils.convertStrToPickerPrinter(Utils.getPickerPrinter(EzyPosApplication.getSharedPreferences()));

                Intent orderSlipService = new Intent(EMenuWebActivity.this, ExtractOrderSlipService.class);
                orderSlipService.putExtra("ExtractOrderSlipService_order", menu.getOrderNo());
                orderSlipService.putExtra("ExtractOrderSlipService_cashier", cashierInfo);
                orderSlipService.putExtra("ExtractOrderSlipService_process", "VOID");
                orderSlipService.putExtra("ExtractOrderSlipService_json_path", menu.getSaveJsonPath());
                orderSlipService.putExtra("ExtractOrderSlipService_print_order_slip" , false);
                ExtractOrderSlipService.enqueueWork(EzyPosApplication.getContext(), orderSlipService);
            }

            @Override
            public void onEmenuOrderSlipEmpty() {

            }
        }, orderNo, true, "VOID");
    }

    @Override
    public void onVoidCancelProduct(String orderNo) {
        // Queues work identical to onVoidProduct: process VOID, no printing, and the slip fetched
        // in "VOID" mode.
        new GETEmenuOrderSlip().requestComplete(this, new GETEmenuOrderSlip.IEmenuOrderSlipCallback() {
            @Override
            public void onEmenuOrderSlipComplete(com.dortaren.ezypos_prod.models.e_menu.MdlEmenuTableCart menu) {
                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(EMenuWebActivity.this);
                MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
                boolean isAllowPrintOrderSlip = TerminalAccessControl_Constant.isAllowTerminalAccessControl(dataSqlHelper, TerminalAccessControl_Constant.ETerminalSetting.PRINT_ORDER_SLIP);
                Utils.convertStrToPickerPrinter(Utils.getPickerPrinter(EzyPosApplication.getSharedPreferences()));

                Intent orderSlipService = new Intent(EMenuWebActivity.this, ExtractOrderSlipService.class);
                orderSlipService.putExtra("ExtractOrderSlipService_order", menu.getOrderNo());
                orderSlipService.putExtra("ExtractOrderSlipService_cashier", cashierInfo);
                orderSlipService.putExtra("ExtractOrderSlipService_process", "VOID");
                orderSlipService.putExtra("ExtractOrderSlipService_json_path", menu.getSaveJsonPath());
                orderSlipService.putExtra("ExtractOrderSlipService_print_order_slip" , false);
                ExtractOrderSlipService.enqueueWork(EzyPosApplication.getContext(), orderSlipService);

            }

            @Override
            public void onEmenuOrderSlipEmpty() {

            }
        }, orderNo, true, "VOID");
    }

    @Override
    public void onScanBarcodeQr() {
        // Starts the scanner in the portrait capture activity with orientation locked, all barcode
        // formats and a beep. Its result comes back to onActivityResult under
        // REQUEST_SCAN_WEB_VIEW and is forwarded to the page.
        IntentIntegrator i = new IntentIntegrator(this);
        i.setPrompt(getString(R.string.lbl_scan));
        i.setRequestCode(REQUEST_SCAN_WEB_VIEW);
        i.setOrientationLocked(true);
        i.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        i.setBeepEnabled(true);
        i.setBarcodeImageEnabled(true);
        i.setCaptureActivity(CaptureActivityPotrait.class);
        i.initiateScan();
    }
    /**
     * No action is taken when the page reports a dismiss.
     */
    @Override
    public void onDismiss() {

    }

    /**
     * No action is taken on the branch-manager connection event.
     */
    @Override
    public void onWebSocketConnected() {

    }
}

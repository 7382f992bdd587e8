/*
 * Background job that fetches an e-menu order by order number and routes it to kitchen printing by
 * print type. `onHandleWork` reads the order number, print type and outside-printer flag from the
 * intent. It takes the printer IP from the intent or, failing that, from the saved Wi-Fi printer,
 * then starts `GETEmenuCartForKitchen` with this service as listener.
 * `onReceiveEmenuCartForKitchen` receives the cart and acts on the print type. "place_order"
 * queues `ServicePlaceOrderEMenu` and may print an order slip, "void_product" queues
 * `ServiceVoidProductEMenu`, and "place_order_reprint" reprints the slip. Each path opens its own
 * database helper and closes it before returning.
 */
package com.dortaren.ezypos_prod.ezypos_module.e_menu_module.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.ezypos_module.e_menu_module.request.GETEmenuCartForKitchen;
import com.dortaren.ezypos_prod.helper.EPickerPrinter;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuTableCart;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterWifi;
import com.dortaren.ezypos_prod.printer_module.service_request.ServicePlaceOrderEMenu;
import com.dortaren.ezypos_prod.printer_module.service_request.ServiceVoidProductEMenu;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.e_menu.GETNonEpsonForOrderSlip;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.e_menu.GETNonEpsonForPlaceOrder;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.TerminalAccessControl_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.printer_package.PrinterWifi_Constant;

public class ServiceEmenuCartForKitchen extends JobIntentService implements GETEmenuCartForKitchen.IEmenuCartForKitchen,
        GETNonEpsonForPlaceOrder.INonEpsonForPlaceOrder {
    private static final String TAG = "ServiceEmenuCartForKitc";
    /**
     * The fixed job ID passed with every enqueue of this service, as JobIntentService requires one
     * ID per service class.
     */
    public static final int JOB_ID = 13286;
    private static final String TAG_INTENT_FILTER = "com.dortaren.ezypos.ServiceEmenuCartForKitc";
    /**
     * Intent extra keys read by `onHandleWork`; callers must use these same keys when building the
     * work intent.
     */
    public static final String TAG_ORDER_NO = "ServiceEmenuCartForKitc_order_no";
    public static final String TAG_TYPE_PRINT = "ServiceEmenuCartForKitc_type_print";
    public static final String TAG_IP_PRINTER = "ServiceEmenuCartForKitc_ip_printer";
    public static final String TAG_IP_PRINTER_OUTSIDE = "ServiceEmenuCartForKitc_ip_printer_outside";

    public ServiceEmenuCartForKitchen() {
    }

    /**
     * Entry point for callers: queues the intent as work for this service under `JOB_ID`.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, ServiceEmenuCartForKitchen.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String order_no = intent.getStringExtra(TAG_ORDER_NO);
        String type_print = intent.getStringExtra(TAG_TYPE_PRINT);
        // A missing flag defaults to false, meaning the in-house printer path.
        boolean isOutsidePrinter = intent.getBooleanExtra(TAG_IP_PRINTER_OUTSIDE, false);
        // Stays empty when no IP extra is given and the picked printer type is not WIFI.
        String ipPrinter = "";
        // An IP passed in the intent takes priority over the stored printer setting.
        if (intent.getStringExtra(TAG_IP_PRINTER) != null) {
            ipPrinter = intent.getStringExtra(TAG_IP_PRINTER);
        } else {
            // Reads the printer type chosen in shared preferences; only the WIFI type leads to an
            // IP lookup.
            String pickerPrinter = Utils.getPickerPrinter(EzyPosApplication.getSharedPreferences());
            EPickerPrinter selectedPickerPrinter = Utils.convertStrToPickerPrinter(pickerPrinter);
            if (selectedPickerPrinter == EPickerPrinter.WIFI) {
                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(ServiceEmenuCartForKitchen.this);
                // Reads the ID saved under "wifi_printer". If none was saved, -1 is used for the
                // lookup, and a missing printer record leaves the IP as an empty string.
                int selectedWifiId = EzyPosApplication.getSharedPreferences().getInt("wifi_printer", -1);
                MdlPrinterWifi printerWifi = PrinterWifi_Constant.getWifiPrinterOnId(dataSqlHelper, selectedWifiId);
                if (printerWifi != null) {
                    ipPrinter = printerWifi.getDeviceIp();
                }
                // Closed here, before the cart request starts, because the callback opens its own
                // helper.
                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
            }
        }

        GETEmenuCartForKitchen getEmenuCartForKitchen = new GETEmenuCartForKitchen();
        // This service is the listener, so the result arrives in `onReceiveEmenuCartForKitchen`,
        // along with the print type, IP and flag passed here.
        getEmenuCartForKitchen.requestComplete(null, ServiceEmenuCartForKitchen.this,
                order_no, type_print, ipPrinter, isOutsidePrinter);
    }

    @Override
    public void onReceiveEmenuCartForKitchen(MdlEmenuTableCart tableCart, String typePrint, String ipPrinter, boolean isOutsidePrinter) {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(ServiceEmenuCartForKitchen.this);
        MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
        // Read for every print type, but consulted only when a place order goes to the in-house
        // printer.
        boolean   isAllowPrintOrderSlip = TerminalAccessControl_Constant.isAllowTerminalAccessControl(dataSqlHelper,
                TerminalAccessControl_Constant.ETerminalSetting.PRINT_ORDER_SLIP);
        // `typePrint` must be non-null. Any value other than the three handled here prints
        // nothing, though the database is still closed.
        if (typePrint.equals("place_order")) {
            /*Send Print Request*/
            Intent servicePlaceOrderEmenu = new Intent(ServiceEmenuCartForKitchen.this, ServicePlaceOrderEMenu.class);
            servicePlaceOrderEmenu.putExtra("ServicePlaceOrder_cashier", cashierInfo);
            servicePlaceOrderEmenu.putExtra("ServicePlaceOrder_cart", tableCart);
            // The place-order job is given an empty IP rather than the `ipPrinter` resolved
            // earlier.
            servicePlaceOrderEmenu.putExtra("ServicePlaceOrder_ip", "");
            ServicePlaceOrderEMenu.enqueueWork(ServiceEmenuCartForKitchen.this, servicePlaceOrderEmenu);

            /*Send Order Slip Request*/
            if (!isOutsidePrinter) {
                 /*Place Print Order Slip*/
                if (isAllowPrintOrderSlip) {
                    new GETNonEpsonForOrderSlip().requestComplete(ServiceEmenuCartForKitchen.this,
                            tableCart, ipPrinter, false);
                }
            } else {
                new GETNonEpsonForOrderSlip().requestComplete(ServiceEmenuCartForKitchen.this,
                        tableCart, ipPrinter, false);
            }
        } else if (typePrint.equals("void_product")) {
            // The void path queues only the void print job and prints no order slip.
            Intent serviceVoidProductEMenu = new Intent(ServiceEmenuCartForKitchen.this, ServiceVoidProductEMenu.class);
            serviceVoidProductEMenu.putExtra("ServiceVoidProductEMenu_cashier", cashierInfo);
            serviceVoidProductEMenu.putExtra("ServiceVoidProductEMenu_cart", tableCart);
            ServiceVoidProductEMenu.enqueueWork(ServiceEmenuCartForKitchen.this, serviceVoidProductEMenu);
        } else if (typePrint.equals("place_order_reprint")) {
            /*Reprint Order Slip*/
            String pickerPrinter = Utils.getPickerPrinter(EzyPosApplication.getSharedPreferences());
            EPickerPrinter selectedPickerPrinter = Utils.convertStrToPickerPrinter(pickerPrinter);
            if (selectedPickerPrinter == EPickerPrinter.WIFI) {
                int selectedWifiId = EzyPosApplication.getSharedPreferences().getInt("wifi_printer", -1);
                MdlPrinterWifi printerWifi = PrinterWifi_Constant.getWifiPrinterOnId(dataSqlHelper, selectedWifiId);
                if (printerWifi != null) {
                    // The last argument is true here, unlike the false used for normal place-order
                    // slips.
                    new GETNonEpsonForOrderSlip().requestComplete(ServiceEmenuCartForKitchen.this,
                            tableCart, printerWifi.getDeviceIp(), true);
                }
            }
        }
        // Closes the helper opened at the start of this callback, whichever branch ran.
        dataSqlHelper.closeDatabase(dataSqlHelper, String.format("%s: onReceiveEmenuCartForKitchen", "ServiceEmenuCartForKitchen"));
    }

    @Override
    public void onDoneNonEpsonForPlaceOrder() {
        // Only logs the completion; no further work follows.
        Log.d(TAG, "onDoneNonEpsonForPlaceOrder: ");
    }
}

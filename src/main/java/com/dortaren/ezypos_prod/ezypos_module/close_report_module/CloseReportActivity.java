/*
 * Builds the close-the-day screen. A loader fills a list of the sales not yet closed, and reload()
 * tells that loader to run again after each change. Closing the day first uploads pending sales
 * through POSTSales. Only in that upload's completion callback are pending float entries uploaded
 * and the close request sent. The close and X-report callbacks, and receipt reprints, read the
 * chosen printer type from shared preferences. They send the report to a Bluetooth job intent or
 * to a Wi-Fi printer's IP. Opening a receipt gives reprint, refresh and exchange paths. The
 * exchange path leads to the payment screen and reloads the list when it returns OK.
 */
package com.dortaren.ezypos_prod.ezypos_module.close_report_module;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.dialog.float_maintenance.FloatMaintenanceDialog;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.adapter.CloseReportAdapter;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.dialog.ViewReceiptDialog;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.helper.EActionOnClose;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.helper.IPOSTCloseReport;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.request.GETXReport;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.request.POSTCloseReport;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.request.POSTSales;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.request.loader.LoaderHistoryPaidSales;
import com.dortaren.ezypos_prod.ezypos_module.exchange_item_module.ProductExchangeCartDialog;
import com.dortaren.ezypos_prod.helper.BetterActivityResult;
import com.dortaren.ezypos_prod.helper.EPickerPrinter;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.UtilsWholeCart;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlDataCloseReport;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlFloatMaintenance;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterWifi;
import com.dortaren.ezypos_prod.pos_system.PosSystemPaymentActivity;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.request.GETBluetoothNonEpsonRequestForSale;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.request.job_intent.PrinterBluetoothCloseJobIntent;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.request.job_intent.PrinterBluetoothX_ReportJobIntent;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.post_cart.GETNonEpsonRequestForCloseReport;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.post_cart.GETNonEpsonRequestForSale;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.post_cart.GETNonEpsonRequestForXReport;
import com.dortaren.ezypos_prod.request.POSTFloatMaintenance;
import com.dortaren.ezypos_prod.request.POSTPendingFloatMaintenance;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.others.FloatMaintenance_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.printer_package.PrinterBluetooth_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.printer_package.PrinterWifi_Constant;

import java.util.List;

/**
 * Close-the-day screen: lists the sales not yet closed, uploads pending sales and closes the day,
 * prints the X-report, takes float cash in or out, and opens a receipt for reprint, refund or
 * exchange. Reports go to the printer picked in shared preferences.
 */
public class CloseReportActivity extends AppCompatActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<List<MdlWholePackCart>>, CloseReportAdapter.IRePrintReceipt,
        IPOSTCloseReport, GETXReport.IXReport, FloatMaintenanceDialog.IFloatMaintenanceDialog {
    private static final String TAG = "CloseReportActivity";
    /**
     * Owned by this activity and also handed to the receipt dialog's refresh path, which swaps
     * single receipts inside it.
     */
    private CloseReportAdapter adapter;
    /**
     * Shown only when the loader returns no sales.
     */
    private View llNoSales;
    /**
     * Kept so reload() can tell it the content changed.
     */
    private LoaderHistoryPaidSales loaderHistoryPaidSales;
    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the activity result API requires.
     */
    protected final BetterActivityResult<Intent, ActivityResult> activityLauncher = BetterActivityResult.registerActivityForResult(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_close_report);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(getString(R.string.cr_title_close_report));

        findViewById(R.id.btn_close_report).setOnClickListener(this);
        findViewById(R.id.btn_x_report).setOnClickListener(this);
        findViewById(R.id.btn_float_in).setOnClickListener(this);
        findViewById(R.id.btn_float_out).setOnClickListener(this);
        llNoSales = findViewById(R.id.ll_no_sales);

        RecyclerView listView = findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new CloseReportAdapter(this, listView, this);
        listView.setAdapter(adapter);

        // initLoader returns the existing loader after a configuration change instead of making a
        // new one. Results arrive in onLoadFinished.
        loaderHistoryPaidSales = (LoaderHistoryPaidSales) LoaderManager.getInstance(this).initLoader(LoaderHistoryPaidSales.TAG_REQUEST, null, this);
    }

    /**
     * Each call opens the database, reads the current cashier and closes it. Callers get a fresh
     * read every time.
     */
    MdlCashierInfo getCashier() {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
        return cashierInfo;
    }

    void reload() {
        // onContentChanged makes a started loader load again, and the new list arrives in
        // onLoadFinished.
        loaderHistoryPaidSales.onContentChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close_report:
                onAction(EActionOnClose.CLOSE);
                break;
            case R.id.btn_x_report:
                new GETXReport().requestComplete(this, this);
                break;
            case R.id.btn_float_in:
            case R.id.btn_float_out:
                FloatMaintenanceDialog floatMaintenanceDialog = new FloatMaintenanceDialog();
                Bundle bundle = new Bundle();
                // The float dialog reads its direction from its own TAG key: "IN" for the float-in
                // button and "OUT" for the float-out button.
                bundle.putString(FloatMaintenanceDialog.TAG, v.getId() == R.id.btn_float_in ? "IN" : "OUT");
                floatMaintenanceDialog.setArguments(bundle);
                // Back press and outside taps do not close it. It ends through its done or skip
                // callback, handled further down in this class.
                floatMaintenanceDialog.setCancelable(false);
                floatMaintenanceDialog.setUp(getCashier(), false, this);
                floatMaintenanceDialog.show(getSupportFragmentManager().beginTransaction(), FloatMaintenanceDialog.TAG);
                break;
        }
    }

    /**
     * Pending sales and float cash are uploaded first; the day is closed only once no sale is left
     * pending.
     */
    void onAction(EActionOnClose action) {
        // The cashier and member id are read once and reused by both the sales upload and the
        // close request. The member id is "" when none is saved.
        MdlCashierInfo cashierInfo = getCashier();
        String memberId = EzyPosApplication.getSharedPreferences().getString("MEMBER_ID", "");
        // The close decision is made only inside onCompletePOSTSales, after the upload has run.
        // onNotFullCompleteUploadSale just refreshes the list, so a partial upload never closes
        // the day.
        new POSTSales().requestComplete("", memberId, cashierInfo, this, new POSTSales.ICompletePOSTSales() {
            @Override
            public void onCompletePOSTSales() {
                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(CloseReportActivity.this);
                // Both counts are read after the upload. Receipts still in PAID status at this
                // point count as pending sales.
                boolean isPendingFloat = FloatMaintenance_Constant.getFloatMaintenanceNotUpload(dataSqlHelper).size() > 0;
                boolean isPendingSale = CartReceipt_Constant.getReceiptOnStatus(dataSqlHelper, CartReceipt_Constant.STATUS_RECEIPT.PAID).size() > 0;
                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
                // The float upload is started here, and the close request below does not wait for
                // it.
                if (isPendingFloat)
                    new POSTPendingFloatMaintenance().requestComplete(CloseReportActivity.this, cashierInfo);
                // The list is reloaded whatever the outcome, so uploaded sales are reflected
                // before any close.
                reload();
                // An action other than CLOSE stops after the upload and reload. With CLOSE, one
                // receipt left in PAID is enough to skip closing.
                if (action == EActionOnClose.CLOSE && !isPendingSale)
                    new POSTCloseReport().requestComplete(CloseReportActivity.this, CloseReportActivity.this, memberId);
            }

            @Override
            public void onNotFullCompleteUploadSale() {
                reload();
            }
        });
    }

    @Override
    public void onCloseReport(MdlDataCloseReport closingReport) {
        // The list is reloaded before printing, so it is refreshed even when no printer is set up.
        reload();
        MdlCashierInfo cashierInfo = getCashier();
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        // The printer type saved in shared preferences picks the path. Bluetooth queues a job
        // intent with the saved Bluetooth printer. Wi-Fi sends to the saved printer's IP. Any
        // other value prints nothing.
        switch (Utils.convertStrToPickerPrinter(Utils.getPickerPrinter(EzyPosApplication.getSharedPreferences()))) {
            case BLUETOOTH:
                Intent intentB = new Intent(EzyPosApplication.getContext(), PrinterBluetoothCloseJobIntent.class);
                // These extra keys are plain string literals, so renaming one means changing the
                // code that reads the intent too.
                intentB.putExtra("PrinterBluetoothJobInte", PrinterBluetooth_Constant.getPrinterB(dataSqlHelper));
                intentB.putExtra("PrinterBluetoothCloseJo_cashier", cashierInfo);
                intentB.putExtra("PrinterBluetoothCloseJo_report", closingReport);
                // false goes under the re-print key for a fresh close. The receipt reprint path
                // below passes true to its own request instead.
                intentB.putExtra("PrinterBluetoothCloseJo_is_re-print", false);
                PrinterBluetoothCloseJobIntent.enqueueWork(EzyPosApplication.getContext(), intentB);
                break;
            case WIFI:
                MdlPrinterWifi printerWifi = getPrinterWifi(dataSqlHelper);
                // With no Wi-Fi printer found, a toast is shown and the switch is left. The
                // database is still closed after the switch.
                if (printerWifi == null) {
                    Toast.makeText(CloseReportActivity.this, getString(R.string.message_wifi_printer_is_not_being_setup), Toast.LENGTH_SHORT).show();
                    break;
                }
                // Both printing outcomes are ignored. This screen neither retries nor reports a
                // failed close-report print.
                new GETNonEpsonRequestForCloseReport().requestComplete(this, new GETNonEpsonRequestForCloseReport.INonEpsonRequestForCloseReport() {
                    @Override
                    public void onNotCompleteNonEpsonRequestForCloseReport() {
                    }

                    @Override
                    public void onCompleteNonEpsonRequestForCloseReport() {
                    }
                }, printerWifi.getDeviceIp(), cashierInfo, closingReport, false);
                break;
            default:
                break;
        }
        // One helper serves the whole switch and is closed once, after every branch including the
        // early break.
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
    }

    @Override
    public void onRetry(int closingNo) {
    }

    @Override
    public void onXReportCallback(MdlDataCloseReport data) {
        // Same printer choice as the close report, but with the X-report's own job intents and
        // extra keys.
        MdlCashierInfo cashierInfo = getCashier();
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        switch (Utils.convertStrToPickerPrinter(Utils.getPickerPrinter(EzyPosApplication.getSharedPreferences()))) {
            case BLUETOOTH:
                Intent intentB = new Intent(EzyPosApplication.getContext(), PrinterBluetoothX_ReportJobIntent.class);
                intentB.putExtra("PrinterBluetoothJobInte", PrinterBluetooth_Constant.getPrinterB(dataSqlHelper));
                intentB.putExtra(PrinterBluetoothX_ReportJobIntent.TAG_CASHIER, cashierInfo);
                intentB.putExtra(PrinterBluetoothX_ReportJobIntent.TAG_REPORT, data);
                PrinterBluetoothX_ReportJobIntent.enqueueWork(EzyPosApplication.getContext(), intentB);
                break;
            case WIFI:
                MdlPrinterWifi printerWifi = getPrinterWifi(dataSqlHelper);
                if (printerWifi == null) {
                    Toast.makeText(CloseReportActivity.this, getString(R.string.message_wifi_printer_is_not_being_setup), Toast.LENGTH_SHORT).show();
                    break;
                }
                // Unlike the close report, the Wi-Fi X-report is queued as background work, with
                // the cashier, report and printer IP carried in the intent.
                Intent intentW = new Intent(EzyPosApplication.getContext(), GETNonEpsonRequestForXReport.class);
                intentW.putExtra(GETNonEpsonRequestForXReport.TAG_CASHIER_INFO, cashierInfo);
                intentW.putExtra(GETNonEpsonRequestForXReport.TAG_REPORT, data);
                intentW.putExtra(GETNonEpsonRequestForXReport.TAG_PRINTER, printerWifi.getDeviceIp());
                GETNonEpsonRequestForXReport.enqueueWork(EzyPosApplication.getContext(), intentW);
                break;
            default:
                break;
        }
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
    }

    MdlPrinterWifi getPrinterWifi(DownloadedDataSqlHelper dataSqlHelper) {
        // The printer is looked up by the id saved under "wifi_printer", or -1 when none is saved.
        // Every caller treats a null result as "no Wi-Fi printer set up" and shows a toast.
        return PrinterWifi_Constant.getWifiPrinterOnId(dataSqlHelper, EzyPosApplication.getSharedPreferences().getInt("wifi_printer", -1));
    }

    @Override
    public void onDoneFloatMaintenanceDialog(MdlCashierInfo cashierInfo, MdlFloatMaintenance mdlFloatMaintenance) {
        // The float entry is posted with an empty completion callback. The screen does nothing
        // more after the upload.
        new POSTFloatMaintenance().requestComplete(this, () -> {
        }, cashierInfo, mdlFloatMaintenance);
    }

    @Override
    public void onSkipFloatMaintenanceDialog() {
    }

    @Override
    public void onRePrintReceipt(MdlWholePackCart oldCart) {
        // The receipt dialog gets the cart, the refund flag and a callback covering reprint,
        // refresh and exchange. It is not cancelable.
        ViewReceiptDialog viewReceipt = new ViewReceiptDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ViewReceiptDialog.TAG, oldCart);
        bundle.putBoolean(ViewReceiptDialog.TAG_REFUND, true);
        viewReceipt.setArguments(bundle);
        viewReceipt.setCancelable(false);
        viewReceipt.setCallback(new ViewReceiptDialog.IViewReceipt() {
            @Override
            public void onViewReceiptRePrint(MdlWholePackCart cart) {
                MdlCashierInfo cashierInfo = getCashier();
                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(CloseReportActivity.this);
                switch (Utils.convertStrToPickerPrinter(Utils.getPickerPrinter(EzyPosApplication.getSharedPreferences()))) {
                    case BLUETOOTH:
                        // Bluetooth prints straight to the saved printer's address. The last
                        // argument true marks this as a reprint, as on the Wi-Fi path.
                        new GETBluetoothNonEpsonRequestForSale().requestComplete(CloseReportActivity.this, null, PrinterBluetooth_Constant.getPrinterB(dataSqlHelper).getAddress(), cashierInfo, cart, true);
                        break;
                    case WIFI:
                        MdlPrinterWifi printerWifi = getPrinterWifi(dataSqlHelper);
                        if (printerWifi == null) {
                            Toast.makeText(CloseReportActivity.this, getString(R.string.message_wifi_printer_is_not_being_setup), Toast.LENGTH_SHORT).show();
                            break;
                        }
                        new GETNonEpsonRequestForSale().requestComplete(CloseReportActivity.this, new GETNonEpsonRequestForSale.INonEpsonRequestForSale() {
                            @Override
                            public void onNotCompleteNonEpsonRequestForSale() {
                            }

                            @Override
                            public void onCompleteNonEpsonRequestForSale(boolean isRePrint) {
                            }
                        }, printerWifi.getDeviceIp(), cashierInfo, cart, true);
                        break;
                    default:
                        break;
                }
                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
                // The dialog's actions are switched back on once the print has been started,
                // whichever branch ran, including a missing printer.
                viewReceipt.enableAction(true);
            }

            @Override
            public void onRefreshViewReceiptRePrint(String receiptID) {
                // The receipt is reread from the database and replaced in the list. A change made
                // in the dialog, such as a refund, shows without a full reload.
                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(CloseReportActivity.this);
                MdlWholePackCart cart = UtilsWholeCart.getCart(dataSqlHelper, receiptID);
                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
                adapter.onRefreshItem(cart);
            }

            @Override
            public void onExchangeItemViewReceipt(String receiptID) {
                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(CloseReportActivity.this);
                // Every receipt still ONGOING is deleted before the exchange starts. The exchange
                // then begins with no other open cart in the database.
                for (MdlCartReceipt receipt : CartReceipt_Constant.getReceiptOnStatus(dataSqlHelper, CartReceipt_Constant.STATUS_RECEIPT.ONGOING)) {
                    CartReceipt_Constant.deleteReceiptRecordOnId(dataSqlHelper, receipt.getReceiptID());
                }
                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
                onStartExchangeItem(receiptID);
            }
        });
        viewReceipt.show(getSupportFragmentManager().beginTransaction(), ViewReceiptDialog.TAG);
    }

    /**
     * The exchange dialog gets the original receipt id under its TAG key and cannot be cancelled
     * by back press or outside tap.
     */
    void onStartExchangeItem(String receiptID) {
        ProductExchangeCartDialog productExchangeCart = new ProductExchangeCartDialog();
        productExchangeCart.setCancelable(false);
        Bundle bundle = new Bundle();
        bundle.putString(ProductExchangeCartDialog.TAG, receiptID);
        productExchangeCart.setArguments(bundle);
        productExchangeCart.setCallback(() -> {
            Intent i = new Intent(CloseReportActivity.this, PosSystemPaymentActivity.class);
            // The payment screen gets whatever receipt id is saved under "curr_receipt_id" when
            // this callback runs, or "" if none is saved.
            i.putExtra("PosSystemPaymentActivit", EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", ""));
            activityLauncher.launch(i, result -> {
                // Only RESULT_OK closes the exchange dialog and reloads the sales. Any other
                // result leaves the exchange dialog open.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    productExchangeCart.dismissExchange();
                    reload();
                }
            });
        });
        productExchangeCart.show(getSupportFragmentManager().beginTransaction(), ProductExchangeCartDialog.TAG);
    }

    @Override
    public void onSetHeightListReceiptFromAdapter(int heightExpand) {
    }

    @NonNull
    @Override
    public Loader<List<MdlWholePackCart>> onCreateLoader(int id, @Nullable Bundle args) {
        // The loader's id and arguments are not used. Every creation gives the same paid-sales
        // loader.
        return new LoaderHistoryPaidSales(this);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<MdlWholePackCart>> loader, List<MdlWholePackCart> data) {
        // The adapter takes the list as given, and the empty view follows its size.
        adapter.setListItem(data);
        llNoSales.setVisibility(data.size() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<MdlWholePackCart>> loader) {
    }
}

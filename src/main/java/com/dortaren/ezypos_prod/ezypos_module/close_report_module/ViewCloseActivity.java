/*
 * Shows past close reports a page at a time, lets each one expand to show its sales, and reprints
 * either a single sale receipt or a whole close report on the printer type saved in shared
 * preferences. Two loaders share this activity's LoaderManager: the history loader sends pages of
 * reports to onLoadFinished, which moves the paging offset on by 50 and shows or hides the
 * load-more row, and the sales loader answers adapter requests for one closing number. The adapter
 * calls back into the activity to load sales, to resize the list and to reprint. The list height
 * is set explicitly by an animation, from a cached row height plus the heights of any open
 * sections. The receipt dialog can also start an item exchange that ends in the payment activity,
 * after which the history is loaded again.
 */
package com.dortaren.ezypos_prod.ezypos_module.close_report_module;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.dialog.TerminalProfileDialog;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.adapter.CloseReportAdapter;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.adapter.view_close_report.ViewCloseReportCloseReportAdapter;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.dialog.FilterCloseReportDialog;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.dialog.ViewReceiptDialog;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.helper.IPOSTCloseReport;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.request.GETCloseReportOnCloseNo;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.request.loader.LoaderHistoryCloseSales;
import com.dortaren.ezypos_prod.ezypos_module.exchange_item_module.ProductExchangeCartDialog;
import com.dortaren.ezypos_prod.helper.BetterActivityResult;
import com.dortaren.ezypos_prod.helper.EPickerPrinter;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.UtilsWholeCart;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.close_report.MdlCloseReport;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlDataCloseReport;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterBluetooth;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterWifi;
import com.dortaren.ezypos_prod.pos_system.PosSystemPaymentActivity;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.request.GETBluetoothNonEpsonRequestForSale;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.request.job_intent.PrinterBluetoothCloseJobIntent;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.post_cart.GETNonEpsonRequestForCloseReport;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.post_cart.GETNonEpsonRequestForSale;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.printer_package.PrinterBluetooth_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.printer_package.PrinterWifi_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.request.LoaderSalesOnClosingNo;

import java.util.List;

/**
 * Acts as the history loader's callbacks and as both adapter callback interfaces, so the adapter
 * reaches loading, resizing and reprinting only through the methods below.
 */
public class ViewCloseActivity extends AppCompatActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<List<MdlCloseReport>>, ViewCloseReportCloseReportAdapter.IViewCloseReportCloseReport, CloseReportAdapter.IRePrintReceipt {
    private static final String TAG = "ViewCloseActivity";
    private RelativeLayout llMainView;
    private LinearLayout llProgressBar;
    private LinearLayout llNoSales;
    private ProgressBar progressBar;
    private RecyclerView listView;
    /**
     * Shown only while the last history page returned rows; tapping it asks the loader for the
     * next page.
     */
    private RelativeLayout llLoadMore;
    private ViewCloseReportCloseReportAdapter closeReportAdapter;
    private DownloadedDataSqlHelper dataSqlHelper;
    /**
     * Kept so later pages can be requested and the paging offset read or changed directly, instead
     * of going through the LoaderManager again.
     */
    private LoaderHistoryCloseSales loaderHistoryCloseSales;
    /**
     * Built in a field initializer, so it exists before onCreate runs; onStartExchangeItem uses it
     * to start the payment activity and receive its result.
     */
    protected final BetterActivityResult<Intent, ActivityResult> activityLauncher = BetterActivityResult.registerActivityForResult(this);
    private LoaderSalesOnClosingNo loaderSalesOnClosingNo;
    /**
     * Written by the progress thread and reset by startLoading; it cycles from 0 to 98 and is
     * posted to the progress bar.
     */
    private int statusProgress = 0;
    /**
     * Null means no animation thread exists; startLoading(false) interrupts the thread and sets
     * this back to null, so the next startLoading(true) builds a fresh thread.
     */
    private Thread threadProgressBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_close);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The logo is decoded from resources and resized through Utils.resizeBitmap with 300
            // before it becomes the action bar icon.
            Bitmap b = Utils.resizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.small_logo), 300);
            Drawable draw = new BitmapDrawable(getResources(), b);
            getSupportActionBar().setIcon(draw);
            getSupportActionBar().setTitle("  "+getString(R.string.app_name));
        }

        this.llProgressBar = (LinearLayout) findViewById(R.id.ll_progress_bar);
        this.progressBar = (ProgressBar) findViewById(R.id.progress);
        this.llProgressBar.setVisibility(View.GONE);

        this.llLoadMore = (RelativeLayout) findViewById(R.id.ll_load_more);
        this.llLoadMore.setVisibility(View.GONE);
        this.llLoadMore.setOnClickListener(this);
        findViewById(R.id.ll_action_filter).setOnClickListener(this);

        this.dataSqlHelper = new DownloadedDataSqlHelper(this);
        this.llMainView = (RelativeLayout) findViewById(R.id.ll_main_view);
        this.listView = (RecyclerView) findViewById(R.id.list_view);
        this.llNoSales = (LinearLayout) findViewById(R.id.ll_no_sales);
        this.llNoSales.setVisibility(View.GONE);

        this.listView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        this.listView.setHasFixedSize(true);
        this.closeReportAdapter = new ViewCloseReportCloseReportAdapter(this, this, this);
        this.listView.setAdapter(this.closeReportAdapter);

        if (savedInstanceState == null) {
            EPickerPrinter printer = Utils.convertStrToPickerPrinter(Utils.getPickerPrinter(EzyPosApplication.getSharedPreferences()));
            switch (printer) {
                case BLUETOOTH:
                default:
                    break;
                case WIFI:
                    break;
            }
        }

        // LoaderHistoryCloseSales.TAG_REQUEST and LoaderSalesOnClosingNo.TAG_REQUEST must stay
        // distinct: both loaders share this activity's LoaderManager, and the same id would return
        // the other loader and fail the cast.
        this.loaderHistoryCloseSales = (LoaderHistoryCloseSales) LoaderManager.getInstance(this).initLoader(LoaderHistoryCloseSales.TAG_REQUEST, null, this);
        // The progress animation starts before the first page is requested, and onLoadFinished
        // stops it when the page arrives.
        this.startLoading(true);
        this.loaderHistoryCloseSales.startLoading();

        // The sales loader is set up last; it returns data only after onLoadCloseReportSales asks
        // it for a closing number.
        this.initLoaderCloseReport();
    }

    /**
     * Registers the second loader with its own anonymous callbacks, because the activity itself
     * already handles close-report lists with a different element type.
     */
    void initLoaderCloseReport() {
        this.loaderSalesOnClosingNo = (LoaderSalesOnClosingNo) LoaderManager.getInstance(this).initLoader(LoaderSalesOnClosingNo.TAG_REQUEST, null, new LoaderManager.LoaderCallbacks<List<MdlWholePackCart>>() {
            @NonNull
            @Override
            public Loader<List<MdlWholePackCart>> onCreateLoader(int id, @Nullable Bundle args) {
                return new LoaderSalesOnClosingNo(ViewCloseActivity.this);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<List<MdlWholePackCart>> loader, List<MdlWholePackCart> data) {
                // An empty result is ignored. Otherwise the closing number is read from the first
                // cart's receipt and the whole list is handed to the adapter under that number, so
                // every cart in one result is treated as belonging to the same closing.
                if (data.size() > 0) {
                    MdlCartReceipt receipt = data.get(0).getReceiptOut();
                    closeReportAdapter.updateSalesItem(receipt.getClosingNo(), data);
                }
            }

            @Override
            public void onLoaderReset(@NonNull Loader<List<MdlWholePackCart>> loader) {

            }
        });
    }

    /**
     * true resets the counter, shows the progress row and starts the animation thread; false
     * interrupts the thread, drops it and hides the row.
     */
    public void startLoading(boolean isStartLoading) {
        if (isStartLoading) {
            this.statusProgress = 0;
            this.llProgressBar.setVisibility(View.VISIBLE);
            if (this.threadProgressBar == null) {
                this.threadProgressBar = new Thread(() -> {
                    // The counter goes back to 0 on reaching 99, so it never reaches 100 and the
                    // loop ends only when the thread is interrupted. At 16 ms per step, one sweep
                    // from 0 to 98 takes about 1.6 seconds.
                    while (statusProgress < 100) {
                        statusProgress++;
                        if (statusProgress == 99) {
                            statusProgress = 0;
                        }
                        // The worker thread may not touch views, so each value is posted to the
                        // main looper.
                        new Handler(Looper.getMainLooper()).post(() -> progressBar.setProgress(statusProgress));

                        try {
                            Thread.sleep(16);
                        } catch (InterruptedException ex) {
                            // The interrupt flag is restored and the loop ends; this is the normal
                            // exit when startLoading(false) interrupts the thread.
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                });
            }
            this.threadProgressBar.start();
        } else {
            this.statusProgress = 0;
            if (this.threadProgressBar != null) {
                this.threadProgressBar.interrupt();
                this.threadProgressBar = null;
            }
            this.llProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Every item of the shared main menu is shown except action_other_setting, which this
        // screen hides.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.action_other_setting) {
                menu.getItem(i).setVisible(false);
            } else {
                menu.getItem(i).setVisible(true);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_profile) {
            TerminalProfileDialog terminalProfile = new TerminalProfileDialog();
            terminalProfile.setCancelable(true);
            terminalProfile.show(getSupportFragmentManager().beginTransaction(), "TerminalProfileDialog");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_load_more:
                // The row is hidden before the request, so it cannot be tapped again while the
                // page loads; onLoadFinished shows it again if more rows came back.
                this.llLoadMore.setVisibility(View.GONE);
                this.startLoading(true);
                this.loaderHistoryCloseSales.startLoading();
                break;
            case R.id.ll_action_filter:
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                FilterCloseReportDialog filterCloseReportDialog = new FilterCloseReportDialog();
                filterCloseReportDialog.setCancelable(true);
                filterCloseReportDialog.show(ft, "FilterCloseReportDialog");
                break;
        }
    }

    @NonNull
    @Override
    public Loader<List<MdlCloseReport>> onCreateLoader(int id, @Nullable Bundle args) {
        // The id is not checked; this activity is the callback only for the history loader, and
        // the sales loader has its own callbacks.
        return new LoaderHistoryCloseSales(this, this.dataSqlHelper);
    }

    /**
     * Height in pixels of one report row, measured once; 0 means it has not been measured yet.
     */
    int itemHeightDefault = 0;

    @Override
    public void onLoadFinished(@NonNull Loader<List<MdlCloseReport>> loader, List<MdlCloseReport> data) {
        // The count before the update decides, at the end of this method, whether the list height
        // must grow.
        int beforeCount = this.closeReportAdapter.getItemCount();

        this.startLoading(false);
        this.closeReportAdapter.setListItem(data);

        // The branches use the adapter count after setListItem together with the size of the page
        // just returned. A filled adapter and a non-empty page move the offset on by 50 and show
        // load more: a first page moves 0 to 50, the next 50 to 100. A non-empty page with an
        // empty adapter sets the offset back to 0. Any empty page hides load more.
        if (this.closeReportAdapter.getItemCount() == 0 &&
                data.size() > 0) {
            this.loaderHistoryCloseSales.setCURRENT_PAGING(0);
            this.llLoadMore.setVisibility(View.GONE);
        } else if (this.closeReportAdapter.getItemCount() > 0 &&
                data.size() > 0) {
            this.loaderHistoryCloseSales.setCURRENT_PAGING(this.loaderHistoryCloseSales.getCURRENT_PAGING() + 50);
            this.llLoadMore.setVisibility(View.VISIBLE);
        } else if (this.closeReportAdapter.getItemCount() == 0 &&
                data.size() == 0) {
            this.llNoSales.setVisibility(View.GONE);
            this.llLoadMore.setVisibility(View.GONE);
            this.closeReportAdapter.setListItem(data);
        } else if (this.closeReportAdapter.getItemCount() > 0 &&
                data.size() == 0) {
            this.llLoadMore.setVisibility(View.GONE);
        }

        // The list is resized only when rows were added; the section heights passed are 0, since
        // no section is open yet.
        if (this.closeReportAdapter.getItemCount() > beforeCount) {
            setHeightListCloseReport(0, 0);
        }

        Log.d(TAG, "OnLoadFinished: " + this.closeReportAdapter.getItemCount() + " ~> " + data.size());
    }

    /**
     * The target height is the row count times the cached row height, plus the height of an open
     * close report and of an open receipt inside it. For 10 rows of 120 px, with a 300 px report
     * open and a 200 px receipt open, the target is 1200 + 300 + 200 = 1700 px.
     */
    public void setHeightListCloseReport(int heightIncluded, int heightChild) {
        if (this.itemHeightDefault == 0) {
            RecyclerView.LayoutManager layoutManager = this.listView.getLayoutManager();
            int position = 0;
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                // The first row may not be laid out yet, so it is measured on a post to the list.
                // If no view exists at position 0, nothing happens and the height stays unmeasured
                // until a later call.
                this.listView.post(new Runnable() {
                    @Override
                    public void run() {
                        View itemView = linearLayoutManager.findViewByPosition(position);
                        if (itemView != null) {
                            int itemHeight = itemView.getHeight();
                            if (itemHeightDefault == 0) {
                                itemHeightDefault = itemHeight;
                            }
                            int pixelToAdd = closeReportAdapter.getItemCount() * itemHeightDefault;
                            pixelToAdd += heightIncluded;
                            pixelToAdd += heightChild;

                            animateChangeHeight(pixelToAdd);
                        }
                    }
                });
            }
        } else {
            // Once the row height is cached, the target is worked out at once, without waiting for
            // layout.
            int pixelToAdd = this.closeReportAdapter.getItemCount() * this.itemHeightDefault;
            pixelToAdd += heightIncluded;
            pixelToAdd += heightChild;

            animateChangeHeight(pixelToAdd);
        }
    }

    @Override
    public void onLoadCloseReportSales(int closingNo) {
        // The sales arrive later through the sales loader's onLoadFinished, which passes them to
        // the adapter's updateSalesItem.
        this.loaderSalesOnClosingNo.requestClosingNo(closingNo);
    }

    /**
     * Height of the close-report section that is open now, kept so that a receipt opening inside
     * it adds to that height instead of replacing it.
     */
    int currentOpen = 0;

    @Override
    public void onSetHeightListCloseReportFromAdapter(int heightIncluded) {
        // Stored before resizing so that later receipt-level calls add their height on top of this
        // one.
        this.currentOpen = heightIncluded;
        this.setHeightListCloseReport(heightIncluded, 0);
    }

    @Override
    public void onSetHeightListReceiptFromAdapter(int heightIncluded) {
        this.setHeightListCloseReport(this.currentOpen, heightIncluded);
    }

    /**
     * Animates from the list's current measured height to the target over 500 ms and writes each
     * value into the layout params. The rows are not stretched; only the list's own height
     * changes.
     */
    void animateChangeHeight(int pixelAdd) {
        ValueAnimator animator = ValueAnimator.ofInt(this.listView.getMeasuredHeight(), pixelAdd);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
                layoutParams.height = val;
                listView.setLayoutParams(layoutParams);
            }
        });
        animator.setDuration(500);
        animator.start();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<MdlCloseReport>> loader) {

    }

    @Override
    public void onRePrintReceipt(MdlWholePackCart oldCart) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ViewReceiptDialog viewReceipt = new ViewReceiptDialog();
        Bundle bundle = new Bundle();
        // The dialog reads the cart and the refund flag from these argument keys; false opens it
        // as a plain receipt view.
        bundle.putParcelable("ViewReceiptDialog", oldCart);
        bundle.putBoolean("ViewReceiptRefund", false);
        viewReceipt.setArguments(bundle);
        viewReceipt.setCancelable(false);
        viewReceipt.setCallback(new ViewReceiptDialog.IViewReceipt() {
            @Override
            public void onViewReceiptRePrint(MdlWholePackCart cart) {
                // The cashier and the printer type are read again each time Reprint is pressed, so
                // a printer changed in the meantime is used.
                MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
                EPickerPrinter selectedPickerPrinter = Utils.convertStrToPickerPrinter(Utils.getPickerPrinter(EzyPosApplication.getSharedPreferences()));
                switch (selectedPickerPrinter) {

                    case BLUETOOTH:
                        MdlPrinterBluetooth printer = PrinterBluetooth_Constant.getPrinterB(dataSqlHelper);
                        new GETBluetoothNonEpsonRequestForSale().requestComplete(ViewCloseActivity.this, null, printer.getAddress(), cashierInfo, cart, true);
                        break;
                    case WIFI:
                        // The Wi-Fi printer is looked up by the id saved under wifi_printer,
                        // defaulting to -1. If no matching printer record exists, a toast is shown
                        // and nothing is printed.
                        int deviceWId = EzyPosApplication.getSharedPreferences().getInt("wifi_printer", -1);
                        MdlPrinterWifi printerWifi = PrinterWifi_Constant.getWifiPrinterOnId(dataSqlHelper, deviceWId);
                        if (printerWifi == null) {
                            Toast.makeText(ViewCloseActivity.this, getString(R.string.message_wifi_printer_is_not_being_setup), Toast.LENGTH_SHORT).show();
                            break;
                        }
                        GETNonEpsonRequestForSale getNonEpsonRequestForSale = new GETNonEpsonRequestForSale();
                        getNonEpsonRequestForSale.requestComplete(ViewCloseActivity.this, new GETNonEpsonRequestForSale.INonEpsonRequestForSale() {
                            @Override
                            public void onNotCompleteNonEpsonRequestForSale() {

                            }

                            @Override
                            public void onCompleteNonEpsonRequestForSale(boolean isRePrint) {

                            }
                        }, printerWifi.getDeviceIp(), cashierInfo, oldCart, true);
                        break;
                    default:
                        break;
                }

                // Runs after every branch, including the missing-printer toast, so the dialog's
                // buttons come back whatever the outcome.
                viewReceipt.enableAction(true);
            }

            @Override
            public void onRefreshViewReceiptRePrint(String receiptID) {
                // A separate database helper is opened and closed here, so the activity's own
                // dataSqlHelper stays open.
                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(ViewCloseActivity.this);
                // The cart is read again from the database by receipt id, and the adapter replaces
                // the matching row with this fresh copy.
                MdlWholePackCart cart = UtilsWholeCart.getCart(dataSqlHelper, receiptID);
                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

                closeReportAdapter.updateItem(cart);
            }

            @Override
            public void onExchangeItemViewReceipt(String receiptID) {
                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(ViewCloseActivity.this);
                // Every receipt with ONGOING status is deleted before the exchange starts, so the
                // exchange begins with no ongoing receipt left in the database.
                List<MdlCartReceipt> listPendingReceipt = CartReceipt_Constant.getReceiptOnStatus(dataSqlHelper, CartReceipt_Constant.STATUS_RECEIPT.ONGOING);
                for (MdlCartReceipt receipt : listPendingReceipt) {
                    CartReceipt_Constant.deleteReceiptRecordOnId(dataSqlHelper, receipt.getReceiptID());
                }
                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

                ViewCloseActivity.this.onStartExchangeItem(receiptID);
            }
        });
        viewReceipt.show(ft, "ViewReceiptDialog");
    }

    /**
     * Opens the exchange dialog for one receipt. When the user proceeds, the payment activity is
     * launched, and a successful payment closes the dialog and reloads the history.
     */
    void onStartExchangeItem(String receiptID) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ProductExchangeCartDialog productExchangeCart = new ProductExchangeCartDialog();
        productExchangeCart.setCancelable(false);
        Bundle bundle = new Bundle();
        bundle.putString("ProductExchangeCartDial", receiptID);
        productExchangeCart.setArguments(bundle);
        productExchangeCart.setCallback(new ProductExchangeCartDialog.IProductExchangeCart() {
            @Override
            public void onProductExchangeCartProceed() {
                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(ViewCloseActivity.this);
                // The receipt to pay is found through the id stored under curr_receipt_id in
                // shared preferences, defaulting to an empty string, not through the receiptID
                // passed to this method.
                MdlCartReceipt receiptOut = CartReceipt_Constant.getReceiptOnId(dataSqlHelper, EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", ""));
                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
                Intent i = new Intent(ViewCloseActivity.this, PosSystemPaymentActivity.class);
                i.putExtra("PosSystemPaymentActivit", receiptOut.getReceiptID());
                ViewCloseActivity.this.activityLauncher.launch(i, new BetterActivityResult.OnActivityResult<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Any result other than RESULT_OK leaves the exchange dialog open and the
                        // list unchanged.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            productExchangeCart.dismissExchange();
                            // The history loader runs again with its current paging offset, so the
                            // list shows the new state after the exchange.
                            loaderHistoryCloseSales.startLoading();
                        }
                    }
                });
            }
        });
        productExchangeCart.show(ft, "ProductExchangeCartDial");
    }

    /**
     * The close report is first requested by closing number, and only when it arrives is it sent
     * to the chosen printer; onRetry does nothing.
     */
    @Override
    public void onReprintCloseReport(int closingNo) {
        GETCloseReportOnCloseNo getCloseReportOnCloseNo = new GETCloseReportOnCloseNo();
        getCloseReportOnCloseNo.requestComplete(this, new IPOSTCloseReport() {
            @Override
            public void onCloseReport(MdlDataCloseReport closingReport) {
                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(ViewCloseActivity.this);
                MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
                EPickerPrinter selectedPickerPrinter = Utils.convertStrToPickerPrinter(Utils.getPickerPrinter(EzyPosApplication.getSharedPreferences()));
                switch (selectedPickerPrinter) {

                    case BLUETOOTH:
                        MdlPrinterBluetooth printerBluetooth = PrinterBluetooth_Constant.getPrinterB(dataSqlHelper);
                        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
                        // Bluetooth printing is queued as work on the job intent with the
                        // application context. The printer, cashier, report and the reprint flag
                        // travel as extras under these keys.
                        Intent intentB = new Intent(EzyPosApplication.getContext(), PrinterBluetoothCloseJobIntent.class);
                        intentB.putExtra("PrinterBluetoothJobInte", printerBluetooth);
                        intentB.putExtra("PrinterBluetoothCloseJo_cashier", cashierInfo);
                        intentB.putExtra("PrinterBluetoothCloseJo_report", closingReport);
                        intentB.putExtra("PrinterBluetoothCloseJo_is_re-print", true);
                        PrinterBluetoothCloseJobIntent.enqueueWork(EzyPosApplication.getContext(), intentB);
                        break;
                    case WIFI:
                        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
                        // The Wi-Fi printer is chosen by the saved id, as in receipt reprinting. A
                        // missing record shows the same toast and prints nothing.
                        int deviceWId = EzyPosApplication.getSharedPreferences().getInt("wifi_printer", -1);
                        MdlPrinterWifi printerWifi = PrinterWifi_Constant.getWifiPrinterOnId(dataSqlHelper, deviceWId);
                        if (printerWifi == null) {
                            Toast.makeText(ViewCloseActivity.this, getString(R.string.message_wifi_printer_is_not_being_setup), Toast.LENGTH_SHORT).show();
                            break;
                        }
                        GETNonEpsonRequestForCloseReport getNonEpsonRequestForCloseReport = new GETNonEpsonRequestForCloseReport();
                        getNonEpsonRequestForCloseReport.requestComplete(ViewCloseActivity.this, new GETNonEpsonRequestForCloseReport.INonEpsonRequestForCloseReport() {
                            @Override
                            public void onNotCompleteNonEpsonRequestForCloseReport() {

                            }

                            @Override
                            public void onCompleteNonEpsonRequestForCloseReport() {

                            }
                        }, printerWifi.getDeviceIp(), cashierInfo, closingReport, true);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onRetry(int closingNo) {

            }
        }, closingNo);
    }
}

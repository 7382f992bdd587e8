/*
 * Shows a full-screen progress dialog while the POS data modules are downloaded, or synced, by a
 * background job. onCreateView registers a local broadcast receiver and builds the list of module
 * rows. onResume then reads the current cashier from the local database and enqueues
 * SyncJobIntentService with the merchant, outlet, device, terminal and cashier ids and the sync
 * flag. Progress comes back both through that receiver (EXTRACT, ONGOING, COMPLETE and MESSAGE
 * actions) and through the ICompleteDownloadData callbacks, which post their view updates to the
 * main thread. setIsReDownload and setCompleteDownloadAllData are meant to be called before the
 * dialog is shown, because onCreateView and the completion paths read what they set.
 */
package com.dortaren.ezypos_prod.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.adapter.DownloadAllDataAdapter;
import com.dortaren.ezypos_prod.helper.EDownloaderModule;
import com.dortaren.ezypos_prod.helper.EDownloaderModuleAction;
import com.dortaren.ezypos_prod.helper.ICompleteDownloadData;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.pos_system.MdlDownloadData;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.request.PostDownloadAllData;
import com.dortaren.ezypos_prod.request.PostReDownloadAll;
import com.dortaren.ezypos_prod.request.downloader_compulsory_data.GETDownloadAllData;
import com.dortaren.ezypos_prod.request.downloader_compulsory_data.SyncJobIntentService;
import com.dortaren.ezypos_prod.request.service_background_process.ProductImageDownloadService;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Product_Constant;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DownloadAllDataDialog extends DialogFragment implements View.OnClickListener, ICompleteDownloadData {

    public static final String TAG = "DownloadAllDataDialog";

    /**
     * Host listener; this dialog reports success through onCompleteDownloadAllData from the Done
     * button, from onByPassEmptyProduct, and from onComplete and the ALL broadcast when not
     * syncing.
     */
    public interface ICompleteDownloadAllData {
        void onCompleteDownloadAllData();

        void onByPassDownloadAllData();
    }

    /**
     * True selects a sync: "Syncing" title, extra Cashier and Terminal Setup rows, and a Done
     * button the user must press; it is also sent to the service as the sync extra.
     */
    private boolean isReDownload = false;
    /**
     * Only used to hide the Done button in onCreateView.
     */
    private boolean isCleanDownload = false;

    /**
     * Taken from the inflated view in onCreateView, so it is null until then; the receiver
     * registration, the service start and the terminal alert all use it.
     */
    private Context context;


    private TextView tvTitle;
    private Button btnDone;
    private Button btnClose;
    private TextView tvNameData;
    private TextView tvTotalAmountData;
    private TextView tvTotalCurrentAmountData;
    private LinearLayout llIndeterminateProgress;
    private LinearLayout llProgressBar;
    private TextView tvNameIndeterminateProgress;
    private ProgressBar progressBar;
    private ProgressBar progressBarRepeat;

    private ICompleteDownloadAllData completeDownloadAllData;

    public void setCompleteDownloadAllData(ICompleteDownloadAllData completeDownloadAllData) {
        this.completeDownloadAllData = completeDownloadAllData;
    }

    /**
     * Call before the view is created; onCreateView may still force isReDownload back to false.
     */
    public void setIsReDownload(boolean isReDownload, boolean isCleanDownload) {
        this.isReDownload = isReDownload;
        this.isCleanDownload = isCleanDownload;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() == null) return;
        if (getDialog().getWindow() == null) return;
        // The early returns above skip both this full-screen sizing and the service start when
        // there is no dialog window.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(EzyPosApplication.getContext());
        // Supplies the merchant, outlet, terminal and cashier ids for the job; its getters are
        // called directly, so a current cashier must already be stored.
        MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
        // Keeps the screen awake during the download; onPause, onComplete and the ALL broadcast
        // clear the flag again.
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 128
        Intent serviceBK = new Intent(context, SyncJobIntentService.class);
        serviceBK.putExtra("SyncJobIntentService_merchant", cashierInfo.getMerchantId());
        serviceBK.putExtra("SyncJobIntentService_outlet", cashierInfo.getOutletId());
        // The device id comes from the merchant/branch shared preferences, falling back to an
        // empty string when unset.
        serviceBK.putExtra("SyncJobIntentService_device", EzyPosApplication.getSharedPreferences_Merchant_Branch().getString("current_device_id", ""));
        serviceBK.putExtra("SyncJobIntentService_terminal", cashierInfo.getTerminal());
        serviceBK.putExtra("SyncJobIntentService_cashier", cashierInfo.getId());
        // onResume runs after onCreateView, so this carries the flag after the empty-product
        // check; with no local products the job is always asked for a full download.
        serviceBK.putExtra("SyncJobIntentService_sync", isReDownload);
        // The job runs in the background and reports back through the local broadcast registered
        // in onCreateView.
        SyncJobIntentService.enqueueWork(context, serviceBK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.download_all_data_dialog, container, false);
        context = v.getContext();

        IntentFilter filterSyncJob = new IntentFilter("com.dortaren.ezypos.request.downloader_compulsory_data.SyncJobIntentService");
        // Registered before onResume enqueues the job, so the first broadcasts already have a
        // listener; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(context).registerReceiver(downloaderCompulsoryDataBroadcastReceiver, filterSyncJob);

        RecyclerView listView = (RecyclerView) v.findViewById(R.id.list_view);

        // Fresh request objects for each view; onPause and onDestroy cancel the one matching the
        // mode, and Close cancels downloadAllData.
        postDownloadAllData = new PostDownloadAllData();
        postReDownloadAll = new PostReDownloadAll();
        downloadAllData = new GETDownloadAllData();

        tvTitle = (TextView) v.findViewById(R.id.tv_title);

        btnDone = (Button) v.findViewById(R.id.btn_done);
        btnClose = (Button) v.findViewById(R.id.btn_close);
        btnDone.setOnClickListener(this);
        btnClose.setOnClickListener(this);

        tvNameData = (TextView) v.findViewById(R.id.tv_name_data);
        tvTotalCurrentAmountData = (TextView) v.findViewById(R.id.tv_total_current_amount_data);
        tvTotalAmountData = (TextView) v.findViewById(R.id.tv_total_amount_data);
        llProgressBar = (LinearLayout) v.findViewById(R.id.ll_progress_bar);
        // Starts in the indeterminate state: the spinner layout stays until an ONGOING broadcast
        // or onStartProgress switches to the numeric bar.
        llProgressBar.setVisibility(View.GONE);
        llIndeterminateProgress = (LinearLayout) v.findViewById(R.id.ll_indeterminate_progress);
        llIndeterminateProgress.setVisibility(View.VISIBLE);
        tvNameIndeterminateProgress = (TextView) v.findViewById(R.id.tv_name_process);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        progressBarRepeat = (ProgressBar) v.findViewById(R.id.progress_bar_repeat);
        progressBarRepeat.setVisibility(View.VISIBLE);

        v.findViewById(R.id.btn_done).setOnClickListener(this);
        v.findViewById(R.id.btn_close).setOnClickListener(this);
        // Done stays disabled until a sync finishes, through onComplete or the ALL broadcast with
        // isReDownload true.
        v.findViewById(R.id.btn_done).setEnabled(false);

        listView.setLayoutManager(new LinearLayoutManager(v.getContext(), RecyclerView.VERTICAL, false));

        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
        // Checks whether the local product table has rows; the database is closed straight after
        // the check.
        boolean isAllowed = Product_Constant.getProductIsNotEmpty(dataSqlHelper);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

        // No local products yet, so a full download is needed instead of a sync
        if (!isAllowed) isReDownload = false;

        if (isReDownload) {
            tvTitle.setText(R.string.lbl_syncing);
        } else {
            tvTitle.setText(getString(R.string.lbl_downloading));
        }

        List<MdlDownloadData> listItem = new ArrayList<>();

        // The Cashier and Terminal Setup rows only appear for a sync; both modes then list the
        // product modules, payment type and access control.
        if (isReDownload) {
            //region Sub-Module: Terminal Data
            listItem.add(new MdlDownloadData(EDownloaderModule.CASHIER, "Cashier"));
            listItem.add(new MdlDownloadData(EDownloaderModule.TERMINAL, "Terminal Setup"));
            //endregion
        }

        //region Module: Product Data
        listItem.add(new MdlDownloadData(EDownloaderModule.PRODUCT_CATALOG, "Product"));
        listItem.add(new MdlDownloadData(EDownloaderModule.PRODUCT_PRICE, "Price"));
        listItem.add(new MdlDownloadData(EDownloaderModule.PRODUCT_MODIFIER, "Product Add On"));
        listItem.add(new MdlDownloadData(EDownloaderModule.PRODUCT_PROMO, "Promotion"));
        listItem.add(new MdlDownloadData(EDownloaderModule.PRODUCT_IMAGE_PATH, "Product Image Path"));
        listItem.add(new MdlDownloadData(EDownloaderModule.PRODUCT_CAT, "Category"));
        listItem.add(new MdlDownloadData(EDownloaderModule.PRODUCT_DEPART, "Department"));
        //endregion

        listItem.add(new MdlDownloadData(EDownloaderModule.PAYMENT_METHOD, "Payment Type"));

        // Access Control Data
        listItem.add(new MdlDownloadData(EDownloaderModule.CASHIER_ACCESS_CONTROL, "Access Control"));
        listItem.add(new MdlDownloadData(EDownloaderModule.TERMINAL_ACCESS_CONTROL, "Terminal Setup"));

        // The adapter is kept in a field so the progress callbacks and the receiver's COMPLETE
        // branch can update rows later.
        listView.setAdapter(allDataAdapter = new DownloadAllDataAdapter(v.getContext(), listItem));

        if (isCleanDownload) {
            btnDone.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        // Done dismisses and then tells the host it is complete; Close cancels downloadAllData and
        // dismisses without notifying the host.
        switch (v.getId()) {
            case R.id.btn_done:
                dismissAllowingStateLoss();
                completeDownloadAllData.onCompleteDownloadAllData();
                break;
            case R.id.btn_close:
                if (downloadAllData != null) downloadAllData.setCanceled();
                dismissAllowingStateLoss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        try {
            // An IllegalArgumentException from unregistering is swallowed so destruction still
            // goes on.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(downloaderCompulsoryDataBroadcastReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        super.onDestroy();
        // Only the request that matches the current mode is cancelled and cleared; the other keeps
        // the instance made in onCreateView.
        if (!isReDownload) {
            try {
                if (postDownloadAllData != null) {
                    postDownloadAllData.requestCancel();
                }
            } catch (Exception ex) {
                Log.e(TAG, "onDestroy: " + ex);
            }
            postDownloadAllData = null;
        } else {
            try {
                if (postReDownloadAll != null) {
                    postReDownloadAll.requestCancel();
                }
            } catch (Exception ex) {
                Log.e(TAG, "onDestroy: " + ex);
            }
            postReDownloadAll = null;
        }
    }

    @Override
    public void onPause() {
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // isCancelDownload reports this value to the downloader.
        isDone = true;
        if (!isReDownload) {
            try {
                if (postDownloadAllData != null) {
                    postDownloadAllData.requestCancel();
                }
            } catch (Exception ex) {
                Log.e(TAG, "onPause: " + ex);
            }
            postDownloadAllData = null;
        } else {
            try {
                if (postReDownloadAll != null) {
                    postReDownloadAll.requestCancel();
                }
            } catch (Exception ex) {
                Log.e(TAG, "onPause: " + ex);
            }
            postReDownloadAll = null;
        }

        // Pausing dismisses the dialog without calling the host, so leaving the screen ends the
        // dialog.
        dismissAllowingStateLoss();

        super.onPause();
        // Runs after super.onPause and backs up the local database through the application
        // context.
        Utils.onBackUpLocalDatabase(EzyPosApplication.getContext());
    }

    /**
     * Starts true; onPause and onCancelDownload set it true again, and isCancelDownload returns
     * it.
     */
    private boolean isDone = true;

    @Override
    public void onComplete(Boolean response) {
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        tvTitle.setText("Done");
        if (isReDownload) {
            btnClose.setVisibility(View.GONE);
            btnDone.setEnabled(true);
        } else {
            dismissAllowingStateLoss();
            completeDownloadAllData.onCompleteDownloadAllData();
        }
    }

    @Override
    public void onRequesting() {
        // The progress callbacks post to the main looper, so they may be called from any thread;
        // this one swaps the numeric bar for the spinner while a request is in flight.
        new Handler(Looper.getMainLooper()).post(() -> {
            llProgressBar.setVisibility(View.GONE);
            progressBarRepeat.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void onStartProgress(String name_data, int total_data) {
        // Resets the bar for a new module: for example ("Product", 250) sets max 250 and shows "0"
        // of "250" with progress 0.
        new Handler(Looper.getMainLooper()).post(() -> {
            llProgressBar.setVisibility(View.VISIBLE);
            progressBarRepeat.setVisibility(View.GONE);
            tvNameData.setText(name_data);
            progressBar.setMax(total_data);
            tvTotalAmountData.setText(String.valueOf(total_data));
            tvTotalCurrentAmountData.setText("0");
            progressBar.setProgress(0);
        });
    }

    @Override
    public void onProgressing(int total_progress) {
        new Handler(Looper.getMainLooper()).post(() -> {
            llProgressBar.setVisibility(View.VISIBLE);
            tvTotalCurrentAmountData.setText(String.valueOf(total_progress));
            // Moves the bar and counter; progress above the max set by onStartProgress is capped
            // by the ProgressBar.
            progressBar.setProgress(total_progress);
        });
    }

    @Override
    public void onCompleteProgress(String name_data, int total_data) {
        new Handler(Looper.getMainLooper()).post(() -> {
            llProgressBar.setVisibility(View.GONE);
            progressBarRepeat.setVisibility(View.VISIBLE);
            llProgressBar.setVisibility(View.GONE);
            // Writes the final count into the adapter row matched by name_data, after returning to
            // the spinner.
            allDataAdapter.updateData(name_data, total_data);
        });
    }

    @Override
    public void onAddTaskToDownload(MdlDownloadData item) {
        // Adds a row for a module the downloader found on top of the ones built in onCreateView.
        new Handler(Looper.getMainLooper()).post(() -> allDataAdapter.addItem(item));
    }

    @Override
    public boolean isCancelDownload() {
        return isDone;
    }

    @Override
    public void onCancelDownload() {
        // A cancel from the downloader closes the dialog without notifying the host.
        isDone = true;
        dismissAllowingStateLoss();
    }

    @Override
    public void onTerminalConfigChange() {
        // Uses the context captured in onCreateView, so it only works after the view has been
        // created.
        Utils.showAlert(context, context.getString(R.string.attention), getString(R.string.message_terminal_change));
    }

    @Override
    public void onByPassEmptyProduct() {
        // An empty product set from the server is treated as a normal completion.
        dismissAllowingStateLoss();
        completeDownloadAllData.onCompleteDownloadAllData();
    }

    @Override
    public void onStartDownloadImage() {
        // The image download service is started through the application context, on the main
        // thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent serviceImage = new Intent(EzyPosApplication.getContext(), ProductImageDownloadService.class);
            EzyPosApplication.getContext().startService(serviceImage);
        });
    }

    private DownloadAllDataAdapter allDataAdapter;

    private PostDownloadAllData postDownloadAllData = null;
    private PostReDownloadAll postReDownloadAll = null;
    private GETDownloadAllData downloadAllData = null;

    /**
     * LocalBroadcastManager delivers on the main thread, so this receiver updates views directly
     * without posting.
     */
    private final BroadcastReceiver downloaderCompulsoryDataBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action extra is required: Enum.valueOf throws on a null or unknown name.
            EDownloaderModuleAction moduleAction = EDownloaderModuleAction.valueOf(intent.getStringExtra("com.dortaren.ezypos.request.downloader_compulsory_data.SyncJobIntentService.SyncJobIntentService_command_action"));
            // The module extra is optional and falls back to NONE.
            EDownloaderModule nameModule = EDownloaderModule.NONE;
            if (intent.getStringExtra("com.dortaren.ezypos.request.downloader_compulsory_data.SyncJobIntentService.SyncJobIntentService_command_module") != null)
                nameModule = EDownloaderModule.valueOf(intent.getStringExtra("com.dortaren.ezypos.request.downloader_compulsory_data.SyncJobIntentService.SyncJobIntentService_command_module"));
            switch (moduleAction) {
                case EXTRACT:
                    // For example PRODUCT_PRICE is shown as "Extracting PRODUCT PRICE...".
                    tvNameIndeterminateProgress.setText("Extracting " + nameModule.name().replace("_", " ") + "...");
                    llIndeterminateProgress.setVisibility(View.VISIBLE);
                    llProgressBar.setVisibility(View.GONE);
                    break;
                case ONGOING: {
                    llIndeterminateProgress.setVisibility(View.GONE);
                    llProgressBar.setVisibility(View.VISIBLE);
                    int curr = intent.getIntExtra("com.dortaren.ezypos.request.downloader_compulsory_data.SyncJobIntentService.SyncJobIntentService_command_current", -1);
                    int max = intent.getIntExtra("com.dortaren.ezypos.request.downloader_compulsory_data.SyncJobIntentService.SyncJobIntentService_command_max", -1);
                    // Locale.ROOT keeps upper-casing independent of the device locale;
                    // PAYMENT_METHOD becomes "PAYMENT METHOD".
                    String strName = nameModule.name().toUpperCase(Locale.ROOT).replace("_", " ");
                    tvNameData.setText(strName);
                    // -1 is the default for a missing extra, so the bar only changes when both
                    // numbers arrived.
                    if (curr > -1 && max > -1) {
                        progressBar.setMax(max);
                        progressBar.setProgress(curr);
                        tvTotalCurrentAmountData.setText(String.valueOf(curr));
                        tvTotalAmountData.setText(String.valueOf(max));
                    }
                    break;
                }
                case COMPLETE:
                    // ALL marks the end of the whole job; the handling mirrors onComplete, except
                    // that a full download notifies the host without dismissing here.
                    if (nameModule == EDownloaderModule.ALL) {
                        llIndeterminateProgress.setVisibility(View.GONE);
                        llProgressBar.setVisibility(View.GONE);
                        if (getDialog() != null && getDialog().getWindow() != null)
                            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        tvTitle.setText("Done");
                        if (isReDownload) {
                            btnClose.setVisibility(View.GONE);
                            btnDone.setEnabled(true);
                        } else {
                            completeDownloadAllData.onCompleteDownloadAllData();
                        }
                    } else {
                        int count_done = intent.getIntExtra("com.dortaren.ezypos.request.downloader_compulsory_data.SyncJobIntentService.SyncJobIntentService_command_current", -1);
                        int max = intent.getIntExtra("com.dortaren.ezypos.request.downloader_compulsory_data.SyncJobIntentService.SyncJobIntentService_command_max", -1);
                        // Only the count is checked; for example current 120 and max 120 fill the
                        // bar and set that module's row to 120.
                        if (count_done > -1) {
                            progressBar.setMax(max);
                            progressBar.setProgress(count_done);
                            tvTotalCurrentAmountData.setText(String.valueOf(count_done));
                            tvTotalAmountData.setText(String.valueOf(max));
                            allDataAdapter.updateDataEnum(nameModule, count_done);
                        }
                    }
                    break;
                case MESSAGE:
                    // MESSAGE broadcasts are only logged; the view does not change.
                    Log.d(TAG, "onReceive: " + intent.getStringExtra("com.dortaren.ezypos.request.downloader_compulsory_data.SyncJobIntentService.SyncJobIntentService_command"));
                    break;
                default:
                    Log.d(TAG, "onReceive: non-registered");
            }
        }
    };
}

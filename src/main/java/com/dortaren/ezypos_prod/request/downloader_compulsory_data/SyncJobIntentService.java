/*
 * Runs one background sync that pulls point-of-sale reference data from a remote HTTP API and
 * writes it into local SQLite tables through the SQL helper classes. onHandleWork calls the
 * download steps in a fixed order. Each step is a blocking OkHttp call on the worker thread that
 * parses the JSON reply, replaces or upserts rows inside a transaction, and reports progress.
 * Status and progress go out as local broadcasts on the TAG_ID action, so a receiver in the same
 * process can follow each module from EXTRACT through ONGOING to COMPLETE. A static flag under the
 * class lock keeps a second run from starting while one is active. Several steps keep a
 * per-category timestamp in the download-info table and post it back on the next run.
 */
package com.dortaren.ezypos_prod.request.downloader_compulsory_data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.helper.EDownloaderModule;
import com.dortaren.ezypos_prod.helper.EDownloaderModuleAction;
import com.dortaren.ezypos_prod.helper.EHttpResponse;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.pos_system.MdlProductDownloadInfo;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlResponseCheckDevice;
import com.dortaren.ezypos_prod.request.service_background_process.ProductImageDownloadService;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.ProductDownloadImageDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.CashierList_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.TerminalAccessControl_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.others.PaymentType_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Category_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Department_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.ProductDownloadInfo_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.modifier.Modifier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.modifier.ProductModifier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.modifier.SubModifier_Constant;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task to download and verify current saved model
 */
public class SyncJobIntentService extends JobIntentService {
    public static final String TAG = "SyncJobIntentService";
    /**
     * Action string of every broadcast this service sends, and the prefix of the output extra keys
     * below. A receiver registers for this action to get both the status messages and the
     * per-module progress.
     */
    public static final String TAG_ID = "com.dortaren.ezypos.request.downloader_compulsory_data.SyncJobIntentService";
    /**
     * Extra key for the text carried by a broadcast. In a MESSAGE broadcast it holds the status
     * line. In a command broadcast it holds an optional detail, such as an error text or "Failed
     * to download.", and is usually empty.
     */
    public static final String TAG_COMMAND = TAG_ID + ".SyncJobIntentService_command";
    /**
     * Extra key holding EDownloaderModuleAction.name(), so a receiver reads a string and converts
     * it back with valueOf.
     */
    public static final String TAG_COMMAND_ACTION = TAG_ID + ".SyncJobIntentService_command_action";
    /**
     * Extra key holding EDownloaderModule.name(). It is absent from MESSAGE broadcasts, which
     * carry only the text and the action.
     */
    public static final String TAG_MODULE_NAME = TAG_ID + ".SyncJobIntentService_command_module";
    /**
     * Current and max counts as ints. Max is 0 in every EXTRACT broadcast and in some failure
     * broadcasts, so a receiver that turns them into a percentage must allow for a zero divisor.
     */
    public static final String TAG_CURRENT = TAG_ID + ".SyncJobIntentService_command_current";
    public static final String TAG_MAX = TAG_ID + ".SyncJobIntentService_command_max";
    /**
     * Keys of the input extras read in onHandleWork. Unlike the output keys they have no TAG_ID
     * prefix, so the caller must use exactly these constants.
     */
    public static final String TAG_MERCHANT = "SyncJobIntentService_merchant";
    public static final String TAG_OUTLET = "SyncJobIntentService_outlet";
    public static final String TAG_DEVICE_ID = "SyncJobIntentService_device";
    public static final String TAG_TERMINAL = "SyncJobIntentService_terminal";
    public static final String TAG_CASHIER = "SyncJobIntentService_cashier";
    /**
     * Boolean extra that reads as false when absent, in which case the cashier and terminal steps
     * are skipped and only the catalogue and setup steps run.
     */
    public static final String TAG_IS_SYNC = "SyncJobIntentService_sync";
    /**
     * Job id passed to JobIntentService.enqueueWork. The library expects the same id for every
     * enqueue of this service class.
     */
    public static final int JOB_ID = 65305;
    /**
     * Pause in milliseconds taken after each progress broadcast in the modifier download only. No
     * other step sleeps.
     */
    public static final int SLEEP_MS_BREAK = 28;//milisecond
    /**
     * Static, so it is shared by every instance of the service in the process and still blocks an
     * overlapping run if the system creates a new service object. It is read and written only
     * while holding the SyncJobIntentService class lock.
     */
    public static boolean isRunning = false;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        // Delegates to the JobIntentService helper, which queues the intent and later calls
        // onHandleWork on a background thread. The intent needs the TAG_MERCHANT, TAG_OUTLET,
        // TAG_DEVICE_ID, TAG_TERMINAL and TAG_IS_SYNC extras; any extra left out reads as null or
        // false.
        enqueueWork(context, SyncJobIntentService.class, JOB_ID, work);
    }

    /**
     * Runs on the JobIntentService worker thread, which is why the steps below can block on
     * network and database calls. The steps run strictly one after another. Each catches the I/O
     * and JSON errors it expects and logs them, so one failed module does not stop the next. An
     * exception that escapes a step skips the remaining steps but still reaches the finally block.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        // The check and the set happen together under the class lock, so two workers cannot both
        // see false and both proceed. A rejected run returns before the try block. It therefore
        // sends no COMPLETE broadcast and leaves the flag to the run already in progress.
        synchronized (SyncJobIntentService.class) {
            if (isRunning) return;
            else isRunning = true;
        }
        try {
            //General Setting
            String str_merchant = intent.getStringExtra(TAG_MERCHANT);
            // A missing extra reads as null. The steps concatenate these values into request URLs
            // or put them into JSON bodies without checking them first.
            String str_outlet = intent.getStringExtra(TAG_OUTLET);
            String str_device = intent.getStringExtra(TAG_DEVICE_ID);
            String str_terminal = intent.getStringExtra(TAG_TERMINAL);
            intent.getStringExtra(TAG_CASHIER);
            boolean isSync = intent.getBooleanExtra(TAG_IS_SYNC, false);

            // Cashier and terminal data are refreshed only when the caller asks for a full sync.
            // Every step from the product catalogue down runs on every call.
            if (isSync) {
                // Each step is announced twice: a MESSAGE broadcast with readable text, then an
                // EXTRACT command with zero current and max. The step itself then sends its own
                // ONGOING and COMPLETE updates.
                sendMessageBroadcast("Extracting Cashier");
                sendCommandBroadcast(EDownloaderModuleAction.EXTRACT, EDownloaderModule.CASHIER,
                        0, 0, "");
                // Only the device id comes from the intent. The branch and terminal that this step
                // posts come from the cashier record already stored locally.
                onCashier(str_device);

                sendMessageBroadcast("Extracting Terminal");
                sendCommandBroadcast(EDownloaderModuleAction.EXTRACT, EDownloaderModule.TERMINAL,
                        0, 0, "");
                // Both this step and onDownloadTerminalAccessControl call deleteTerminalSetup and
                // then insert into terminal_access_control_super_seven. Because
                // onDownloadTerminalAccessControl runs last, its rows are written after these.
                onTerminalSetup(str_outlet, str_terminal);
            }

            //Product Download (START)
            sendMessageBroadcast("Extracting Product Catalog");
            sendCommandBroadcast(EDownloaderModuleAction.EXTRACT, EDownloaderModule.PRODUCT_CATALOG,
                    0, 0, "");
            // Catalogue rows are written first. The price, modifier-link, promo and image-path
            // rows that follow all carry an item code.
            onDownloadProductDetail(str_outlet);

            sendMessageBroadcast("Extracting Product Price");
            sendCommandBroadcast(EDownloaderModuleAction.EXTRACT, EDownloaderModule.PRODUCT_PRICE,
                    0, 0, "");
            onDownloadProductPrice(str_outlet);

            sendMessageBroadcast("Extracting Product Modifier");
            sendCommandBroadcast(EDownloaderModuleAction.EXTRACT, EDownloaderModule.PRODUCT_MODIFIER,
                    0, 0, "");
            // The modifier step is the only one keyed by the merchant code. The other catalogue
            // and setup steps use the outlet or terminal.
            onDownloadProductModifier(str_merchant);

            sendMessageBroadcast("Extracting Product Promo");
            sendCommandBroadcast(EDownloaderModuleAction.EXTRACT, EDownloaderModule.PRODUCT_PROMO,
                    0, 0, "");
            onDownloadProductPromo(str_outlet);

            sendMessageBroadcast("Extracting Product Image Path");
            sendCommandBroadcast(EDownloaderModuleAction.EXTRACT, EDownloaderModule.PRODUCT_IMAGE_PATH,
                    0, 0, "");
            onDownloadProductImagePath(str_outlet);
            // The image download service is started only after the image-path rows have been
            // written. It is started through the application context as a plain service, and this
            // method goes on without waiting for it.
            Intent serviceImage = new Intent(EzyPosApplication.getContext(), ProductImageDownloadService.class);
            EzyPosApplication.getContext().startService(serviceImage);
            //Product Download (END)

            sendMessageBroadcast("Extracting Product Category & Department");
            sendCommandBroadcast(EDownloaderModuleAction.EXTRACT, EDownloaderModule.PRODUCT_CAT_DEPART,
                    0, 0, "");
            // This step broadcasts its progress under PRODUCT_CAT and PRODUCT_DEPART, not under
            // the PRODUCT_CAT_DEPART module announced just above.
            onDownloadProductCategoryDepartment(str_outlet);

            sendMessageBroadcast("Extracting Payment Method");
            sendCommandBroadcast(EDownloaderModuleAction.EXTRACT, EDownloaderModule.PAYMENT_METHOD,
                    0, 0, "");
            onDownloadPaymentType(str_outlet);

            sendMessageBroadcast("Extracting Cashier Access Control");
            sendCommandBroadcast(EDownloaderModuleAction.EXTRACT, EDownloaderModule.CASHIER_ACCESS_CONTROL,
                    0, 0, "");
            onDownloadAccessControl(str_outlet);

            sendMessageBroadcast("Extracting Terminal Access Control");
            sendCommandBroadcast(EDownloaderModuleAction.EXTRACT, EDownloaderModule.TERMINAL_ACCESS_CONTROL,
                    0, 0, "");
            // Takes the terminal first and the outlet second, the reverse of the argument order of
            // onTerminalSetup.
            onDownloadTerminalAccessControl(str_terminal, str_outlet);
        } finally {
            // Reached by every run that got past the guard, whether the steps all returned or one
            // threw. The final COMPLETE for ALL is queued while the lock is still held and before
            // the flag is cleared, so the flag stays set until that broadcast has been sent.
            synchronized (SyncJobIntentService.class) {
                sendCommandBroadcast(EDownloaderModuleAction.COMPLETE, EDownloaderModule.ALL,
                        0, 0, "");
                isRunning = false;
            }
        }
    }


    /**
     * Status-text broadcast. It sets only the text and the MESSAGE action, with no module, current
     * or max extras, so a receiver must read those with defaults or check the action first.
     */
    void sendMessageBroadcast(String message) {
        Intent intent = new Intent(TAG_ID);
        intent.putExtra(TAG_COMMAND, message);
        intent.putExtra(TAG_COMMAND_ACTION, EDownloaderModuleAction.MESSAGE.name());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Progress broadcast for one module. Enum values travel as their name() strings. Current and
     * max are raw counts, not a percentage; for example, 200 of 250 means 200 rows handled out of
     * the 250 the server announced.
     */
    void sendCommandBroadcast(EDownloaderModuleAction name_process, EDownloaderModule module_name,
                              int current, int max, String message) {
        Intent intent = new Intent(TAG_ID);

        intent.putExtra(TAG_COMMAND, message);
        intent.putExtra(TAG_COMMAND_ACTION, name_process.name());
        intent.putExtra(TAG_MODULE_NAME, module_name.name());
        intent.putExtra(TAG_CURRENT, current);
        intent.putExtra(TAG_MAX, max);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Refreshes this device's cashier and outlet record, then the outlet's cashier login list. The
     * first call posts the stored branch and terminal. On HTTP 200 the reply rewrites the record,
     * sets the update flags in preferences and refreshes the run number. The second call gets the
     * cashier list, using the server's outlet id after a 200 and the stored one otherwise. Any
     * exception, including a missing JSON key, is logged and ends the method. The CASHIER COMPLETE
     * broadcast is sent only after a 200 reply has been fully applied.
     */
    void onCashier(String str_device) {
        try {
            DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
            MdlResponseCheckDevice res = new MdlResponseCheckDevice();
            // The stored record supplies the posted branch and terminal. It is also the source of
            // the outlet id for the list request whenever the first call does not return 200.
            MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
            String url = "https://pos-sync.example/pos_api/api/PosSysCashier";

            // Allows up to 60 seconds each to connect and to read, and 30 seconds to write. Every
            // step in this class builds its own client with these values, except the cashier list
            // call below.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

            JSONObject mainObj = new JSONObject();
            mainObj.put("branch", cashierInfo.getOutletId());
            mainObj.put("terminal", cashierInfo.getTerminal());
            mainObj.put("device_id", str_device);
            // The package name is sent as app_id alongside the device id.
            mainObj.put("app_id", getPackageName());
            Log.d(TAG, "onCashier: " + mainObj.toString(4));

            RequestBody body = RequestBody.create(mediaType, mainObj.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .method("POST", body)
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .build();

            // The Firebase Performance wrapper records the call. It is still a synchronous execute
            // that blocks this worker thread until a reply arrives or a timeout fires.
            Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
            Log.d(TAG, "onCashier: " + okHttpResp.code());
            // Only 200 and 404 are handled. Any other status changes nothing here, and the method
            // goes straight on to the cashier list request.
            switch (okHttpResp.code()) {
                case HttpURLConnection.HTTP_OK:
                    String responseBody;
                    if (okHttpResp.body() != null) {
                        responseBody = Objects.requireNonNull(okHttpResp.body()).string();
                    } else {
                        // An absent body becomes an empty object. The getString calls below then
                        // throw JSONException, and the outer catch skips the rest of the method,
                        // including the cashier list.
                        responseBody = "{}";
                    }
                    Log.d(TAG, "onCashier: " + responseBody);
                    JSONObject responseObj = new JSONObject(responseBody);
                    // A fresh object replaces the one read from the database, so every field below
                    // comes from the server. Each get throws if its key is missing, which abandons
                    // the rest of the method.
                    cashierInfo = new MdlCashierInfo();
                    cashierInfo.setTerminal(responseObj.getString("Terminal"));
                    cashierInfo.setMerchantId(responseObj.getString("MerchantID"));
                    cashierInfo.setBusinessRegisterId(responseObj.getString("BussinessRegisterId"));
                    cashierInfo.setMerchantName(responseObj.getString("MerchantName"));
                    cashierInfo.setOutletId(responseObj.getString("OutletId"));
                    cashierInfo.setOutletName(responseObj.getString("OutletName"));
                    cashierInfo.setOutletAddress(responseObj.getString("OutletAddress"));
                    cashierInfo.setOutletTel(responseObj.getString("OutletTel"));
                    cashierInfo.setOutletFax(responseObj.getString("OutletFax"));
                    // Runno is read as an int. It becomes the input to the run-number refresh
                    // further down.
                    cashierInfo.setRunNo(responseObj.getInt("Runno"));
                    cashierInfo.setHeaderReceipt1(responseObj.getString("HeaderReceipt1"));
                    cashierInfo.setHeaderReceipt2(responseObj.getString("HeaderReceipt2"));
                    cashierInfo.setHeaderReceipt3(responseObj.getString("HeaderReceipt3"));
                    cashierInfo.setHeaderReceipt4(responseObj.getString("HeaderReceipt4"));
                    cashierInfo.setHeaderReceipt5(responseObj.getString("HeaderReceipt5"));
                    cashierInfo.setFooterReceipt1(responseObj.getString("FooterReceipt1"));
                    cashierInfo.setFooterReceipt2(responseObj.getString("FooterReceipt2"));
                    cashierInfo.setFooterReceipt3(responseObj.getString("FooterReceipt3"));
                    cashierInfo.setFooterReceipt4(responseObj.getString("FooterReceipt4"));
                    cashierInfo.setFooterReceipt5(responseObj.getString("FooterReceipt5"));
                    cashierInfo.setDeviceId(responseObj.getString("DeviceID"));

                    // The force flag starts false. It is raised only when the server reports a
                    // version different from the installed one.
                    res.setForceUpdate(false);
                    String version = responseObj.getString("app_version");
                    // An empty app_version skips the check. Otherwise any textual difference
                    // counts as a new update: a server value A against an installed value B sets
                    // new-update true and copies is_force_update. The is_force_update key is read
                    // only in that case, so a reply without it passes as long as the versions
                    // match.
                    if (!version.equals("")) {
                        Log.d(TAG, "onCashier: " + version + " ~ " + EzyPosApplication.getContext().getPackageName());
                        if (!version.equals(EzyPosApplication.getVersionNumOnly())) {
                            res.setNewUpdate(true);
                            res.setForceUpdate(responseObj.getBoolean("is_force_update"));
                        }
                    }

                    // The three flags are stored in the application's shared preferences. The
                    // config-change value written here is whatever res holds, because only the 404
                    // branch below ever sets it.
                    SharedPreferences.Editor editor = EzyPosApplication.getSharedPreferences().edit();
                    editor.putBoolean("app_config_change_", res.isConfigChange());
                    editor.putBoolean("app_NEW_UPDATE_", res.isNewUpdate());
                    editor.putBoolean("app_force_UPDATE_", res.isForceUpdate());
                    // commit writes synchronously and returns whether it succeeded. apply is
                    // called only when commit has reported success.
                    if (editor.commit()) {
                        editor.apply();
                    }

                    // Utils.refreshRunNo receives the helper and the server's run number, and its
                    // result is what gets stored for the cashier. The terminal record is then
                    // rewritten from the server fields.
                    Cashier_Constant.updateOnSyncRunNoCashierOnId(dataSqlHelper,
                            Utils.refreshRunNo(dataSqlHelper, cashierInfo.getRunNo()));
                    Cashier_Constant.updateTerminal(dataSqlHelper, cashierInfo);
                    // Reports 1 of 1 for CASHIER. It is sent only on the 200 path, after both
                    // local updates have returned.
                    sendCommandBroadcast(EDownloaderModuleAction.COMPLETE, EDownloaderModule.CASHIER,
                            1, 1, "");
                    break;

                case HttpURLConnection.HTTP_NOT_FOUND:
                    // A 404 only marks the response as a config change. This value is never
                    // written to preferences, and the list request that follows uses the outlet id
                    // from the stored record.
                    res.setConfigChange(true);
                    break;

            }

            // A separate client with 8-second connect and read timeouts, so a slow list call gives
            // up sooner than the main cashier call.
            OkHttpClient clientCashierList = new OkHttpClient().newBuilder()
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(8, TimeUnit.SECONDS)
                    .build();

            // The outlet id is appended to the path. It comes from the server reply after a 200
            // and from the stored record otherwise.
            Request requestCashierList = new Request.Builder()
                    .url("https://pos-sync.example/pos_api/api/PosSysCashier/" + cashierInfo.getOutletId())
                    .get()
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .build();

            Response okHttpResp1 = FirebasePerfOkHttpClient.execute(clientCashierList.newCall(requestCashierList));
            if (okHttpResp1.code() == HttpURLConnection.HTTP_OK) {
                String responseBody;
                if (okHttpResp1.body() != null)
                    responseBody = Objects.requireNonNull(okHttpResp1.body()).string();
                else
                    responseBody = "[]";

                // An absent body becomes an empty array, so the stored list is kept. The list is
                // replaced only when the server returns at least one cashier.
                JSONArray arr = new JSONArray(responseBody);
                if (arr.length() > 0) {
                    // The delete runs through the helper before the write connection is opened. It
                    // is therefore committed on its own and is not undone if the insert
                    // transaction below rolls back.
                    CashierList_Constant.deleteAll(dataSqlHelper);
                    SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(TAG + " onCashier");
                    String QUERY = "INSERT INTO cashier_list_outlet_ezypos(cashier_code__,username_,password) VALUES (?,?,?);";
                    // One compiled statement is rebound for each row, so the SQL is parsed once
                    // per list. clearBindings resets it between rows.
                    SQLiteStatement sqLiteStatement = dbWrite.compileStatement(QUERY);
                    // All cashier inserts share one transaction. endTransaction in the finally
                    // block commits only if setTransactionSuccessful was reached; otherwise the
                    // inserts roll back and the exception carries on to the outer catch.
                    dbWrite.beginTransaction();
                    try {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            sqLiteStatement.clearBindings();
                            sqLiteStatement.bindString(1, obj.getString("CashierCode"));
                            sqLiteStatement.bindString(2, obj.getString("Username"));
                            sqLiteStatement.bindString(3, obj.getString("Password"));
                            sqLiteStatement.execute();
                        }

                        dbWrite.setTransactionSuccessful();
                    } finally {
                        dbWrite.endTransaction();
                    }
                    // Reached only when the transaction block finished without throwing. If an
                    // insert fails, this close is skipped and the outer catch logs the error.
                    dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TAG);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onCashier: " + e);
        }
    }

    /**
     * Replaces the terminal setup rows with the list from the terminal setup endpoint for this
     * terminal and outlet. Only a 200 reply does anything; any other status returns quietly with
     * no TERMINAL COMPLETE broadcast. Only I/O and JSON errors are caught here, so any other
     * exception propagates to onHandleWork.
     */
    void onTerminalSetup(String outlet_code, String terminal_id) {
        String url = "https://pos-sync.example/pos_api/api/terminalsetup/" + terminal_id + "?outlet_code=" + outlet_code;

        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .build();

        // The try-with-resources closes the response on every path, including an exception thrown
        // while parsing.
        try (Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
            switch (okHttpResp.code()) {
                case HttpURLConnection.HTTP_OK:
                    DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
                    // The clear runs through the helper before the body is read and outside the
                    // insert transaction. It therefore stays in effect even if parsing or an
                    // insert below fails.
                    TerminalAccessControl_Constant.deleteTerminalSetup(dataSqlHelper);
                    if (okHttpResp.body() != null) {
                        String response = okHttpResp.body().string();
                        JSONArray arr = new JSONArray(response);
                        SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(TAG + " ~ onTerminalSetup ");
                        // The first ONGOING reports 0 of the array length, even when the array is
                        // empty. With no rows, no COMPLETE for TERMINAL is sent, because that
                        // broadcast lives inside the non-empty branch.
                        sendCommandBroadcast(EDownloaderModuleAction.ONGOING, EDownloaderModule.TERMINAL,
                                0, arr.length(), "");
                        // Progress goes out every 10 rows and on the last row. With 23 rows the
                        // counts sent are 10, 20 and 23.
                        int update_every = 10;
                        if (arr.length() > 0) {
                            int current_progress = 0;
                            dbWrite.beginTransaction();
                            try {
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject terminal = arr.getJSONObject(i);
                                    ContentValues values = new ContentValues();
                                    values.put("terminal_access_action_name_",
                                            terminal.getString("name_action"));
                                    values.put("is_allowed",
                                            terminal.getBoolean("is_allow") ? 1 : 0);

                                    // SQLiteDatabase.insert signals a rejected row by returning -1
                                    // instead of throwing, and the loop carries on to the next row
                                    // either way.
                                    dbWrite.insert("terminal_access_control_super_seven", null, values);
                                    if ((i + 1) % update_every == 0 || i == arr.length() - 1) {
                                        sendCommandBroadcast(EDownloaderModuleAction.ONGOING, EDownloaderModule.TERMINAL,
                                                i + 1, arr.length(), "");
                                    }
                                    current_progress++;
                                }
                                dbWrite.setTransactionSuccessful();
                            } finally {
                                dbWrite.endTransaction();
                                // Sent from the finally block, so it goes out even if a row
                                // throws. current_progress then counts only the rows handled
                                // before the exception, and the exception continues to the catches
                                // below.
                                sendCommandBroadcast(EDownloaderModuleAction.COMPLETE, EDownloaderModule.TERMINAL,
                                        current_progress, arr.length(), "");
                            }
                        }
                        // Closes the write connection for this step. It is reached only when the
                        // body was present and the transaction block did not throw.
                        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TAG + " ~ onTerminalSetup ");
                    }
                    // Closes the helper, which happens only in the 200 case.
                    dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
            }
        } catch (IOException e) {
            Log.e(TAG, "onTerminalSetup: " + e);
        } catch (JSONException e) {
            Log.e(TAG, "onTerminalSetup json: " + e);
        }
    }

    /**
     * Downloads the product catalogue page by page and writes rows by item code. The POST body
     * names the outlet and the stored PRODUCT_DETAIL watermark, or a fixed early timestamp on a
     * first run. The same body is reused for every page; only the page number in the URL changes.
     * The first reply supplies count_page and count_row, and pages 2 onward are fetched in a loop
     * afterwards. The modify_date of the last row processed becomes the new watermark, and a
     * COMPLETE broadcast ends the method once the request body exists.
     */
    void onDownloadProductDetail(String outlet_code) {
        EHttpResponse response = EHttpResponse.ERROR_CONNECTION;

        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        JSONObject post_obj;
        int total_row = 0, current_progress = 0, total_page = 0, page = 1;
        String modify_dt = "";

        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        // A null result means no earlier catalogue download has been recorded. This also decides
        // whether the first page deletes existing rows before inserting.
        MdlProductDownloadInfo downloadInfo = ProductDownloadInfo_Constant.getDownloadInfoByCategory(dataSqlHelper, "PRODUCT_DETAIL");

        String url = "https://pos-sync.example/pos_api/api/PosSysNewProduct/" + page;

        if (downloadInfo != null) {
            try {
                post_obj = new JSONObject();
                post_obj.put("branch", outlet_code);
                // The stored value is the modify_date of the last row processed on the previous
                // run, saved at the end of this method.
                post_obj.put("last_modified_dt", downloadInfo.getDownloadDT());
            } catch (Exception e) {
                post_obj = null;
            }
        } else {
            try {
                post_obj = new JSONObject();
                post_obj.put("branch", outlet_code);
                // With no stored watermark, a fixed early timestamp is sent instead.
                post_obj.put("last_modified_dt", "1900-08-08 18:25:00.083");
            } catch (JSONException e) {
                post_obj = null;
            }
        }
        // Returns with no broadcast at all, so a listener sees only the EXTRACT for this module.
        if (post_obj == null) return;

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody postBody = RequestBody.create(mediaType, post_obj.toString());
        Request request = new Request.Builder()
                .url(url)
                .method("POST", postBody)
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .build();

        Log.d(TAG, "onDownloadProductDetail request: " + url);

        // Declared outside the try so the catch can end the transaction and close them. They also
        // let the page loop below tell whether the first page got as far as opening the database.
        SQLiteDatabase dbWrite = null;
        String QUERY = "";
        SQLiteStatement sqLiteStatement = null;

        try (Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
            if (okHttpResp.code() == HttpURLConnection.HTTP_OK) {
                if (okHttpResp.body() != null) {
                    String body = okHttpResp.body().string();
                    JSONObject main_obj = new JSONObject(body);
                    // count_page and count_row describe the whole result, not only this page.
                    // count_row is the max in every PRODUCT_CATALOG progress broadcast.
                    total_page = main_obj.getInt("count_page");
                    total_row = main_obj.getInt("count_row");
                    sendCommandBroadcast(EDownloaderModuleAction.ONGOING, EDownloaderModule.PRODUCT_CATALOG,
                            0, total_row, "");
                    Log.d(TAG, "onDownloadProductDetail total page: " + total_page);
                    // Unlike the price, promo and image steps, the connection is opened even when
                    // the first page has no rows. An empty first page can therefore still lead
                    // into the page loop.
                    dbWrite = dataSqlHelper.getWritableDatabase_(TAG + " DownloadProductDetail " + page);
                    JSONArray dataArr = main_obj.getJSONArray("data");
                    // The insert SQL comes from a raw resource and is kept in QUERY so later pages
                    // compile the same text. The nine bindings below follow its placeholder order.
                    QUERY = Utils.readTextFromRawResource(this, R.raw.insert_product_catalog_type_command);
                    sqLiteStatement = dbWrite.compileStatement(QUERY);
                    dbWrite.beginTransaction();
                    String itemcode;
                    for (int i = 0; i < dataArr.length(); i++) {
                        JSONObject product = dataArr.getJSONObject(i);
                        itemcode = product.getString("Item_Code");
                        // On the first page, existing rows for the item are deleted only when a
                        // watermark exists, so a first-ever download fills the table without
                        // deletes. Later pages always delete first.
                        if (downloadInfo != null) {
                            String del = "DELETE FROM product_super_seven WHERE item_code = ?;";

                            dbWrite.execSQL(del, new Object[]{itemcode});
                        }

                        sqLiteStatement.clearBindings();
                        sqLiteStatement.bindString(1, itemcode);
                        sqLiteStatement.bindString(2, product.getString("Barcode"));
                        sqLiteStatement.bindString(3, product.getString("LongDesc"));
                        sqLiteStatement.bindString(4, product.getString("ShortDesc"));
                        sqLiteStatement.bindString(5, product.getString("SpecialChar"));
                        sqLiteStatement.bindString(6, product.getString("Category_Code"));
                        sqLiteStatement.bindString(7, product.getString("Department_Code"));
                        sqLiteStatement.bindString(8, product.getString("IsWeightItem"));
                        sqLiteStatement.bindString(9, product.getString("WeightType"));
                        sqLiteStatement.execute();
                        // Overwritten on every row, so after all pages it holds the last row's
                        // modify_date, not necessarily the greatest one.
                        modify_dt = product.getString("modify_date");
                        // Progress goes out every 100 rows. With count_row 250 in one page,
                        // ONGOING is sent at 100 and 200, and the COMPLETE at the end reports 250
                        // of 250.
                        if ((current_progress + 1) % 100 == 0 || current_progress == total_row) {
                            sendCommandBroadcast(EDownloaderModuleAction.ONGOING,
                                    EDownloaderModule.PRODUCT_CATALOG, current_progress + 1, total_row, "");
                        }
                        current_progress++;
                    }
                    // Commit, close the statement, then close the connection. These steps are
                    // reached only if every row succeeded; otherwise the catch below does the
                    // cleanup.
                    dbWrite.setTransactionSuccessful();
                    dbWrite.endTransaction();
                    sqLiteStatement.close();
                    dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TAG + " DownloadProductDetail " + page);
                }
            }
        } catch (SocketTimeoutException e1) {
            response = EHttpResponse.TIMEOUT;
        } catch (Exception e2) {
            // Any other failure, including a missing JSON key or an SQL error, ends the open
            // transaction without success and closes the statement and connection. The nested
            // catches ignore errors thrown by that cleanup itself.
            response = EHttpResponse.API_ERROR;
            Log.e(TAG, "onDownloadProductDetail: " + e2);
            if (dbWrite != null && dbWrite.inTransaction()) {
                try {
                    dbWrite.endTransaction();
                } catch (Exception ignored) {
                }
            }
            if (sqLiteStatement != null) {
                try {
                    sqLiteStatement.close();
                } catch (Exception ignored) {
                }
            }
            if (dbWrite != null) {
                dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TAG + " DownloadProductDetail " + page);
            }
        }

        // Later pages run only if the first page reported more than one page and got as far as
        // opening the database and compiling the statement. With count_page 3, pages 2 and 3 are
        // requested in order.
        if (total_page > 1 && dbWrite != null && sqLiteStatement != null) {
            page++;
            while (page <= total_page) {
                // A new client for each page. Each page opens its own connection, compiles QUERY
                // again and commits its own transaction, so pages saved before a failure stay
                // saved.
                client = new OkHttpClient().newBuilder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .build();

                url = "https://pos-sync.example/pos_api/api/PosSysNewProduct/" + page;
                Log.d(TAG, "onDownloadProductDetail request: " + url);
                request = new Request.Builder()
                        .url(url)
                        .method("POST", postBody)
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .build();

                try (Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
                    if (okHttpResp.code() == HttpURLConnection.HTTP_OK) {
                        if (okHttpResp.body() != null) {
                            String body = okHttpResp.body().string();
                            JSONObject main_obj = new JSONObject(body);
                            JSONArray dataArr = main_obj.getJSONArray("data");
                            dbWrite = dataSqlHelper.getWritableDatabase_(TAG + " DownloadProductDetail " + page);
                            sqLiteStatement = dbWrite.compileStatement(QUERY);
                            dbWrite.beginTransaction();
                            String itemcode;
                            for (int i = 0; i < dataArr.length(); i++) {
                                JSONObject product = dataArr.getJSONObject(i);
                                itemcode = product.getString("Item_Code");
                                String del = "DELETE FROM product_super_seven WHERE item_code = ?;";

                                dbWrite.execSQL(del, new Object[]{itemcode});

                                sqLiteStatement.clearBindings();
                                sqLiteStatement.bindString(1, itemcode);
                                sqLiteStatement.bindString(2, product.getString("Barcode"));
                                sqLiteStatement.bindString(3, product.getString("LongDesc"));
                                sqLiteStatement.bindString(4, product.getString("ShortDesc"));
                                sqLiteStatement.bindString(5, product.getString("SpecialChar"));
                                sqLiteStatement.bindString(6, product.getString("Category_Code"));
                                sqLiteStatement.bindString(7, product.getString("Department_Code"));
                                sqLiteStatement.bindString(8, product.getString("IsWeightItem"));
                                sqLiteStatement.bindString(9, product.getString("WeightType"));
                                sqLiteStatement.execute();
                                modify_dt = product.getString("modify_date");
                                if ((current_progress + 1) % 100 == 0 || current_progress == total_row) {
                                    sendCommandBroadcast(EDownloaderModuleAction.ONGOING,
                                            EDownloaderModule.PRODUCT_CATALOG, current_progress + 1, total_row, "");
                                }
                                current_progress++;
                            }
                            dbWrite.setTransactionSuccessful();
                            dbWrite.endTransaction();
                            sqLiteStatement.close();
                            dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TAG + " DownloadProductDetail " + page);
                        }
                    }
                } catch (SocketTimeoutException e1) {
                    response = EHttpResponse.TIMEOUT;
                    // A page that times out is logged and skipped, and the loop still moves on to
                    // the next page.
                    Log.e(TAG, "onDownloadProductDetail " + page + ": " + e1);
                } catch (Exception e2) {
                    response = EHttpResponse.API_ERROR;
                    Log.e(TAG, "onDownloadProductDetail " + page + ": " + e2);
                    // Also checks isOpen, because dbWrite may still point at the previous page's
                    // connection, which was already closed.
                    if (dbWrite != null && dbWrite.isOpen() && dbWrite.inTransaction()) {
                        try {
                            dbWrite.endTransaction();
                        } catch (Exception ignored) {
                        }
                    }
                    if (sqLiteStatement != null) {
                        try {
                            sqLiteStatement.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (dbWrite != null) {
                        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TAG + " DownloadProductDetail " + page);
                    }
                }
                page++;
            }
        }

        // A watermark is written only if at least one row was read. It goes to
        // insertProductDownloadInfo with the current time as both the created and the modified
        // stamp.
        if (modify_dt.length() > 0) {
            String time_now = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date());
            MdlProductDownloadInfo downloadInfoRemark = new MdlProductDownloadInfo();
            downloadInfoRemark.setDataCategory("PRODUCT_DETAIL");
            downloadInfoRemark.setCreatedDT(time_now);
            downloadInfoRemark.setModifiedDT(time_now);
            downloadInfoRemark.setDownloadDT(modify_dt);
            ProductDownloadInfo_Constant.insertProductDownloadInfo(dataSqlHelper, downloadInfoRemark);
        }

        // Closes the helper after the watermark write. The COMPLETE count is the number of rows
        // read across all pages, which can fall short of count_row if a page failed.
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG + " DownloadProductDetail");
        Log.d(TAG, "onDownloadProductDetail: " + current_progress);
        sendCommandBroadcast(EDownloaderModuleAction.COMPLETE, EDownloaderModule.PRODUCT_CATALOG,
                current_progress, total_row, "");
    }

    /**
     * Uses the same paging and watermark scheme as the catalogue step, for price rows keyed by
     * item code and price level. When a PRODUCT_PRICE watermark exists, the body also sends
     * limit_row 500; on a first run that field is left out. Each row first deletes any stored
     * price for the same item and level, then inserts through the raw-resource statement.
     */
    void onDownloadProductPrice(String outlet_code) {
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        JSONObject post_obj;
        int total_row = 0, current_progress = 0, total_page = 0, page = 1;
        String modify_dt = "";

        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        MdlProductDownloadInfo downloadInfo = ProductDownloadInfo_Constant.getDownloadInfoByCategory(dataSqlHelper, "PRODUCT_PRICE");

        String url = "https://pos-sync.example/pos_api/api/PosSysNewProductPrice/" + page;
        Log.d(TAG, "onDownloadProductPrice request: " + url);

        if (downloadInfo != null) {
            try {
                post_obj = new JSONObject();
                post_obj.put("branch", outlet_code);
                post_obj.put("last_modified_dt", downloadInfo.getDownloadDT());
                // limit_row is sent only together with a stored watermark. The page count still
                // comes from the server reply, so the paging below works the same either way.
                post_obj.put("limit_row", 500);
            } catch (Exception e) {
                post_obj = null;
            }
        } else {
            try {
                post_obj = new JSONObject();
                post_obj.put("branch", outlet_code);
                post_obj.put("last_modified_dt", "1900-01-01 00:00:00.000");
            } catch (JSONException e) {
                post_obj = null;
            }
        }

        if (post_obj == null) {
            Log.d(TAG, "onDownloadProductPrice: " + "null");
            return;
        }

        Log.d(TAG, "onDownloadProductPrice: " + post_obj);
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody postBody = RequestBody.create(mediaType, post_obj.toString());
        Request request = new Request.Builder()
                .url(url)
                .method("POST", postBody)
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .build();

        SQLiteDatabase dbWrite = null;
        String QUERY = "";
        SQLiteStatement sqLiteStatement = null;

        try (Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
            Log.d(TAG, "onDownloadProductPrice: " + okHttpResp.code());
            if (okHttpResp.code() == HttpURLConnection.HTTP_OK) {
                if (okHttpResp.body() != null) {
                    String body = okHttpResp.body().string();
                    JSONObject main_obj = new JSONObject(body);
                    total_page = main_obj.getInt("count_page");
                    total_row = main_obj.getInt("count_row");
                    sendCommandBroadcast(EDownloaderModuleAction.ONGOING, EDownloaderModule.PRODUCT_PRICE,
                            0, total_row, "");
                    Log.d(TAG, "onDownloadProductDetail total page: " + total_page);
                    JSONArray dataArr = main_obj.getJSONArray("data");
                    // An empty first page opens no connection. dbWrite stays null, so the page
                    // loop below is skipped even if count_page is above 1.
                    if (dataArr.length() > 0) {
                        dbWrite = dataSqlHelper.getWritableDatabase_(TAG + " DownloadProductPrice");
                        QUERY = Utils.readTextFromRawResource(this, R.raw.insert_product_price_type_command);
                        sqLiteStatement = dbWrite.compileStatement(QUERY);
                        dbWrite.beginTransaction();
                        String itemcode;
                        for (int i = 0; i < dataArr.length(); i++) {
                            JSONObject product = dataArr.getJSONObject(i);
                            itemcode = product.getString("Item_Code");
                            int price_level = product.getInt("price_level");
                            String del = "DELETE FROM price_super_seven WHERE item_code = ? AND price_level = ?;";

                            // Deleting the same item and level first lets a re-sent row replace
                            // the stored price instead of adding a second one.
                            dbWrite.execSQL(del, new Object[]{itemcode, String.valueOf(price_level)});
                            sqLiteStatement.clearBindings();
                            sqLiteStatement.bindString(1, itemcode);
                            // The price is stored as the decimal string of the parsed double, so a
                            // sell_price of 5 is written as 5.0.
                            sqLiteStatement.bindString(2, String.valueOf(product.getDouble("sell_price")));
                            sqLiteStatement.bindLong(3, price_level);
                            sqLiteStatement.execute();
                            modify_dt = product.getString("modify_date");
                            if ((current_progress + 1) % 100 == 0 || current_progress == total_row) {
                                sendCommandBroadcast(EDownloaderModuleAction.ONGOING, EDownloaderModule.PRODUCT_PRICE,
                                        current_progress + 1, total_row, "");
                            }
                            current_progress++;
                        }
                        dbWrite.setTransactionSuccessful();
                        dbWrite.endTransaction();
                        sqLiteStatement.close();
                        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TAG + " DownloadProductPrice " + page);
                    }
                }
            }
        } catch (SocketTimeoutException e1) {
        } catch (Exception e2) {
            // On any other error the open transaction is ended without success, so this page's
            // rows roll back. The statement and connection are then closed.
            Log.e(TAG, "DownloadProductPrice: " + e2);
            if (dbWrite != null)
                dbWrite.endTransaction();
            if (sqLiteStatement != null)
                sqLiteStatement.close();
            if (dbWrite != null) {
                dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TAG + " DownloadProductPrice " + page);
            }
        }

        // Pages 2 onward each reopen the connection and recompile QUERY, as in the catalogue step,
        // and reuse the same POST body.
        if (total_page > 1 && dbWrite != null && sqLiteStatement != null) {
            page++;
            while (page <= total_page) {
                client = new OkHttpClient().newBuilder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .build();

                url = "https://pos-sync.example/pos_api/api/PosSysNewProductPrice/" + page;
                Log.d(TAG, "onDownloadProductPrice request: " + url);
                request = new Request.Builder()
                        .url(url)
                        .method("POST", postBody)
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .build();
                try (Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
                    if (okHttpResp.code() == HttpURLConnection.HTTP_OK) {
                        if (okHttpResp.body() != null) {
                            String body = okHttpResp.body().string();
                            JSONObject main_obj = new JSONObject(body);
                            JSONArray dataArr = main_obj.getJSONArray("data");
                            dbWrite = dataSqlHelper.getWritableDatabase_(TAG + " DownloadProductPrice");
                            sqLiteStatement = dbWrite.compileStatement(QUERY);
                            dbWrite.beginTransaction();
                            String itemcode;
                            for (int i = 0; i < dataArr.length(); i++) {
                                JSONObject product = dataArr.getJSONObject(i);
                                itemcode = product.getString("Item_Code");
                                int price_level = product.getInt("price_level");
                                String del = "DELETE FROM price_super_seven WHERE item_code = ? AND price_level = ?;";

                                dbWrite.execSQL(del, new Object[]{itemcode, String.valueOf(price_level)});
                                sqLiteStatement.clearBindings();
                                sqLiteStatement.bindString(1, itemcode);
                                sqLiteStatement.bindString(2, String.valueOf(product.getDouble("sell_price")));
                                sqLiteStatement.bindLong(3, price_level);
                                sqLiteStatement.execute();
                                modify_dt = product.getString("modify_date");
                                if ((current_progress + 1) % 100 == 0 || current_progress == total_row) {
                                    sendCommandBroadcast(EDownloaderModuleAction.ONGOING, EDownloaderModule.PRODUCT_PRICE,
                                            current_progress + 1, total_row, "");
                                }
                                current_progress++;
                            }
                            dbWrite.setTransactionSuccessful();
                            dbWrite.endTransaction();
                            sqLiteStatement.close();
                            dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TAG + " DownloadProductPrice " + page);
                        }
                    }
                } catch (SocketTimeoutException e1) {
                    Log.e(TAG, "DownloadProductPrice: " + e1);
                } catch (Exception e2) {
                    Log.e(TAG, "DownloadProductPrice: " + e2);
                    if (dbWrite != null && dbWrite.isOpen() && dbWrite.inTransaction())
                        dbWrite.endTransaction();
                    if (sqLiteStatement != null)
                        sqLiteStatement.close();
                    if (dbWrite != null) {
                        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TAG + " DownloadProductPrice " + page);
                    }
                }
                page++;
            }
        }

        // Written whenever any row was read, even if a later page failed.
        if (modify_dt.length() > 0) {
            String time_now = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date());
            MdlProductDownloadInfo downloadInfoRemark = new MdlProductDownloadInfo();
            downloadInfoRemark.setDataCategory("PRODUCT_PRICE");
            downloadInfoRemark.setCreatedDT(time_now);
            downloadInfoRemark.setModifiedDT(time_now);
            downloadInfoRemark.setDownloadDT(modify_dt);
            ProductDownloadInfo_Constant.insertProductDownloadInfo(dataSqlHelper, downloadInfoRemark);
        }

        dataSqlHelper.closeDatabase(dataSqlHelper, TAG + " DownloadProductPrice");
        Log.d(TAG, "DownloadProductPrice: " + current_progress);
        sendCommandBroadcast(EDownloaderModuleAction.COMPLETE, EDownloaderModule.PRODUCT_PRICE,
                current_progress, total_row, "");
    }

    /**
     * Replaces all modifier groups, sub-modifiers and product links for the merchant from one GET
     * reply. The three tables are cleared through their helpers, then all three arrays are
     * inserted in one transaction on one connection. An outer try handles a failed call and an
     * inner one handles reading and parsing; both send a COMPLETE with the error text. The
     * COMPLETE at the end of the method follows on every path that returns normally.
     */
    void onDownloadProductModifier(String merchant_code) {
        String url = "https://pos-sync.example/pos_api/api/ProductModifier/" + merchant_code;

        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .build();
        int total_row = 0, current_progress = 0;

        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);

        try (Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
            Log.d(TAG, "onDownloadProductModifier (" + url + "): " + okHttpResp.code());
            SQLiteDatabase dbWrite = null;
            try {
                if (okHttpResp.code() == HttpURLConnection.HTTP_OK) {
                    if (okHttpResp.body() != null) {
                        String b = okHttpResp.body().string();
                        JSONObject responseObj = new JSONObject(b);
                        JSONArray arrModifier = responseObj.getJSONArray("group");
                        JSONArray arrSubModifier = responseObj.getJSONArray("sub");
                        JSONArray arrProductModifier = responseObj.getJSONArray("item");

                        // total_row is the sum of the three array lengths, and one counter runs
                        // across all three loops. With 3 groups, 40 sub-modifiers and 120 links,
                        // total_row is 163, and the single ONGOING update at 100 falls in the link
                        // loop.
                        total_row += arrModifier.length();
                        total_row += arrSubModifier.length();
                        total_row += arrProductModifier.length();
                        sendCommandBroadcast(EDownloaderModuleAction.ONGOING, EDownloaderModule.PRODUCT_MODIFIER,
                                0, total_row, "");

                        // These deletes run through the helpers before the transaction starts, so
                        // they are not undone if an insert below fails.
                        Modifier_Constant.deleteAll(dataSqlHelper);
                        SubModifier_Constant.deleteAll(dataSqlHelper);
                        ProductModifier_Constant.deleteAll(dataSqlHelper);

                        String QUERY_LOCAL = "INSERT INTO modifier_ezypos(id_, name_, min_select_, max_select_, remarks_)"
                                + " VALUES (?, ?, ?, ?, ?);";
                        dbWrite = dataSqlHelper.getWritableDatabase_(TAG + " DownloadProductDetail");
                        dbWrite.beginTransaction();
                        for (int i = 0; i < arrModifier.length(); i++) {
                            JSONObject obj = arrModifier.getJSONObject(i);
                            dbWrite.execSQL(QUERY_LOCAL, new Object[]{obj.getString("id"), obj.getString("name"),
                                    obj.getInt("Min_Select"), obj.getInt("Max_Select"), obj.getString("Remarks")});
                            // Each progress update is followed by a short sleep on this worker
                            // thread. If the sleep is interrupted, the interrupt flag is set again
                            // and the loop carries on.
                            if ((current_progress + 1) % 100 == 0 || current_progress == total_row) {
                                sendCommandBroadcast(EDownloaderModuleAction.ONGOING, EDownloaderModule.PRODUCT_MODIFIER,
                                        current_progress + 1, total_row, "");
                                try {
                                    Thread.sleep(SLEEP_MS_BREAK);
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                    Log.e(TAG, "Sleep interrupted", e);
                                }
                            }
                            current_progress++;
                        }
                        QUERY_LOCAL = "INSERT INTO sub_modifier_ezypos(id_, group_id_, name_, price_)"
                                + " VALUES (?, ?, ?, ?);";
                        for (int i = 0; i < arrSubModifier.length(); i++) {
                            JSONObject obj = arrSubModifier.getJSONObject(i);
                            // Sub-modifier ids are read as ints while group ids stay strings. The
                            // price is stored as the decimal string of the parsed double.
                            dbWrite.execSQL(QUERY_LOCAL, new Object[]{obj.getInt("id"), obj.getString("group_id"),
                                    obj.getString("name"), String.valueOf(obj.getDouble("price"))});
                            if ((current_progress + 1) % 100 == 0 || current_progress == total_row) {
                                sendCommandBroadcast(EDownloaderModuleAction.ONGOING, EDownloaderModule.PRODUCT_MODIFIER,
                                        current_progress + 1, total_row, "");
                                try {
                                    Thread.sleep(SLEEP_MS_BREAK);
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                    Log.e(TAG, "Sleep interrupted", e);
                                }
                            }
                            current_progress++;
                        }

                        QUERY_LOCAL = "INSERT INTO product_modifier_ezypos(group_id_, item_code) VALUES "
                                + "(?, ?);";

                        for (int i = 0; i < arrProductModifier.length(); i++) {
                            JSONObject obj = arrProductModifier.getJSONObject(i);
                            // This reply spells the key Item_code, unlike the Item_Code used in
                            // the other replies. JSON keys are case-sensitive, so the two
                            // spellings are not interchangeable.
                            dbWrite.execSQL(QUERY_LOCAL, new Object[]{obj.getString("group_id"), obj.getString("Item_code")});
                            if ((current_progress + 1) % 100 == 0 || current_progress == total_row) {
                                sendCommandBroadcast(EDownloaderModuleAction.ONGOING, EDownloaderModule.PRODUCT_MODIFIER,
                                        current_progress + 1, total_row, "");
                                try {
                                    Thread.sleep(SLEEP_MS_BREAK);
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                    Log.e(TAG, "Sleep interrupted", e);
                                }
                            }
                            current_progress++;
                        }
                        dbWrite.setTransactionSuccessful();
                        dbWrite.endTransaction();
                        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TAG + " DownloadProductDetail");
                    }
                } else {
                    // A non-200 reply reports failure with this text. The COMPLETE at the end of
                    // the method is still sent afterwards, with an empty message.
                    sendCommandBroadcast(EDownloaderModuleAction.COMPLETE, EDownloaderModule.PRODUCT_MODIFIER,
                            0, total_row, "Failed to download.");
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "onDownloadProductModifier: " + e);
                // Ends the transaction without success only when one is open, so the inserts roll
                // back while the earlier deletes stay. The connection is closed only in that case.
                if (dbWrite != null && dbWrite.inTransaction()) {
                    dbWrite.endTransaction();
                    dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TAG + " DownloadProductDetail");
                }
                sendCommandBroadcast(EDownloaderModuleAction.COMPLETE, EDownloaderModule.PRODUCT_MODIFIER,
                        current_progress, total_row, e.getMessage());
            }
        } catch (IOException e) {
            // Reached when the call itself fails, before any table has been touched.
            Log.e(TAG, "onDownloadProductModifier: " + e);
            sendCommandBroadcast(EDownloaderModuleAction.COMPLETE, EDownloaderModule.PRODUCT_MODIFIER,
                    current_progress, total_row, e.getMessage());
        }
        // Closes the helper and sends the final COMPLETE with the counts reached so far.
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG + " DownloadProductDetail");
        sendCommandBroadcast(EDownloaderModuleAction.COMPLETE, EDownloaderModule.PRODUCT_MODIFIER,
                current_progress, total_row, "");
    }

    /**
     * Downloads promotion rows page by page using the PRODUCT_PROMO watermark. Rows are inserted
     * without a delete first. One connection and one compiled statement serve every page, each
     * page in its own transaction, and the connection is closed once after the loop. A failure on
     * the first page clears total_page and the watermark, so no later page is fetched and no
     * watermark is saved.
     */
    void onDownloadProductPromo(String outlet_code) {
        EHttpResponse response = EHttpResponse.ERROR_CONNECTION;

        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        JSONObject post_obj;
        int total_row = 0, current_progress = 0, total_page = 0, page = 1;
        String modify_dt = "";

        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        MdlProductDownloadInfo downloadInfo = ProductDownloadInfo_Constant.getDownloadInfoByCategory(dataSqlHelper, "PRODUCT_PROMO");

        String url = "https://pos-sync.example/pos_api/api/PosSysNewProductPromo/" + page;

        if (downloadInfo != null) {
            try {
                post_obj = new JSONObject();
                post_obj.put("branch", outlet_code);
                post_obj.put("last_modified_dt", downloadInfo.getDownloadDT());
            } catch (Exception e) {
                post_obj = null;
            }
        } else {
            try {
                post_obj = new JSONObject();
                post_obj.put("branch", outlet_code);
                post_obj.put("last_modified_dt", "1900-01-01 00:00:00.000");
            } catch (JSONException e) {
                post_obj = null;
            }
        }
        if (post_obj == null) return;

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody postBody = RequestBody.create(mediaType, post_obj.toString());
        Request request = new Request.Builder()
                .url(url)
                .method("POST", postBody)
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .build();

        Log.d(TAG, "onDownloadProductPromo request: " + url);

        SQLiteDatabase dbWrite = null;
        SQLiteStatement sqLiteStatement = null;

        try (Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
            if (okHttpResp.code() == HttpURLConnection.HTTP_OK) {
                if (okHttpResp.body() != null) {
                    String body = okHttpResp.body().string();
                    JSONObject main_obj = new JSONObject(body);
                    total_page = main_obj.getInt("count_page");
                    total_row = main_obj.getInt("count_row");
                    sendCommandBroadcast(EDownloaderModuleAction.ONGOING, EDownloaderModule.PRODUCT_PROMO,
                            0, total_row, "");
                    Log.d(TAG, "onDownloadProductPromo total page: " + total_page);
                    JSONArray dataArr = main_obj.getJSONArray("data");
                    // An empty first page opens no connection, which also skips the page loop.
                    if (dataArr.length() > 0) {
                        dbWrite = dataSqlHelper.getWritableDatabase_(TAG + " DownloadProductPromo");
                        String QUERY = Utils.readTextFromRawResource(this, R.raw.insert_product_promo_type_command);
                        sqLiteStatement = dbWrite.compileStatement(QUERY);
                        dbWrite.beginTransaction();
                        for (int i = 0; i < dataArr.length(); i++) {
                            JSONObject obj = dataArr.getJSONObject(i);

                            sqLiteStatement.clearBindings();
                            sqLiteStatement.bindString(1, obj.getString("Item_Code"));
                            sqLiteStatement.bindLong(2, obj.getInt("promo_level"));
                            // Both discounts are stored as decimal strings of the parsed doubles,
                            // so a PercentDis of 10 becomes 10.0.
                            sqLiteStatement.bindString(3, String.valueOf(obj.getDouble("PercentDis")));
                            sqLiteStatement.bindString(4, String.valueOf(obj.getDouble("CurrencyDis")));
                            sqLiteStatement.bindString(5, obj.getString("start_date"));
                            sqLiteStatement.bindString(6, obj.getString("end_date"));
                            sqLiteStatement.execute();
                            // This reply names the field modify_dt, not modify_date as in the
                            // catalogue and price replies.
                            modify_dt = obj.getString("modify_dt");
                            if ((current_progress + 1) % 100 == 0 || current_progress == total_row) {
                                sendCommandBroadcast(EDownloaderModuleAction.ONGOING, EDownloaderModule.PRODUCT_PROMO,
                                        current_progress + 1, total_row, "");
                            }
                            current_progress++;
                        }
                        dbWrite.setTransactionSuccessful();
                        dbWrite.endTransaction();
                    }
                }
            }
        } catch (SocketTimeoutException e1) {
            response = EHttpResponse.TIMEOUT;
        } catch (Exception e2) {
            response = EHttpResponse.API_ERROR;
            Log.e(TAG, "onDownloadProductPromo: " + e2);
            if (dbWrite != null && dbWrite.inTransaction())
                dbWrite.endTransaction();
            // Zeroing these stops both the page loop and the watermark write after a first-page
            // error.
            total_page = 0;
            modify_dt = "";
        }

        // With count_page 4, pages 2, 3 and 4 follow in order on the connection and statement
        // opened for page 1.
        if (total_page > 1 && dbWrite != null && sqLiteStatement != null) {
            page++;
            while (page <= total_page) {
                client = new OkHttpClient().newBuilder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .build();

                url = "https://pos-sync.example/pos_api/api/PosSysNewProductPromo/" + page;
                Log.d(TAG, "onDownloadProductPromo request: " + url);
                request = new Request.Builder()
                        .url(url)
                        .method("POST", postBody)
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .build();

                try (Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
                    if (okHttpResp.code() == HttpURLConnection.HTTP_OK) {
                        if (okHttpResp.body() != null) {
                            String body = okHttpResp.body().string();
                            JSONObject main_obj = new JSONObject(body);
                            JSONArray dataArr = main_obj.getJSONArray("data");
                            // Each page begins its own transaction on the shared connection. The
                            // statement is rebound row by row, not recompiled.
                            dbWrite.beginTransaction();
                            for (int i = 0; i < dataArr.length(); i++) {
                                JSONObject obj = dataArr.getJSONObject(i);
                                sqLiteStatement.clearBindings();
                                sqLiteStatement.bindString(1, obj.getString("Item_Code"));
                                sqLiteStatement.bindLong(2, obj.getInt("promo_level"));
                                sqLiteStatement.bindString(3, String.valueOf(obj.getDouble("PercentDis")));
                                sqLiteStatement.bindString(4, String.valueOf(obj.getDouble("CurrencyDis")));
                                sqLiteStatement.bindString(5, obj.getString("start_date"));
                                sqLiteStatement.bindString(6, obj.getString("end_date"));
                                sqLiteStatement.execute();
                                modify_dt = obj.getString("modify_dt");
                                if ((current_progress + 1) % 100 == 0 || current_progress == total_row) {
                                    sendCommandBroadcast(EDownloaderModuleAction.ONGOING, EDownloaderModule.PRODUCT_PROMO,
                                            current_progress + 1, total_row, "");
                                }
                                current_progress++;
                            }
                            dbWrite.setTransactionSuccessful();
                            dbWrite.endTransaction();
                        }
                    }
                } catch (SocketTimeoutException e1) {
                    response = EHttpResponse.TIMEOUT;
                } catch (Exception e2) {
                    // Errors on later pages are not logged here, and the loop moves on to the next
                    // page.
                    response = EHttpResponse.API_ERROR;
                }
                page++;
            }
        }

        // The single connection opened for the first page is closed here, after all pages have
        // run.
        if (dbWrite != null)
            dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TAG + " DownloadProductPromo");

        if (modify_dt.length() > 0) {
            String time_now = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date());
            MdlProductDownloadInfo downloadInfoRemark = new MdlProductDownloadInfo();
            downloadInfoRemark.setDataCategory("PRODUCT_PROMO");
            downloadInfoRemark.setCreatedDT(time_now);
            downloadInfoRemark.setModifiedDT(time_now);
            downloadInfoRemark.setDownloadDT(modify_dt);
            ProductDownloadInfo_Constant.insertProductDownloadInfo(dataSqlHelper, downloadInfoRemark);
        }

        dataSqlHelper.closeDatabase(dataSqlHelper, TAG + " DownloadProductPromo");
        sendCommandBroadcast(EDownloaderModuleAction.COMPLETE, EDownloaderModule.PRODUCT_PROMO,
                current_progress, total_row, "");
    }

    /**
     * Records each product's thumbnail path in the image-downloader table and marks it for
     * download. It pages and keeps one connection across pages, as the promo step does, using the
     * PRODUCT_IMAGE_PATH watermark. Each row is an upsert: a SELECT by item code chooses between
     * an UPDATE of the path and an insert of a new row, and both set the downloaded flag to 0.
     */
    void onDownloadProductImagePath(String outlet_code) {
        String modify_dt = "";
        final String TAG_TYPE = TAG + " DownloadProductImagePath";
        File internalStorageDir = getFilesDir();
        // Creates the product_image folder under the app's internal files directory if it is not
        // already there.
        File dirRootFolder = new File(internalStorageDir, "product_image");
        if (!dirRootFolder.exists()) {
            dirRootFolder.mkdir();
        }
        EHttpResponse response = EHttpResponse.ERROR_CONNECTION;

        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        JSONObject post_obj;
        int total_row = 0, current_progress = 0, total_page = 0, page = 1;

        // Taken once at the start. It is written as both time columns of every row inserted during
        // this run.
        String image_modify_dt = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date());

        // Image rows go to this separate helper's database, while the watermark is read and
        // written through the downloaded-data helper.
        ProductDownloadImageDataSqlHelper imageDataSqlHelper = new ProductDownloadImageDataSqlHelper(this);
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        // Used when the item already has a row. It replaces the path and sets is_downloaded__ back
        // to 0, leaving the other columns as they are.
        String query_1 = "UPDATE product_image_downloader_ezypos"
                + " SET image_path__ = ?, is_downloaded__ = ?"
                + " WHERE item_code = ?;";

        MdlProductDownloadInfo downloadInfo = ProductDownloadInfo_Constant.getDownloadInfoByCategory(dataSqlHelper, "PRODUCT_IMAGE_PATH");

        String url = "https://pos-sync.example/pos_api/api/ProductImageNew/" + page;

        if (downloadInfo != null) {
            try {
                post_obj = new JSONObject();
                post_obj.put("branch", outlet_code);
                post_obj.put("last_modified_dt", downloadInfo.getDownloadDT());
            } catch (Exception e) {
                post_obj = null;
            }
        } else {
            try {
                post_obj = new JSONObject();
                post_obj.put("branch", outlet_code);
                post_obj.put("last_modified_dt", "1900-01-01 00:00:00.000");
            } catch (JSONException e) {
                post_obj = null;
            }
        }

        if (post_obj == null) return;
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody postBody = RequestBody.create(mediaType, post_obj.toString());
        Request request = new Request.Builder()
                .url(url)
                .method("POST", postBody)
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .build();

        Log.d(TAG, "onDownloadProductImagePath request: " + url);
        SQLiteDatabase dbWrite = null;
        SQLiteStatement sqLiteStatement = null;
        // Existence check by item code. Its result decides between the UPDATE and the insert for
        // each row.
        String QUERY_2 = "SELECT 1 FROM product_image_downloader_ezypos WHERE item_code = ?;";
        Cursor pathCursor = null;

        try (Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
            if (okHttpResp.code() == HttpURLConnection.HTTP_OK) {
                if (okHttpResp.body() != null) {
                    String body = okHttpResp.body().string();
                    JSONObject main_obj = new JSONObject(body);
                    total_page = main_obj.getInt("count_page");
                    total_row = main_obj.getInt("count_row");
                    sendCommandBroadcast(EDownloaderModuleAction.ONGOING, EDownloaderModule.PRODUCT_IMAGE_PATH,
                            0, total_row, "");
                    Log.d(TAG, "onDownloadProductImagePath total page: " + total_page);
                    JSONArray dataArr = main_obj.getJSONArray("data");

                    if (dataArr.length() > 0) {
                        dbWrite = imageDataSqlHelper.getWritableDatabase_(TAG_TYPE);
                        String QUERY = Utils.readTextFromRawResource(this, R.raw.insert_product_image_path_type_command);
                        sqLiteStatement = dbWrite.compileStatement(QUERY);
                        dbWrite.beginTransaction();

                        for (int i = 0; i < dataArr.length(); i++) {
                            JSONObject obj = dataArr.getJSONObject(i);
                            String str_item_code = obj.getString("Item_Code");
                            String img = obj.getString("Thumbnail");

                            Cursor c = dbWrite.rawQuery(QUERY_2, new String[]{str_item_code});
                            // Kept outside the loop so the catch can close the cursor if a later
                            // call in the same row throws.
                            pathCursor = c;
                            if (c.moveToFirst()) {
                                dbWrite.execSQL(query_1, new Object[]{img, 0, str_item_code});
                            } else {
                                // The insert binds the item code, the thumbnail, the 0 flag and
                                // the start timestamp twice, in the placeholder order of the
                                // raw-resource statement.
                                sqLiteStatement.clearBindings();
                                sqLiteStatement.bindString(1, str_item_code);
                                sqLiteStatement.bindString(2, img);
                                sqLiteStatement.bindLong(3, 0);
                                sqLiteStatement.bindString(4, image_modify_dt);
                                sqLiteStatement.bindString(5, image_modify_dt);
                                sqLiteStatement.executeInsert();
                            }
                            c.close();
                            // The field is modify_dt here, as in the promo reply.
                            modify_dt = obj.getString("modify_dt");
                            if ((current_progress + 1) % 100 == 0 || current_progress == total_row) {
                                sendCommandBroadcast(EDownloaderModuleAction.ONGOING, EDownloaderModule.PRODUCT_IMAGE_PATH,
                                        current_progress + 1, total_row, "");
                            }
                            current_progress++;
                        }
                        dbWrite.setTransactionSuccessful();
                        dbWrite.endTransaction();
                    }
                }
            }
        } catch (SocketTimeoutException e1) {
            response = EHttpResponse.TIMEOUT;
        } catch (Exception e2) {
            response = EHttpResponse.API_ERROR;
            Log.e(TAG, "onDownloadProductImagePath: " + e2);
            if (pathCursor != null && !pathCursor.isClosed())
                pathCursor.close();
            if (dbWrite != null && dbWrite.inTransaction())
                dbWrite.endTransaction();
            // As in the promo step, a first-page error skips the later pages and the watermark
            // write.
            total_page = 0;
            modify_dt = "";
        }

        if (total_page > 1 && dbWrite != null && sqLiteStatement != null) {
            page++;
            while (page <= total_page) {
                client = new OkHttpClient().newBuilder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .build();

                url = "https://pos-sync.example/pos_api/api/ProductImageNew/" + page;
                Log.d(TAG, "onDownloadProductImagePath request: " + url);
                request = new Request.Builder()
                        .url(url)
                        .method("POST", postBody)
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .build();

                try (Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
                    if (okHttpResp.code() == HttpURLConnection.HTTP_OK) {
                        if (okHttpResp.body() != null) {
                            String body = okHttpResp.body().string();
                            JSONObject main_obj = new JSONObject(body);
                            JSONArray dataArr = main_obj.getJSONArray("data");
                            // Later pages reuse the first page's connection and statement, each
                            // inside its own transaction.
                            dbWrite.beginTransaction();
                            for (int i = 0; i < dataArr.length(); i++) {
                                JSONObject obj = dataArr.getJSONObject(i);
                                String str_item_code = obj.getString("Item_Code");
                                String img = obj.getString("Thumbnail");
                                Cursor c = dbWrite.rawQuery(QUERY_2, new String[]{str_item_code});
                                if (c.moveToFirst()) {
                                    dbWrite.execSQL(query_1, new Object[]{img, 0, str_item_code});
                                } else {
                                    sqLiteStatement.clearBindings();
                                    sqLiteStatement.bindString(1, str_item_code);
                                    sqLiteStatement.bindString(2, img);
                                    sqLiteStatement.bindLong(3, 0);
                                    sqLiteStatement.bindString(4, image_modify_dt);
                                    sqLiteStatement.bindString(5, image_modify_dt);
                                    sqLiteStatement.executeInsert();
                                }
                                c.close();
                                modify_dt = obj.getString("modify_dt");
                                if ((current_progress + 1) % 100 == 0 || current_progress == total_row) {
                                    sendCommandBroadcast(EDownloaderModuleAction.ONGOING, EDownloaderModule.PRODUCT_IMAGE_PATH,
                                            current_progress + 1, total_row, "");
                                }
                                current_progress++;
                            }
                            dbWrite.setTransactionSuccessful();
                            dbWrite.endTransaction();
                        }
                    }
                } catch (SocketTimeoutException e1) {
                    response = EHttpResponse.TIMEOUT;
                } catch (Exception e2) {
                    response = EHttpResponse.API_ERROR;
                }
                page++;
            }
        }
        if (dbWrite != null)
            dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TAG_TYPE);

        if (modify_dt.length() > 0) {
            String time_now = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date());
            MdlProductDownloadInfo downloadInfoRemark = new MdlProductDownloadInfo();
            downloadInfoRemark.setDataCategory("PRODUCT_IMAGE_PATH");
            downloadInfoRemark.setCreatedDT(time_now);
            downloadInfoRemark.setModifiedDT(time_now);
            downloadInfoRemark.setDownloadDT(modify_dt);
            ProductDownloadInfo_Constant.insertProductDownloadInfo(dataSqlHelper, downloadInfoRemark);
        }

        dataSqlHelper.closeDatabase(dataSqlHelper, TAG_TYPE);
        sendCommandBroadcast(EDownloaderModuleAction.COMPLETE, EDownloaderModule.PRODUCT_IMAGE_PATH,
                current_progress, total_row, "");
    }

    /**
     * Replaces product categories and departments from one GET reply for the outlet. Each list has
     * its own helper, connection and transaction, and categories are done first. Each list sends
     * its own ONGOING and COMPLETE under PRODUCT_CAT and PRODUCT_DEPART. On a non-200 reply, a
     * timeout or an error, both modules get a COMPLETE with max 0.
     */
    void onDownloadProductCategoryDepartment(String outlet_code) {
        String url = "https://pos-sync.example/pos_api/api/productgroupinfo/" + outlet_code;

        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        Log.d(TAG, "onDownloadProductDetail request: " + url);
        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .build();
        // updateEvery applies to both lists, and each list has its own counter. With 250
        // categories, ONGOING goes out at 100 and 200.
        int cat_current_progress = 0, depart_current_progress = 0, updateEvery = 100;
        // Points at whichever connection most recently began a transaction, so the catch can roll
        // back the one that failed.
        SQLiteDatabase openDb = null;

        try (Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
            Log.d(TAG, "onDownloadProductCategoryDepartment: " + okHttpResp.code());
            if (okHttpResp.code() == HttpURLConnection.HTTP_OK) {
                if (okHttpResp.body() != null) {
                    String body = okHttpResp.body().string();
                    JSONObject main_obj = new JSONObject(body);

                    //Product Category
                    JSONArray arr_category = main_obj.getJSONArray("category");
                    sendCommandBroadcast(EDownloaderModuleAction.ONGOING, EDownloaderModule.PRODUCT_CAT,
                            0, arr_category.length(), "");
                    Log.d(TAG, "onDownloadProductCategoryDepartment: " + arr_category.length());
                    // An empty category list leaves the stored categories untouched. A non-empty
                    // one clears the table through the helper first, outside the insert
                    // transaction.
                    if (arr_category.length() > 0) {
                        String QUERY = "INSERT INTO product_category_super_seven(category_code_,desc_)"
                                + " VALUES (?,?);";
                        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
                        Category_Constant.deleteAll(dataSqlHelper);
                        SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(TAG + " DownloadProductCategoryDepartment (Category)");
                        SQLiteStatement sqLiteStatement = dbWrite.compileStatement(QUERY);
                        dbWrite.beginTransaction();
                        openDb = dbWrite;
                        for (int i = 0; i < arr_category.length(); i++) {
                            JSONObject obj = arr_category.getJSONObject(i);
                            sqLiteStatement.clearBindings();
                            sqLiteStatement.bindString(1, obj.getString("Category_Code"));
                            sqLiteStatement.bindString(2, obj.getString("Category_Description"));
                            sqLiteStatement.execute();
                            if ((cat_current_progress + 1) % updateEvery == 0 || cat_current_progress == arr_category.length()) {
                                sendCommandBroadcast(EDownloaderModuleAction.ONGOING, EDownloaderModule.PRODUCT_CAT,
                                        cat_current_progress + 1, arr_category.length(), "");
                            }
                            cat_current_progress++;
                        }
                        dbWrite.setTransactionSuccessful();
                        dbWrite.endTransaction();
                        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TAG + " DownloadProductCategoryDepartment (Category)");
                    }
                    // Sent even for an empty list, as 0 of 0.
                    sendCommandBroadcast(EDownloaderModuleAction.COMPLETE, EDownloaderModule.PRODUCT_CAT,
                            cat_current_progress, arr_category.length(), "");
                    //Product Department
                    JSONArray arr_department = main_obj.getJSONArray("department");
                    sendCommandBroadcast(EDownloaderModuleAction.ONGOING, EDownloaderModule.PRODUCT_DEPART,
                            0, arr_department.length(), "");
                    if (arr_department.length() > 0) {
                        String QUERY = "INSERT INTO product_department_super_seven(department_code_,desc_)"
                                + " VALUES (?,?);";
                        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
                        Department_Constant.deleteAll(dataSqlHelper);
                        SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(TAG + " DownloadProductCategoryDepartment (Category)");
                        SQLiteStatement sqLiteStatement = dbWrite.compileStatement(QUERY);
                        dbWrite.beginTransaction();
                        openDb = dbWrite;
                        for (int i = 0; i < arr_department.length(); i++) {
                            JSONObject obj = arr_department.getJSONObject(i);
                            sqLiteStatement.clearBindings();
                            sqLiteStatement.bindString(1, obj.getString("Department_Code"));
                            sqLiteStatement.bindString(2, obj.getString("Department_Description"));
                            sqLiteStatement.execute();
                            if ((depart_current_progress + 1) % updateEvery == 0 || depart_current_progress == arr_department.length()) {
                                sendCommandBroadcast(EDownloaderModuleAction.ONGOING, EDownloaderModule.PRODUCT_DEPART,
                                        depart_current_progress + 1, arr_department.length(), "");
                            }
                            depart_current_progress++;
                        }
                        dbWrite.setTransactionSuccessful();
                        dbWrite.endTransaction();
                        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TAG + " DownloadProductCategoryDepartment (Department)");
                    }
                    sendCommandBroadcast(EDownloaderModuleAction.COMPLETE, EDownloaderModule.PRODUCT_DEPART,
                            depart_current_progress, arr_department.length(), "");
                }
            } else {
                sendCommandBroadcast(EDownloaderModuleAction.COMPLETE, EDownloaderModule.PRODUCT_CAT,
                        cat_current_progress, 0, "");
                sendCommandBroadcast(EDownloaderModuleAction.COMPLETE, EDownloaderModule.PRODUCT_DEPART,
                        depart_current_progress, 0, "");
            }
        } catch (SocketTimeoutException e) {
            // A timeout reports both modules complete with the exception text, whether or not the
            // categories were already saved.
            Log.e(TAG, "onDownloadProductCategoryDepartment: " + e);
            sendCommandBroadcast(EDownloaderModuleAction.COMPLETE, EDownloaderModule.PRODUCT_CAT,
                    cat_current_progress, 0, e + "");
            sendCommandBroadcast(EDownloaderModuleAction.COMPLETE, EDownloaderModule.PRODUCT_DEPART,
                    depart_current_progress, 0, e + "");
        } catch (Exception e) {
            Log.e(TAG, "onDownloadProductCategoryDepartment: " + e);
            // Rolls back only a connection still in a transaction. A list that was already
            // committed stays.
            if (openDb != null && openDb.isOpen() && openDb.inTransaction())
                openDb.endTransaction();
            sendCommandBroadcast(EDownloaderModuleAction.COMPLETE, EDownloaderModule.PRODUCT_CAT,
                    cat_current_progress, 0, e + "");
            sendCommandBroadcast(EDownloaderModuleAction.COMPLETE, EDownloaderModule.PRODUCT_DEPART,
                    depart_current_progress, 0, e + "");
        }
    }

    /**
     * Replaces the stored payment types with the string array from a GET for the outlet. Each type
     * is inserted through the helper one call at a time rather than inside one transaction. The
     * COMPLETE broadcast after the try runs whether or not the call succeeded.
     */
    void onDownloadPaymentType(String outlet_code) {
        String url = "https://pos-sync.example/pos_api/api/possyspaymenttype/" + outlet_code;

        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        int total_row = 0, current_progress = 0;

        Log.d(TAG, "onDownloadPaymentType request: " + url);
        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .build();

        try (Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
            if (okHttpResp.code() == HttpURLConnection.HTTP_OK) {
                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
                if (okHttpResp.body() != null) {
                    String body = okHttpResp.body().string();
                    JSONArray main_obj = new JSONArray(body);
                    // The clear happens only after the body has parsed, so a malformed reply keeps
                    // the old types. An insert that fails partway leaves the types inserted before
                    // it.
                    PaymentType_Constant.deleteAllPaymentType(dataSqlHelper);
                    total_row = main_obj.length();
                    for (int i = 0; i < main_obj.length(); i++) {
                        // Each insert holds the lock on the GETDownloadAllData.GETRequest class
                        // object, so it cannot overlap with other code that synchronizes on that
                        // same class.
                        synchronized (GETDownloadAllData.GETRequest.class) {
                            PaymentType_Constant.insertPaymentType(dataSqlHelper, main_obj.getString(i));
                            current_progress++;
                        }
                    }

                }
                // The helper is closed only on a 200 reply.
                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
            }
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "onDownloadPaymentType: " + e);
        } catch (Exception e) {
            Log.e(TAG, "onDownloadPaymentType: " + e);
        }
        sendCommandBroadcast(EDownloaderModuleAction.COMPLETE, EDownloaderModule.PAYMENT_METHOD,
                current_progress, total_row, "");
    }

    /**
     * Upserts per-cashier access rights for the outlet from a POST reply. The body always sends a
     * fixed early timestamp, not a stored watermark. After the rows, the method records the last
     * row's modify_date under ACCESS_CONTROL. Each row deletes any entry for the same cashier and
     * action before inserting, all in one transaction.
     */
    void onDownloadAccessControl(String outlet_code) {
        String url = "https://pos-sync.example/pos_api/api/accesscontrol/" + outlet_code;
        // Progress goes out when current_progress + 1 is a multiple of update_every, and it
        // carries the count before this row is added. With 25 rows, the values sent are 9 and 19.
        int current_progress = 0, total_row = 0, update_every = 10;
        String modify_dt = "";
        JSONObject postObj;

        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        try {
            postObj = new JSONObject();
            postObj.put("branch", outlet_code);
            postObj.put("last_modified_dt", "1900-01-01 00:00:00.000");
        } catch (Exception e) {
            postObj = null;
        }

        if (postObj == null) return;

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody postBody = RequestBody.create(mediaType, postObj.toString());
        Request request = new Request.Builder()
                .url(url)
                .method("POST", postBody)
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .build();
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        SQLiteDatabase dbWrite = null;
        SQLiteStatement statement = null;
        try (Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
            if (okHttpResp.code() == HttpURLConnection.HTTP_OK) {
                if (okHttpResp.body() != null) {
                    String body = okHttpResp.body().string();
                    JSONArray main_obj = new JSONArray(body);
                    String QUERY = Utils.readTextFromRawResource(this, R.raw.insert_cashier_access_type_command);
                    dbWrite = dataSqlHelper.getWritableDatabase_(TAG + " DownloadAccessControl");
                    statement = dbWrite.compileStatement(QUERY);
                    dbWrite.beginTransaction();
                    // The first ONGOING reports 0 of total_row, sent after the transaction has
                    // opened.
                    total_row = main_obj.length();
                    sendCommandBroadcast(EDownloaderModuleAction.ONGOING, EDownloaderModule.CASHIER_ACCESS_CONTROL,
                            current_progress, total_row, "");
                    for (int i = 0; i < main_obj.length(); i++) {
                        JSONObject obj = main_obj.getJSONObject(i);
                        String cashierId = obj.getString("cashier_id");
                        String actionName = obj.getString("action_name");

                        String q = "DELETE FROM cashier_access_control_super_seven"
                                + " WHERE cashier_id__ = ? AND access_action__ = ?;";
                        dbWrite.execSQL(q, new Object[]{cashierId, actionName});
                        statement.clearBindings();
                        statement.bindString(1, cashierId);
                        statement.bindString(2, actionName);
                        // is_allow is read as an int here, while both terminal steps read their
                        // is_allow as a boolean and store 1 or 0.
                        statement.bindLong(3, obj.getInt("is_allow"));
                        statement.execute();
                        modify_dt = obj.getString("modify_date");
                        if ((current_progress + 1) % update_every == 0 || current_progress == total_row) {
                            sendCommandBroadcast(EDownloaderModuleAction.ONGOING, EDownloaderModule.CASHIER_ACCESS_CONTROL,
                                    current_progress, main_obj.length(), "");
                        }
                        current_progress++;
                    }
                    dbWrite.setTransactionSuccessful();
                    dbWrite.endTransaction();
                    dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TAG + " DownloadAccessControl");
                }
            }
        } catch (SocketTimeoutException e) {
            Log.d(TAG, "onDownloadAccessControl: " + e);
        } catch (Exception e) {
            // Failures are logged at debug level. The transaction is ended without success and the
            // statement is closed, but the COMPLETE broadcast and the watermark write below still
            // follow.
            Log.d(TAG, "onDownloadAccessControl: " + e);
            if (dbWrite != null && dbWrite.inTransaction())
                dbWrite.endTransaction();
            if (statement != null)
                statement.close();
        }
        // Sent before the watermark is written, using the count of rows read.
        sendCommandBroadcast(EDownloaderModuleAction.COMPLETE, EDownloaderModule.CASHIER_ACCESS_CONTROL,
                current_progress, total_row, "");
        if (modify_dt.length() > 0) {
            String time_now = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date());
            MdlProductDownloadInfo downloadInfoRemark = new MdlProductDownloadInfo();
            downloadInfoRemark.setDataCategory("ACCESS_CONTROL");
            downloadInfoRemark.setCreatedDT(time_now);
            downloadInfoRemark.setModifiedDT(time_now);
            downloadInfoRemark.setDownloadDT(modify_dt);
            ProductDownloadInfo_Constant.insertProductDownloadInfo(dataSqlHelper, downloadInfoRemark);
        }
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
    }

    /**
     * Fetches terminal settings from the terminal setup v2 endpoint. It sets the application's
     * language from the lingual field, then replaces the terminal access rows inside one
     * transaction. A timeout is ignored and other errors only end the transaction; in each case
     * the COMPLETE for TERMINAL_ACCESS_CONTROL follows.
     */
    void onDownloadTerminalAccessControl(String terminal, String outlet_code) {
        int current_progress = 0, total_row = 0;
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        String url = "https://pos-sync.example/pos_api/api/terminalsetupv2/" + terminal + "?outlet_code=" + outlet_code;
        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .build();
        SQLiteDatabase dbWrite = null;
        try (Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
            if (okHttpResp.code() == HttpURLConnection.HTTP_OK) {
                if (okHttpResp.body() != null) {
                    String body = okHttpResp.body().string();
                    JSONObject obj = new JSONObject(body);
                    Log.d(TAG, "onDownloadTerminalAccessControl: " + obj.toString());
                    String lingual = obj.getString("lingual");
                    // The language is set before the setups array is read, so it is kept even if
                    // reading the setups fails.
                    EzyPosApplication.setLingual(lingual);
                    //Insert
                    JSONArray arr = obj.getJSONArray("setups");
                    total_row = arr.length();
                    dbWrite = dataSqlHelper.getWritableDatabase_(TAG + " DownloadTerminalAccessControl");
                    String QUERY = "INSERT INTO terminal_access_control_super_seven ("
                            + "terminal_access_action_name_,"
                            + "is_allowed) VALUES (?,?);";
                    SQLiteStatement sqLiteStatement = dbWrite.compileStatement(QUERY);
                    dbWrite.beginTransaction();
                    // The old setups are replaced in the same transaction, so a response that
                    // cannot be read keeps them.
                    TerminalAccessControl_Constant.deleteTerminalSetup(dataSqlHelper);
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject terminalObj = arr.getJSONObject(i);
                        sqLiteStatement.clearBindings();
                        sqLiteStatement.bindString(1, terminalObj.getString("name_action"));
                        // Booleans are stored as 1 or 0, the same encoding onTerminalSetup uses
                        // for this table.
                        sqLiteStatement.bindLong(2, terminalObj.getBoolean("is_allow") ? 1 : 0);
                        sqLiteStatement.execute();
                        current_progress++;
                    }
                    dbWrite.setTransactionSuccessful();
                    dbWrite.endTransaction();

                    dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TAG + " DownloadTerminalAccessControl");
                }
            }
        } catch (SocketTimeoutException ignored) {
        } catch (Exception e) {
            // Ends the open transaction without success, so the rows inserted in it roll back. The
            // connection is not closed on this path.
            if (dbWrite != null && dbWrite.inTransaction())
                dbWrite.endTransaction();
        }

        // Sent on every path that returns normally, with the rows inserted so far and the array
        // length, or 0 of 0 if the reply was never read.
        sendCommandBroadcast(EDownloaderModuleAction.COMPLETE, EDownloaderModule.TERMINAL_ACCESS_CONTROL,
                current_progress, total_row, "");
    }

}

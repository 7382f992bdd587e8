/*
 * Backs up the app's downloaded_data SQLite database and uploads it, with the cashier's outlet and
 * terminal, as a multipart POST. Work arrives through enqueueWork and runs once per intent in
 * onHandleWork. onHandleWork needs an MdlCashierInfo extra stored under TAG and gives up while
 * SyncJobIntentService reports it is running. It copies the live file into the cache directory
 * with copyFile and uploads only that copy. A separate static check, isDatabaseWriteLocked, probes
 * the same database for a held write lock by opening an immediate transaction with no busy wait.
 */
package com.dortaren.ezypos_prod.request.service_background_process.sync_cashier;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.request.downloader_compulsory_data.SyncJobIntentService;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class BackUpLocalDatabase extends JobIntentService {
    public static final String TAG = "BackUpLocalDatabase";
    /**
     * Job identifier handed to JobIntentService; every enqueue for this class passes this same
     * value, as JobIntentService expects one ID per service class.
     */
    public static final int JOB_ID = 65228 + 61;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, BackUpLocalDatabase.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.d(TAG, "onHandleWork: ");
        // The extra key is the TAG string itself; an intent without that parcelable ends the job
        // before any file work.
        MdlCashierInfo cashierInfo = intent.getParcelableExtra(TAG);
        if (cashierInfo == null) {
            Log.e(TAG, "onHandleWork: Cashier info missing");
            return;
        }
        // While the compulsory-data download is flagged as running, no copy is taken; the job is
        // dropped, not retried.
        if (SyncJobIntentService.isRunning) {
            Log.e(TAG, "onHandleWork: Downloading on running");
            return;
        }


        try {
            // Environment.getDataDirectory() is /data, so the resolved file is
            // /data/data/<package>/databases/downloaded_data, the default location of a database
            // named downloaded_data.
            String currentDBPath = "/data/" + getApplicationContext().getPackageName() + "/databases/downloaded_data";
            File currentDB = new File(Environment.getDataDirectory(), currentDBPath);

            Log.d(TAG, "onHandleWork: " + currentDB.exists() + "~" + currentDB.canRead() + ">" + currentDB.getAbsolutePath());
            if (!currentDB.exists() || !currentDB.canRead()) {
                Log.e(TAG, "Original database file not found.");
                return;
            }

            // Copy original database to a temp file first
            File tempCopy = new File(getCacheDir(), "downloaded_data_backup");

            // Copy the file first so we do not mess up with the original db file
            copyFile(currentDB, tempCopy);

            String url_api = "https://share-api.example/pos_share_api/api/RestoreSaleV2";
            // Timeouts of 120 seconds on connect, write and read leave room to upload a whole
            // database file.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            // local_db sends the copied file as raw bytes under the name downloaded_data_backup;
            // outlet_id and terminal come from the cashier info.
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("local_db", tempCopy.getName(),
                            RequestBody.create(MediaType.parse("application/octet-stream"), tempCopy))
                    .addFormDataPart("outlet_id", cashierInfo.getOutletId())
                    .addFormDataPart("terminal", cashierInfo.getTerminal())
                    .build();

            Request request = new Request.Builder()
                    .url(url_api)
                    .method("POST", requestBody)
                    .build();


            // The inner try covers the network call and response handling, so its failures are
            // logged apart from copy failures caught by the outer handler; try-with-resources
            // closes the response either way.
            try (Response response = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
                int responseCode = response.code();
                Log.d(TAG, "onHandleWork: " + responseCode);
                // A 200 body is parsed as JSON only to log it, so a body that is not a JSON object
                // throws into the inner catch; other codes log the raw body.
                if (responseCode==200) {
                    if(response.body()!=null){
                        String responseBody = response.body().string();
                        JSONObject mainObj = new JSONObject(responseBody);
                        Log.d(TAG, "onHandleWork: " + mainObj.toString(4));
                    }
                } else {
                    if(response.body()!=null){
                        String responseBody = response.body().string();
                        Log.e(TAG, "onHandleWork: " + responseBody);
                    }
                }
                Log.d(TAG, "onHandleWork response code: " + responseCode);
            } catch (Exception e) {
                Log.e(TAG, "onHandleWork response: " + e);
            }
        }catch (Exception e){
            Log.e(TAG, "onHandleWork: " + e);
        }finally {
            Log.d(TAG, "onHandleWork: done");
        }
    }

    /**
     * Returns true only when SQLite reports the database locked while taking an immediate write
     * transaction; any other error is logged and reported as not locked, so false does not prove
     * the lock is free.
     */
    public static boolean isDatabaseWriteLocked(File dbFile,Context context) {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = DownloadedDataSqlHelper.dataSqlHelper.getWritableDatabase_(TAG);

            // Force immediate failure on lock
            Cursor c = db.rawQuery("PRAGMA busy_timeout=0", null);
            if (c != null) {
                c.getCount();
                c.close();
            }

            // 2) Try to get a write lock
            cursor = db.rawQuery("BEGIN IMMEDIATE", null);
            // BEGIN IMMEDIATE takes the reserved write lock at once; with busy_timeout at 0, a
            // competing writer makes this step throw SQLiteDatabaseLockedException instead of
            // waiting.
            cursor.getCount();

            // Reaching here means the lock was free; rolling back at once leaves the probe holding
            // no lock.
            Cursor rb = db.rawQuery("ROLLBACK", null);
            if (rb != null) {
                rb.getCount();
                rb.close();
            }
            return false; // not locked

        } catch (SQLiteDatabaseLockedException e) {
            return true; // locked
        } catch (Exception e) {
            Log.w("DB_LOCK_CHECK", "Non-lock error while checking lock: " + e.getMessage());
            return false;
        } finally {
            // Runs on every return path, closing the probe cursor, the database instance and the
            // helper.
            if (cursor != null) cursor.close();
            if (db != null) {
                dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
            }
            dataSqlHelper.closeDatabase(dataSqlHelper,TAG);

        }
    }

    /**
     * Streams src into dst through file channels; an existing dst is truncated, and an empty src
     * yields an empty dst because the loop never runs.
     */
    private static void copyFile(File src, File dst) throws IOException {
        try (FileChannel inChannel = new FileInputStream(src).getChannel();
             FileChannel outChannel = new FileOutputStream(dst).getChannel()) {
            long size = inChannel.size();
            long position = 0;
            while (position < size) {
                // transferTo may move fewer bytes than asked, so position advances by the amount
                // moved until it reaches size; e.g. a 10 MB file moved as 8 MB then 2 MB takes two
                // passes.
                position += inChannel.transferTo(position, size - position, outChannel);
            }
        }
    }
}

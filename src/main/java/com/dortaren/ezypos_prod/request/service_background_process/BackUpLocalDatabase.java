/*
 * Uploads a snapshot of the app's local SQLite database named downloaded_data, together with the
 * cashier's outlet and terminal, as a multipart POST to a backup endpoint. Callers enqueue an
 * Intent whose cashier info is stored under the TAG key. onHandleWork then checks that the file
 * exists and is readable, and probes for a write lock. If no lock is found, it copies the file
 * into the cache directory and uploads that copy. Failures are only logged, and the job itself
 * never retries.
 */
package com.dortaren.ezypos_prod.request.service_background_process;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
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
     * Identifies this job to JobIntentService, so it must not be reused by another service in the
     * app.
     */
    public static final int JOB_ID = 65289;

    /**
     * The work intent must carry an MdlCashierInfo parcelable keyed by TAG, otherwise onHandleWork
     * returns without doing anything.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, BackUpLocalDatabase.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.d(TAG, "onHandleWork: ");
        MdlCashierInfo mdlCashierInfo = intent.getParcelableExtra(TAG);
        if (mdlCashierInfo == null) {
            Log.e(TAG, "onHandleWork: Cashier info missing");
            return;
        }
        try {
            // This is resolved against Environment.getDataDirectory(), so the result is "/data"
            // followed by "/data/<package>/databases/downloaded_data", which is the app's default
            // database folder.
            String currentDBPath = "/data/" + getApplicationContext().getPackageName() + "/databases/downloaded_data";

            File originalDBFile = new File(Environment.getDataDirectory(), currentDBPath);

            Log.d(TAG, "onHandleWork: " + originalDBFile.exists() + "~" + originalDBFile.canRead() + ">" + originalDBFile.getAbsolutePath());
            if (!originalDBFile.exists() || !originalDBFile.canRead()) {
                Log.e(TAG, "Original database file not found.");
                return;
            }

            // Create a temporary copy of the database to upload
            File tempCopy = new File(getCacheDir(), "downloaded_data_backup");
            // The lock check runs before the copy so that a database another connection is writing
            // to is not snapshotted.
            if (isDatabaseWriteLocked(originalDBFile)) {
                Log.e(TAG, "onHandleWork: Database is locked");
                return;
            }
            // The upload reads this fixed copy rather than the live file, and every run overwrites
            // the same cache file name.
            copyFile(originalDBFile, tempCopy);

            String url_api = "https://pos-backup.example/pos_share_api/api/RestoreSaleV2";
            // Each of the three timeouts is 120 seconds, which allows time for large database
            // files.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(120, TimeUnit.SECONDS)    // Connection timeout
                    .writeTimeout(120, TimeUnit.SECONDS)      // Sending data timeout (upload)
                    .readTimeout(120, TimeUnit.SECONDS)       // Receiving data timeout (download)
                    .build();

            MediaType octetStream = MediaType.parse("application/octet-stream");

            // The file part is sent under the field name local_db with the file name
            // downloaded_data_backup.
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("local_db", tempCopy.getName(), RequestBody.create(octetStream, tempCopy))
                    .addFormDataPart("outlet_id", mdlCashierInfo.getOutletId())
                    .addFormDataPart("terminal", mdlCashierInfo.getTerminal())
                    .build();

            Request request = new Request.Builder()
                    .url(url_api)
                    .method("POST", requestBody)
                    .build();

            // The call is synchronous, which is acceptable on the service's worker thread, and
            // try-with-resources closes the response.
            try (Response response = FirebasePerfOkHttpClient.execute(client.newCall(request))) {

                int responseCode = response.code();
                Log.d(TAG, "onHandleWork: " + responseCode);
                // Only status 200 counts as success. Its body is parsed as a JSON object just for
                // logging, so a body that is not an object throws and lands in the catch below.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    if (response.body() != null) {
                        String strings = response.body().string();
                        JSONObject jsonObject = new JSONObject(strings);
                        Log.d(TAG, "onHandleWork: " + jsonObject.toString(4));
                    }
                } else {
                    if (response.body() != null) {
                        String strings = response.body().string();
                        Log.e(TAG, "onHandleWork: " + strings);
                    }
                }

                Log.d(TAG, "onHandleWork response code: " + responseCode);
            } catch (Exception e) {
                Log.e(TAG, "onHandleWork response: " + e);
            }

        } catch (Exception e) {
            Log.e(TAG, "onHandleWork: " + e);
        } finally {
            Log.d(TAG, "onHandleWork: done");
        }
    }

    /**
     * Opens a separate read-write connection and sets busy_timeout to 0. If another connection
     * already holds a write lock, BEGIN IMMEDIATE then fails at once with
     * SQLiteDatabaseLockedException, and the method returns true. Any other error returns false,
     * so the caller goes ahead with the copy.
     */
    public static boolean isDatabaseWriteLocked(File dbFile) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            // Try to force a write lock by starting a transaction
            Cursor busyTimeout = db.rawQuery("PRAGMA busy_timeout=0", null); // Fail immediately instead of waiting
            if (busyTimeout != null) { busyTimeout.moveToFirst(); busyTimeout.close(); }
            // rawQuery only prepares the statement, so moveToFirst is what actually runs BEGIN
            // IMMEDIATE.
            cursor = db.rawQuery("BEGIN IMMEDIATE", null); // Use IMMEDIATE to grab write lock
            cursor.moveToFirst();
            // Rolls back the empty transaction so the write lock taken above is released before
            // the connection closes.
            Cursor rollback = db.rawQuery("ROLLBACK", null); // Roll back
            if (rollback != null) { rollback.moveToFirst(); rollback.close(); }
        } catch (android.database.sqlite.SQLiteDatabaseLockedException e) {
            return true; // Write lock is held
        } catch (Exception e) {
            // Could be SQLiteException or SQL syntax error
            Log.w("DB_LOCK_CHECK", "Non-lock error while checking lock: " + e.getMessage());
            return false;
        } finally {
            // The finally block closes the cursor and database on every path, including the locked
            // return.
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
        return false;
    }

    /**
     * transferTo may move fewer bytes than asked, so the loop keeps advancing position until it
     * reaches size. For example, with a 10 MB file, if the first call moves 8 MB, the next call
     * asks for the remaining 2 MB starting at 8 MB. FileOutputStream truncates any existing
     * destination first.
     */
    private static void copyFile(File sourceFile, File destFile) throws IOException {
        try (FileInputStream in = new FileInputStream(sourceFile);
             FileChannel src = in.getChannel();
             FileOutputStream out = new FileOutputStream(destFile);
             FileChannel dst = out.getChannel()) {

            long size = src.size();
            long position = 0;
            while (position < size) {
                position += src.transferTo(position, size - position, dst);
            }
        }
    }
}

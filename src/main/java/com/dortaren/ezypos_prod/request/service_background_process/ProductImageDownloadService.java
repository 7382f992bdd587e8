/*
 * Downloads pending product images into app-private storage while running as a foreground service
 * with a progress notification. Each start command counts the pending rows, shows the notification
 * and queues a pass on a single worker thread. The pass saves each image as product_image/<item
 * code>.jpg, reports progress through the callback interface after every item, then marks the
 * successful items as downloaded in one SQL update. When the pass ends, the progress is replaced
 * by a completion notice and the service stops itself.
 */
package com.dortaren.ezypos_prod.request.service_background_process;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.IProductImageDownloadCallback;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.pos_system.MdlProductImageDownloader;
import com.dortaren.ezypos_prod.sqlite_helper.ProductDownloadImageDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.others.ProductImageDownloader_Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProductImageDownloadService extends Service implements IProductImageDownloadCallback {
    private static final String TAG = "ProductImageDownloadSer";
    private final String CHANNEL_ID = "com.dortaren.ezypos.request.service_background_process";

    private static final int NOTIFICATION_ID = 3985;

    /**
     * A single-thread executor runs one download pass at a time; a second start command queues
     * another pass behind the current one.
     */
    private final ExecutorService executorService;

    Notification builder = null;
    NotificationCompat.Builder mBuilder = null;
    /**
     * Number of pending rows read in onStartCommand; it is the progress bar's maximum.
     */
    int COUNT_ALL = 0;

    /**
     * Called on the worker thread once per processed image, with that item's zero-based index.
     */
    @Override
    public void onProgress(int count) {
        startForegroundService(count);
    }

    public ProductImageDownloadService() {
        super();
        executorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        createNotificationChannel();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android O; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Product Image Service",
                    NotificationManager.IMPORTANCE_LOW
            );
            serviceChannel.setSound(null, null);

            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The count uses the same false argument that onDownloadProductImage uses to load its
        // list, so the bar's maximum matches the items the pass will walk unless rows change in
        // between.
        ProductDownloadImageDataSqlHelper imageDataSqlHelper = new ProductDownloadImageDataSqlHelper(this);
        COUNT_ALL = ProductImageDownloader_Constant.getCountProductImageDownloader(imageDataSqlHelper, false);
        imageDataSqlHelper.closeDatabase(imageDataSqlHelper, TAG);
        Log.d(TAG, "onStartCommand: " + COUNT_ALL);

        // onCreate already created the channel; creating it again with the same id does no harm
        // and makes sure it exists before startForeground.
        createNotificationChannel();
        // Counter 0 takes the startForeground branch, so the service is in the foreground before
        // any download is queued.
        startForegroundService(0);

        // stopForegroundService runs on the same worker thread after the pass, even if every
        // download failed.
        executorService.submit(() -> {
            onDownloadProductImage(ProductImageDownloadService.this);
            stopForegroundService();
        });

        // START_STICKY lets the system recreate the service after it is killed; the intent is
        // never read, so a null intent on restart is handled like any other start.
        return START_STICKY;
    }

    /**
     * The builder is made once and reused; each call only changes the progress and reposts under
     * NOTIFICATION_ID, so one notification is updated in place.
     */
    private void startForegroundService(int counter) {
        if (mBuilder == null) {
            mBuilder =
                    new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setContentTitle("Image Download")
                            .setContentText("Downloading image...")
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setSilent(true)
                            .setOngoing(true)
                            .setOnlyAlertOnce(true);
        }
        // Progress is counter + 1 of COUNT_ALL: with 10 pending images, the callback for index 4
        // shows 5 of 10 and the last index, 9, shows 10 of 10.
        mBuilder.setProgress(COUNT_ALL, (counter + 1), false);
        Notification builder = mBuilder.build();

        // Index 0 also arrives from the first item's callback, which calls startForeground again
        // with the same id and only refreshes the notification.
        if (counter == 0) {
            startForeground(NOTIFICATION_ID, builder);
        } else {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // without notification permission the progress update is skipped
                return;
            }
            notificationManager.notify(NOTIFICATION_ID, builder);
        }
    }

    private void stopForegroundService() {
        // The same permission test as in startForegroundService decides whether a completion
        // notice can be posted.
        boolean showNotification = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            showNotification = false;
        }

        if (showNotification) {
            NotificationCompat.Builder completeBuilder =
                    new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setContentTitle("Image Download")
                            .setContentText("Download completed")
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setOngoing(false)
                            .setAutoCancel(true);
            // Reusing NOTIFICATION_ID replaces the ongoing progress notification with a
            // dismissible completion notice.
            NotificationManagerCompat.from(this)
                    .notify(NOTIFICATION_ID, completeBuilder.build());

            // Stopping is posted to the main looper after 100 ms, and stopForeground(false)
            // detaches the notification without removing it, so the completion notice stays
            // visible after the service ends.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                stopForeground(false);
                stopSelf();
            }, 100);
        } else {
            // Without permission nothing new was posted, so the progress notification is removed
            // together with the foreground state.
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Failed items are logged and skipped; they are not marked, so the next pass tries them again.
     */
    void onDownloadProductImage(IProductImageDownloadCallback callback) {
        File internalStorageDir = getApplicationContext().getFilesDir();
        File dirRootFolder = new File(internalStorageDir, "product_image");
        // Creates the folder on the first pass; files with the same name are overwritten below.
        if (!dirRootFolder.exists()) dirRootFolder.mkdirs();

        ProductDownloadImageDataSqlHelper imageDataSqlHelper = new ProductDownloadImageDataSqlHelper(this);
        List<MdlProductImageDownloader> listImage = ProductImageDownloader_Constant.getProductImageDownloader(imageDataSqlHelper, false);
        List<String> listImageId = new ArrayList<>();

        for (int count = 0; count < listImage.size(); count++) {
            MdlProductImageDownloader imageDownloader = listImage.get(count);
            InputStream inputStream = null;
            OutputStream outputStream = null;
            HttpURLConnection urlConnection = null;

            try {
                URL url = new URL(imageDownloader.getImagePath());
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlConnection.setDoInput(true);
                urlConnection.connect();

                // A non-200 reply skips the item; the finally block still closes the connection
                // and reports progress.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "Server returned HTTP " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());
                    continue;
                }

                inputStream = urlConnection.getInputStream();
                // The name is the item code plus .jpg whatever the image's format, so two rows
                // with the same code write the same file.
                String filename = imageDownloader.getItemCode() + ".jpg";
                File outFile = new File(dirRootFolder, filename);
                // java.nio.file.Files is only available from API 26, hence the FileOutputStream
                // fallback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    outputStream = Files.newOutputStream(outFile.toPath());
                } else {
                    outputStream = new FileOutputStream(outFile);
                }

                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                // quoted SQL literal; embedded quotes are doubled
                listImageId.add("'" + String.valueOf(imageDownloader.getItemCode()).replace("'", "''") + "'");
            } catch (Exception e) {
                Log.e(TAG, "onDownloadProductImage error", e);
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                    if (outputStream != null) outputStream.close();
                    if (urlConnection != null) urlConnection.disconnect();
                } catch (IOException e) {
                    Log.e(TAG, "Stream close error", e);
                }

                // Runs for every item, successful or not, so progress advances through the whole
                // list.
                callback.onProgress(count);
            }
        }

        try {
            // With no successful downloads the update is skipped, which also avoids an empty IN
            // list.
            if (!listImageId.isEmpty()) {
                String id = String.join(", ", listImageId);
                // Successful codes A1 and O'K are joined as 'A1', 'O''K', giving WHERE item_code
                // IN ('A1', 'O''K').
                final String QUERY = "UPDATE product_image_downloader_ezypos" + " SET is_downloaded__ = 1" + " WHERE item_code IN (" + id + ");";
                SQLiteDatabase dbUpdate = imageDataSqlHelper.getWritableDatabase_(TAG);
                dbUpdate.execSQL(QUERY);
                imageDataSqlHelper.closeDatabaseInstance(imageDataSqlHelper, dbUpdate, TAG);
            }
        } finally {
            // The helper is closed even if the update throws.
            imageDataSqlHelper.closeDatabase(imageDataSqlHelper, TAG);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executorService != null) {
            // shutdownNow interrupts a pass still running when the service is destroyed; if the
            // pass stops before the final update, images saved so far stay unmarked.
            executorService.shutdownNow();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    private class ProductImageDownloaderTask extends AsyncTask<String, Integer, MdlResponseRequest<Integer>> {
        private Context context;
        private ProductDownloadImageDataSqlHelper imageDataSqlHelper;
        List<MdlProductImageDownloader> listImage;

        public ProductImageDownloaderTask(Context context) {
            this.context = context;

            imageDataSqlHelper = new ProductDownloadImageDataSqlHelper(this.context);
            listImage = ProductImageDownloader_Constant.getProductImageDownloader(imageDataSqlHelper, false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected MdlResponseRequest<Integer> doInBackground(String... strings) {
            File internalStorageDir = ProductImageDownloadService.this.getApplicationContext().getFilesDir();
            File dirRootFolder = new File(internalStorageDir, "product_image");
            Log.d(TAG, "doInBackground: " + dirRootFolder.getAbsolutePath());

            return null;
        }

        @Override
        protected void onPostExecute(MdlResponseRequest<Integer> response) {
            super.onPostExecute(response);
            stopForegroundService();
        }
    }
}

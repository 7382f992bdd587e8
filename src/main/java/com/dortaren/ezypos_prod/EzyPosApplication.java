/*
 * Sets up app-wide services when the process starts: debug StrictMode, Firebase, a crash handler
 * that opens a log screen and ends the process, a daily cashier sync job, broadcast receivers,
 * server-config preferences, tracking of the front activity, and a network callback. Static fields
 * hold the bound Bluetooth printer service and a Messenger link to BranchManager2Service, so any
 * screen can call the static print helpers and the connect calls. Each print helper prints only
 * when the printer service is bound and its device is connected; otherwise it shows a reconnect
 * dialog or a toast. currentActivity is set on resume and cleared on pause, which lets the command
 * receiver draw toasts and dialogs over whichever screen is in front. Preference files are named
 * from the package name.
 */
package com.dortaren.ezypos_prod;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;
import com.dortaren.ezypos_prod.helper.EPickerPrinter;
import com.dortaren.ezypos_prod.helper.IAlertCallback;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlDataCloseReport;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterBluetooth;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.request.service_.PrinterBluetoothService;
import com.dortaren.ezypos_prod.report_app.AnrWatchdog;
import com.dortaren.ezypos_prod.report_app.CrashLogger;
import com.dortaren.ezypos_prod.request.service_background_process.sync_cashier.CashierSyncWorker;
import com.dortaren.ezypos_prod.request.service_background_process.sync_cashier.GETCashierService;
import com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager.BranchManager2Service;
import com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager.BranchManagerService;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.printer_package.PrinterBluetooth_Constant;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementing Configuration.Provider means WorkManager takes its configuration from
 * getWorkManagerConfiguration in this class.
 */
public class EzyPosApplication extends Application implements Configuration.Provider {
    private static final int JOB_ID = 161976;
    private final static String TAG = "EzyPosApplication";
    /**
     * Set by installLoggers on its first run, so CrashLogger and AnrWatchdog are installed once
     * per process.
     */
    public static boolean isLogRun = false;
    /**
     * Appended to the package name to form the action that the command receiver's last branch
     * handles.
     */
    public static final String TAG_FILTER = ".EzyPosApplicationCommand";
    // Application-level variable to track the current activity
    private Activity currentActivity;

    /**
     * Assigned in onCreate. Every static helper reads this, so calling one before onCreate has run
     * finds it null.
     */
    public static Context context;
    @Override
    public void onCreate() {
        super.onCreate();
        // Only debug builds get these policies, and penaltyLog only writes violations to the log;
        // it does not stop the app.
        if (BuildConfig.DEBUG) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .build());
        }

        // This must come before Firebase and scheduleDailyWork, because both reach the context
        // through getContext().
        EzyPosApplication.context = getApplicationContext();
        FirebaseApp.initializeApp(EzyPosApplication.getContext());
        // Replaces the process-wide handler for every thread. handleUnCaughtException does not
        // pass the error on to the handler it replaces.
        Thread.setDefaultUncaughtExceptionHandler(this::handleUnCaughtException);
        // The KEEP policy inside scheduleDailyWork means restarting the app leaves an already
        // scheduled daily sync and its timing untouched.
        scheduleDailyWork();

        // Makes the receiver skip the first generic command broadcast it gets while an activity is
        // showing.
        isFirstCome = true;

        // One receiver covers three actions: the package-specific command, the printer job result
        // and the printer connect status.
        applicationCommandReceiver = new EzyPosApplicationCommandReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getPackageName() + TAG_FILTER);
        intentFilter.addAction("com.dortaren.ezypos.PrinterBluetoothJobInte");
        intentFilter.addAction("com.dortaren.ezypos.CONNECT_STATUS");

        // With RECEIVER_NOT_EXPORTED, other apps cannot deliver broadcasts to this receiver.
        registerReceiver(applicationCommandReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        // The login screen asks for the cashier sync with this action.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // startServiceSyncCashier does nothing if GETCashierService is already running, so
                // repeated requests start it at most once at a time.
                startServiceSyncCashier();
            }
        }, new IntentFilter(getPackageName() + ".GETCashierSyncCommand"), Context.RECEIVER_NOT_EXPORTED);

        // Both server keys are overwritten with these fixed values on every process start, so
        // anything stored earlier is replaced. Any failure here is ignored, and startup goes on.
        try {
            // Updating SharedPreferences
            SharedPreferences sharedPref = EzyPosApplication.getSharedPreferencesServerConfig();
            SharedPreferences.Editor editorShared = sharedPref.edit();

            editorShared.putString("ezypos_web_api_domain", "https://pos-portal.example/pos_share_api");
            editorShared.putString("member_places_to_search", "POSPORTAL");

            // on below line calling apply method to save data.
            if (editorShared.commit())
                editorShared.apply();

        } catch (Exception ignored) {
        } // End -> Updating SharedPreferences

        // Register the lifecycle callback
        registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        // Registered last, because the callback reads connectivityManager, which
        // registerNetworkCallback assigns.
        registerNetworkCallback();
    }

    /**
     * Kept as fields so onTerminate can unregister the same callback object.
     */
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Starts as false, but onCreate sets it to true before the receiver can run.
     */
    private boolean isFirstCome = false;

    /**
     * Filled in by mServiceConnection when it connects. Until then getBranchManagerService returns
     * null.
     */
    private static BranchManagerService mServiceBranchManager;

    public BranchManagerService getBranchManagerService() {
        return mServiceBranchManager;
    }

    /**
     * Only resume and pause have code. Together they keep currentActivity pointing at the screen
     * in front, or at null between screens.
     */
    private final ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // The resumed activity becomes the target for the receiver's toasts and dialogs.
            currentActivity = activity;

        }

        @Override
        public void onActivityPaused(Activity activity) {
            // The reference is cleared only if the paused activity is still the current one. A
            // pause that arrives late for an older activity therefore leaves the newer reference
            // in place.
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };
    /**
     * True between connect and disconnect of mServiceConnection. onTerminate reads it to decide
     * whether to unbind.
     */
    private static boolean mBound = false;

    private static ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The cast assumes the service returns a BranchManagerBinder. Any other binder type
            // throws ClassCastException here.
            BranchManagerService.BranchManagerBinder mBinder = (BranchManagerService.BranchManagerBinder) binder;
            mServiceBranchManager = mBinder.getService();
            mBound = true;

            if (mServiceBranchManager != null) {
                // The web manager check runs right after binding.
                mServiceBranchManager.checkWebManager();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared on disconnect. mServiceBranchManager keeps its last
            // reference.
            mBound = false;
        }
    };

    private EzyPosApplicationCommandReceiver applicationCommandReceiver;
    /**
     * Set when mServiceConnectionPrinterBluetoothService connects. The print helpers call into it
     * only while isBoundPrinterBluetoothService is true.
     */
    private static PrinterBluetoothService printerBluetoothService;

    /**
     * Acts only when the stored printer choice is BLUETOOTH and PrinterBluetoothService is not
     * already running. With a saved printer it connects through the bound service, or starts and
     * binds the service. With no saved printer it unbinds and stops a bound service. The isSetup
     * argument is only logged.
     */
    public static void setupBluetoothPrinter(boolean isSetup) {
        if (Utils.convertStrToPickerPrinter(Utils.getPickerPrinter(getSharedPreferences())) != EPickerPrinter.BLUETOOTH) {
            // Printer is not selected
        } else {
            Log.d(TAG, "setupBluetoothPrinter: " + isSetup);
            // A running service is left alone even if this process is not bound to it.
            if (Utils.isServiceRunning(EzyPosApplication.getContext(), PrinterBluetoothService.class)) {
                // Service is already running
            } else {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (bluetoothAdapter.isEnabled()) {
                    // The saved printer is read from the local database, and the helper is closed
                    // right after the read.
                    DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(getContext());
                    MdlPrinterBluetooth printerBluetooth = PrinterBluetooth_Constant.getPrinterB(dataSqlHelper);
                    dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

                    Log.d(TAG, "setupBluetoothPrinter: " + printerBluetooth);
                    if (printerBluetooth != null) {
                        // The bound service is reused: it is asked to connect only when no device
                        // is connected. Any exception from the service is ignored.
                        if (isBoundPrinterBluetoothService) {
                            try {
                                Log.d(TAG, "setupBluetoothPrinter: re-setup");
                                if (!isBluetoothPrinterConnected()) {
                                    printerBluetoothService.startConnectDevice(printerBluetooth);
                                } else {
                                    Log.i(TAG, "setupBluetoothPrinter: already connected");
                                }
                            } catch (Exception ignore) {
                            }
                        } else {
                            // Not bound yet: the saved printer goes to the service as an extra,
                            // and binding makes onServiceConnected fill printerBluetoothService
                            // later. It is not filled by the time this method returns.
                            if (!isBluetoothPrinterConnected()) {
                                Intent printerService = new Intent(getContext(), PrinterBluetoothService.class);
                                printerService.putExtra("Printer_DEVICE_PRINTER", printerBluetooth);
                                // Make sure startForegroundService is called correctly
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    getContext().startForegroundService(printerService);
                                } else {
                                    getContext().startService(printerService);
                                }
                                // BIND_AUTO_CREATE keeps the service alive while the binding
                                // exists.
                                getContext().bindService(printerService, mServiceConnectionPrinterBluetoothService, BIND_AUTO_CREATE);
                            } else {
                                Log.i(TAG, "setupBluetoothPrinter: already connected");
                            }
                        }
                    } else {
                        // With no saved printer, a bound service is unbound and stopped. Errors
                        // are ignored, and in that case the flag stays true.
                        if (isBoundPrinterBluetoothService) {
                            try {
                                getContext().unbindService(mServiceConnectionPrinterBluetoothService);
                                printerBluetoothService.stopSelf();
                                isBoundPrinterBluetoothService = false;
                            } catch (Exception ignore) {
                            }
                        }
                    }
                } else {
                    // Bluetooth is switched off, so only a toast is shown and nothing is started
                    // or bound.
                    Toast.makeText(getContext(), getContext().getString(R.string.message_bluetooth_is_not_enable), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Asks the service class statically, so it works even while this process holds no binding.
     */
    public static boolean isBluetoothPrinterConnected() {
        return PrinterBluetoothService.isDeviceConnected();
    }

    private static final AtomicBoolean isNowBluetoothPrinter = new AtomicBoolean(false);

    /**
     * Every print helper and the reconnect dialog check this flag before they use
     * printerBluetoothService.
     */
    private static boolean isBoundPrinterBluetoothService = false;

    private static final ServiceConnection mServiceConnectionPrinterBluetoothService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            PrinterBluetoothService.LocalBinder mBinder = (PrinterBluetoothService.LocalBinder) binder;
            printerBluetoothService = mBinder.getService();

            isBoundPrinterBluetoothService = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The service reference is kept, but clearing the flag stops the helpers from using
            // it.
            isBoundPrinterBluetoothService = false;
        }
    };

    /**
     * Test print. When the service is not bound nothing happens, with no dialog and no toast.
     */
    public static void printBlankBLE(Activity activity) {
        if (isBoundPrinterBluetoothService) {
            if (isBluetoothPrinterConnected()) {
                printerBluetoothService.onPrintTest();
            } else {
                // A dialog needs a live window. A finishing activity gets a toast instead.
                if (!activity.isFinishing()) {
                    onAlertToReconnectBluetoothPrinter(activity, new IAlertCallback() {
                        @Override
                        public void onSkip() {
                        }
                    });
                } else {
                    Toast.makeText(activity, "Bluetooth printer disconnect", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * When bound and connected, the sale goes to the service. A disconnect during printing comes
     * back through onDisconnectPrinterBluetooth. When not connected, the reconnect dialog or a
     * toast is shown. When not bound, nothing happens.
     */
    public static void printSale(MdlCashierInfo mdlCashierInfo, MdlWholePackCart mdlWholePackCart, boolean isRePrint, Activity activity) {
        if (isBoundPrinterBluetoothService) {
            if (isBluetoothPrinterConnected()) {
                // onDisconnectPrinterBluetooth shows a toast on the passed activity, and the dialog
                // only while that activity is not finishing.
                printerBluetoothService.onPrintSale(mdlCashierInfo, mdlWholePackCart, isRePrint, new PrinterBluetoothService.IPrinterBluetoothCallback() {
                    @Override
                    public void onDonePrinterBluetooth() {

                    }

                    @Override
                    public void onDisconnectPrinterBluetooth() {
                        Toast.makeText(activity, "Bluetooth printer disconnect", Toast.LENGTH_SHORT).show();
                        if (activity.isFinishing()) {
                            return;
                        }
                        onAlertToReconnectBluetoothPrinter(activity, new IAlertCallback() {
                            @Override
                            public void onSkip() {
                            }
                        });
                    }
                });
            } else {
                if (!activity.isFinishing()) {
                    onAlertToReconnectBluetoothPrinter(activity, new IAlertCallback() {
                        @Override
                        public void onSkip() {
                        }
                    });
                } else {
                    Toast.makeText(activity, "Bluetooth printer disconnect", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Same flow as printSale, except that an unbound service also gets a toast here.
     */
    public static void printXReport(MdlCashierInfo mdlCashierInfo, MdlDataCloseReport mdlDataCloseReport, Activity activity) {
        if (isBoundPrinterBluetoothService) {
            if (isBluetoothPrinterConnected()) {
                printerBluetoothService.onPrintXReport(mdlCashierInfo, mdlDataCloseReport, new PrinterBluetoothService.IPrinterBluetoothCallback() {
                    @Override
                    public void onDonePrinterBluetooth() {

                    }

                    @Override
                    public void onDisconnectPrinterBluetooth() {
                        Toast.makeText(activity, "Bluetooth printer disconnect", Toast.LENGTH_SHORT).show();
                        if (activity.isFinishing()) {
                            return;
                        }
                        onAlertToReconnectBluetoothPrinter(activity, new IAlertCallback() {
                            @Override
                            public void onSkip() {
                            }
                        });
                    }
                });
            } else {
                if (!activity.isFinishing()) {
                    onAlertToReconnectBluetoothPrinter(activity, new IAlertCallback() {
                        @Override
                        public void onSkip() {
                        }
                    });
                } else {
                    Toast.makeText(activity, "Bluetooth printer disconnect", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(activity, "Bluetooth printer not bounding", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as printSale, with the close-report data. When the service is not bound, nothing
     * is shown.
     */
    public static void printCloseReport(MdlCashierInfo mdlCashierInfo, MdlDataCloseReport mdlDataCloseReport, boolean isRePrint, Activity activity) {
        if (isBoundPrinterBluetoothService) {
            if (isBluetoothPrinterConnected()) {
                printerBluetoothService.onPrintCloseReport(mdlCashierInfo, mdlDataCloseReport, isRePrint, new PrinterBluetoothService.IPrinterBluetoothCallback() {
                    @Override
                    public void onDonePrinterBluetooth() {

                    }

                    @Override
                    public void onDisconnectPrinterBluetooth() {
                        Toast.makeText(activity, "Bluetooth printer disconnect", Toast.LENGTH_SHORT).show();
                        if (activity.isFinishing()) {
                            return;
                        }
                        onAlertToReconnectBluetoothPrinter(activity, new IAlertCallback() {
                            @Override
                            public void onSkip() {
                            }
                        });
                    }
                });
            } else {
                if (!activity.isFinishing()) {
                    onAlertToReconnectBluetoothPrinter(activity, new IAlertCallback() {
                        @Override
                        public void onSkip() {
                        }
                    });
                } else {
                    Toast.makeText(activity, "Bluetooth printer disconnect", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Prints a bitmap with the same bound, connected and disconnect handling as the other print
     * helpers.
     */
    public static void printQrImage(Bitmap bitmap, Activity activity) {
        if (isBoundPrinterBluetoothService) {
            if (isBluetoothPrinterConnected()) {
                printerBluetoothService.onPrintQr(bitmap, new PrinterBluetoothService.IPrinterBluetoothCallback() {
                    @Override
                    public void onDonePrinterBluetooth() {

                    }

                    @Override
                    public void onDisconnectPrinterBluetooth() {
                        Toast.makeText(activity, "Bluetooth printer disconnect", Toast.LENGTH_SHORT).show();
                        if (activity.isFinishing()) {
                            return;
                        }
                        onAlertToReconnectBluetoothPrinter(activity, new IAlertCallback() {
                            @Override
                            public void onSkip() {
                            }
                        });
                    }
                });
            } else {
                if (!activity.isFinishing()) {
                    onAlertToReconnectBluetoothPrinter(activity, new IAlertCallback() {
                        @Override
                        public void onSkip() {
                        }
                    });
                } else {
                    Toast.makeText(activity, "Bluetooth printer disconnect", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Reconnect dismisses the dialog and then either asks the bound service to reconnect, or runs
     * setupBluetoothPrinter(true) to start and bind it. Skip only dismisses. The activity is the
     * dialog's window, while the strings come from the application context.
     */
    public static void onAlertToReconnectBluetoothPrinter(Activity activityViewContext, IAlertCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activityViewContext);
        final AlertDialog alert = builder.create();
        alert.setTitle(EzyPosApplication.getContext().getString(R.string.lbl_alert));
        alert.setMessage(EzyPosApplication.getContext().getString(R.string.message_bluetooth_printer_is_disconnect_reconnect_to_bluetooth_printer));
        alert.setCancelable(true);
        alert.setButton(context.getString(R.string.lbl_reconnect_printer), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alert.dismiss();
                // The flag is read when the button is pressed, not when the dialog is shown. A
                // service that binds or drops in between is handled as it is at that moment.
                if (isBoundPrinterBluetoothService) {
                    printerBluetoothService.reconnect();
                } else {
                    setupBluetoothPrinter(true);
                }
            }
        });
        alert.setButton2(context.getString(R.string.skip), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alert.dismiss();
            }
        });

        alert.show();
    }

    /**
     * Returns null before the first connect. After a disconnect it still returns the last service.
     */
    public static PrinterBluetoothService getPrinterBluetoothService() {
        return printerBluetoothService;
    }

    /**
     * Cleanup runs in this order: a close command to the printer service if it is running, then
     * the network callback is unregistered, both services are unbound if they were bound, and the
     * command receiver is unregistered. The anonymous cashier-sync receiver is not unregistered
     * here.
     */
    @Override
    public void onTerminate() {

        if (Utils.isServiceRunning(EzyPosApplication.getContext(), PrinterBluetoothService.class)) {
            // The printer service is told to close through a broadcast with command "close", and
            // only while it is running.
            Intent printerBluetooth = new Intent("com.dortaren.ezypos.CONNECT_COMMAND");
            printerBluetooth.putExtra("command", "close");
            sendBroadcast(printerBluetooth);
        }
        super.onTerminate();
        if (connectivityManager != null && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        if (isBoundPrinterBluetoothService) {
            unbindService(mServiceConnectionPrinterBluetoothService);
            isBoundPrinterBluetoothService = false;
        }
        unregisterReceiver(applicationCommandReceiver);
    }

    public boolean isUIThread() {
        // True only when called on the main looper's thread.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Starts the activity registered for the BugLog action with the formatted crash text as extra
     * "thrown", then ends the process. getLogString can return null, and then the extra is null.
     */
    private void handleUnCaughtException(Thread thread, Throwable e) {
        final Intent intent = new Intent();
        intent.setAction("com.dortaren.ezypos.BugLog");
        intent.putExtra("thrown", getLogString(e));
        // NEW_TASK is needed because the start comes from the application context, and CLEAR_TASK
        // replaces any task that was already running.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        // Exit status 2 ends the process right after the activity is requested, so no code after
        // the crash runs in this process.
        System.exit(2);
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Adds a "Version " prefix to versionName, for example "Version 2.3". If the package lookup
     * fails it returns "Version 1.0".
     */
    public static String getVersionNum() {
        String version = "Version 1.0";
        try {
            PackageInfo pInfo = EzyPosApplication.getContext().getPackageManager().getPackageInfo(EzyPosApplication.getContext().getPackageName(), 0);
            version = "Version " + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return version;
    }

    /**
     * Prod builds get the v2 page, and all other builds get the v2_development page.
     */
    public static String E_MENU_URL() {
        return isProd() ? "https://pos-portal.example/waiterorder/v2/main_mobile.aspx" : "https://pos-portal.example/waiterorder/v2_development/main_mobile.aspx";
    }

    public static String E_MENU_DOMAIN_URL() {
        return isProd() ? "https://pos-portal.example/waiterorder/v2/" : "https://pos-portal.example/waiterorder/v2_development/";
    }

    /**
     * True when the package name contains "_prod", as in a name ending in ezypos_prod. Without it,
     * the development URLs and the demo package name are used.
     */
    public static boolean isProd() {
        return EzyPosApplication.getContext().getPackageName().contains("_prod");
    }

    /**
     * Returns the .prod or .demo form of a fixed external package name, chosen the same way as
     * isProd.
     */
    public static String getPackageNameGkash() {
        return isProd() ? "com.gkash.business.gkashunifiedterminal.prod" : "com.gkash.business.gkashunifiedterminal.demo";
    }

    /**
     * Saved in the main preferences file. getLingual reads the same key.
     */
    public static void setLingual(String lin) {
        SharedPreferences sharedPref = EzyPosApplication.getSharedPreferences();
        SharedPreferences.Editor editorShared = sharedPref.edit();

        editorShared.putString("MULTI_LINGUAL_PICK", lin);
        if (editorShared.commit()) {
            editorShared.apply();
        }
    }

    public static String getLingual() {
        // Falls back to "en" when no language has been saved.
        return EzyPosApplication.getSharedPreferences().getString("MULTI_LINGUAL_PICK", "en");
    }

    /**
     * Returns versionName without a prefix, or "1.0" if the lookup fails.
     */
    public static String getVersionNumOnly() {
        try {
            PackageInfo pInfo = EzyPosApplication.getContext().getPackageManager().getPackageInfo(EzyPosApplication.getContext().getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return "1.0";
    }

    /**
     * Builds the crash text from the SDK level, the device, the versionCode ("(null)" when package
     * info is missing), the exception and its trace. It returns null if building the text throws.
     */
    private String getLogString(final Throwable thrownException) {
        String logToUpload = "";
        final PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String model = Build.MODEL;
        // The manufacturer is added in front unless the model already starts with it. Maker "Acme"
        // and model "X1" give "Acme X1"; a model of "Acme X1" stays as it is.
        if (!model.startsWith(Build.MANUFACTURER)) {
            model = Build.MANUFACTURER + " " + model;
        }

        try {
            logToUpload = logToUpload + "Android version | " + Build.VERSION.SDK_INT + "\n";
            logToUpload = logToUpload + "Device | " + model + "\n";
            logToUpload = logToUpload + "App version | " + (info == null ? "(null)" : info.versionCode) + "\n";
            logToUpload = logToUpload + "Exception | " + thrownException.toString();
            // stackTraceToString begins with the exception's toString again, so the text contains
            // it twice.
            logToUpload = logToUpload + stackTraceToString(thrownException);
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
        return logToUpload;
    }

    /**
     * Each frame goes on its own line. Causes are handled by recursion, so every cause adds
     * "Caused By:" followed by its own header and frames. For A caused by B, the output is A's
     * header and frames, then "Caused By:", then B's header and frames.
     */
    public static String stackTraceToString(Throwable throwable) {
        StringBuilder strStackTrace = new StringBuilder();
        strStackTrace.append("\nStack Trace |");
        strStackTrace.append(throwable.toString());

        try {
            for (StackTraceElement element : throwable.getStackTrace()) {
                strStackTrace.append("\n").append(element.toString());
            }

            if (throwable.getCause() != null) {
                strStackTrace.append("\nCaused By:");
                strStackTrace.append(stackTraceToString(throwable.getCause()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strStackTrace.toString();
    }

    /** WorkManager starts on demand with its default configuration. */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    private static void scheduleDailyWork() {
        // A daily periodic job. WorkManager decides the exact run time within each one-day period.
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(CashierSyncWorker.class, 1, TimeUnit.DAYS).build();
        // The unique name is CashierSyncWorker.TAG. With KEEP, a job that is already queued under
        // that name is kept, and this request is dropped.
        WorkManager.getInstance(getContext()).enqueueUniquePeriodicWork(CashierSyncWorker.TAG, ExistingPeriodicWorkPolicy.KEEP, work);
    }

    /**
     * The Messenger to BranchManager2Service. It is set on connect and cleared on disconnect.
     */
    private static Messenger wsService;
    /**
     * True from connect until a REPLY_STOPPED message or a disconnect.
     */
    private static boolean wsBound = false;
    /**
     * Created when the class loads. Replies from the service are handled on the main thread by
     * ClientHandler.
     */
    private static final Messenger wsClient = new Messenger(new ClientHandler(Looper.getMainLooper()));

    /**
     * Checking whether the service is running means a start is requested only when
     * GETCashierService is not running. The check and the start are two separate steps.
     */
    public static void startServiceSyncCashier() {
        // Make sure the worker run only one

        if (!Utils.isServiceRunning(EzyPosApplication.getContext(), GETCashierService.class)) {
            Intent serviceIntent = new Intent(getContext(), GETCashierService.class);
            getContext().startService(serviceIntent);
        }
    }

    public static void connectStaticService() {

        // Android 9 and older need the storage write permission before the loggers are installed.
        // Newer versions install them without that check.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                installLoggers(getContext());
            }
        } else {
            installLoggers(getContext());
        }

        SharedPreferences sharedPref = EzyPosApplication.getSharedPreferences();
        // When the terminal-change flag is set, BranchManager2Service is neither started nor
        // bound, and only a toast is shown.
        boolean isTerminalChange = sharedPref.getBoolean("app_config_change_", false);
        if (!isTerminalChange) {
            Intent serviceIntent = new Intent(getContext(), BranchManager2Service.class);
            // The service is started in the foreground and then bound, so it keeps running even
            // after the binding ends.
            ContextCompat.startForegroundService(getContext(), serviceIntent);
            getContext().bindService(serviceIntent, wsServiceConnection, BIND_AUTO_CREATE);
        } else {
            Toast.makeText(getContext(), getContext().getString(R.string.message_terminal_change), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs once per process because of isLogRun, and shows a "Log" toast on that single run. The
     * ANR timeout is chosen at install time from wsBound. On a first connectStaticService call
     * with no earlier binding, wsBound is false and the timeout is 5000 ms.
     */
    private static void installLoggers(Context app) {
        if (isLogRun) return;
        Toast.makeText(context, "Log", Toast.LENGTH_SHORT).show();
        isLogRun = true;

        CrashLogger.install(app);

        AnrWatchdog.install(app, isWsRunning() ? 4000L : 5000L);
    }

    public static boolean isWsRunning() {
        // wsServiceConnection and ClientHandler both update this flag, so it reflects the last
        // event from either.
        return wsBound;
    }

    /**
     * Asks the service to clean up by sending MSG_CLEAN_UP. It neither unbinds nor clears
     * wsService.
     */
    public static void disConnectStaticService() {
        if (wsService != null) {
            try {
                // Ask the service to clean up
                Message m = Message.obtain(null, BranchManager2Service.MSG_CLEAN_UP, 0, 0);
                wsService.send(m);
            } catch (RemoteException e) {
                Log.e(TAG, "DestroyAll: " + e);
            }
        }
    }

    /**
     * Runs on the main looper. arg1 REPLY_STOPPED clears wsBound, arg1 REPLY_CONNECTED sets it,
     * and any other value leaves it as it is. Every message, whatever arg1 it carries, is
     * re-broadcast as the SERVER action.
     */
    private static class ClientHandler extends Handler {
        ClientHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Logged under the BranchManagerService tag, not this class's TAG.
            Log.d("BranchManagerService", "handleMessage: " + msg.arg1);

            if (msg.arg1 == BranchManager2Service.REPLY_STOPPED) {
                wsBound = false;
            } else if (msg.arg1 == BranchManager2Service.REPLY_CONNECTED) {
                wsBound = true;
            }

            // The broadcast carries no extras, so receivers have to call isWsRunning to learn the
            // current state.
            Intent sendWsBroad = new Intent("com.dortaren.ezypos.BranchManagerService.SERVER");
            getContext().sendBroadcast(sendWsBroad);
            super.handleMessage(msg);
        }
    }

    /**
     * On connect, MSG_REGISTER_CLIENT is sent first with replyTo set, so the service learns where
     * to reply, and then MSG_CONNECT. A send failure is ignored, and wsBound stays true even if no
     * message arrived.
     */
    public static final ServiceConnection wsServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Every later send to the service goes through this Messenger.
            wsService = new Messenger(binder);
            wsBound = true;
            try {
                // Register this client for replies
                Message msg = Message.obtain(null, BranchManager2Service.MSG_REGISTER_CLIENT);
                msg.replyTo = wsClient;
                wsService.send(msg);

                // Send the follow-up command to the service
                Message register = Message.obtain(null, BranchManager2Service.MSG_CONNECT);
                wsService.send(register);

            } catch (Exception ignored) {
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            wsBound = false;
            // Clearing wsService makes disConnectStaticService skip the send until the next
            // connect.
            wsService = null;
        }
    };

    /**
     * An inner, non-static class, so it can read currentActivity and isFirstCome and call
     * getString and startActivity on the application.
     */
    public class EzyPosApplicationCommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: Cashier Sync Done");
            // CONNECT_STATUS and the printer job action only produce toasts. Any other action on
            // this receiver, which means the package command, runs the sync, update and terminal
            // checks.
            if (intent.getAction().equals("com.dortaren.ezypos.CONNECT_STATUS")) {
                if (currentActivity != null) {
                    if (currentActivity.isFinishing()) {
                        return;
                    }
                    // The extra key is the action string itself. A missing extra counts as false
                    // and shows the failure toast.
                    boolean isSuccess = intent.getBooleanExtra("com.dortaren.ezypos.CONNECT_STATUS", false);
                    if (isSuccess) {
                        Toast.makeText(currentActivity, getString(R.string.message_connection_to_bluetooth_printer_success), Toast.LENGTH_SHORT).show();
                    } else {
                        // Printer is disconnected
                        Toast.makeText(currentActivity, getString(R.string.message_failed_to_connect_bluetooth_printer), Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (intent.getAction().equals("com.dortaren.ezypos.PrinterBluetoothJobInte")) {
                if (currentActivity != null) {
                    if (currentActivity.isFinishing()) {
                        return;
                    }
                    // Only failures are reported. A successful job shows nothing.
                    boolean isSuccess = intent.getBooleanExtra("com.dortaren.ezypos.PrinterBluetoothJobInte.STATUS", false);
                    if (!isSuccess) {
                        // Printer is disconnected
                        Toast.makeText(currentActivity, getString(R.string.message_failed_to_connect_bluetooth_printer), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // With no activity in front the broadcast is ignored, and isFirstCome is not
                // consumed either.
                if (currentActivity != null) {
                    boolean mainActivity = currentActivity instanceof MainActivity;
                    // A finishing activity cannot host a dialog, so the cashier sync is started
                    // again instead.
                    if (currentActivity.isFinishing()) {
                        startServiceSyncCashier();
                        return;
                    }
                    // The first broadcast that reaches this point after startup only clears the
                    // flag. Dialogs appear from the second one on.
                    if (isFirstCome) {
                        isFirstCome = false;
                        return;
                    }
                    SharedPreferences sharedPref = EzyPosApplication.getSharedPreferences();
                    boolean isTerminalChange = sharedPref.getBoolean("app_config_change_", false);
                    // Shown when the terminal-change flag is set. It cannot be cancelled by back
                    // or an outside touch, and OK only dismisses it.
                    if (isTerminalChange) {
                        currentActivity.runOnUiThread(() -> {
                            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                            final AlertDialog alert = builder.create();
                            alert.setTitle(getString(R.string.lbl_alert));
                            alert.setMessage(getString(R.string.message_terminal_change));
                            alert.setCancelable(false);
                            alert.setButton(context.getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    alert.dismiss();
                                }
                            });

                            alert.show();
                        });
                    }
                    boolean isNewUpdate = sharedPref.getBoolean("app_NEW_UPDATE_", false);
                    // Both flags must be true. A new update that is not forced shows no dialog
                    // here.
                    boolean isForceUpdate = isNewUpdate && sharedPref.getBoolean("app_force_UPDATE_", false);
                    if (isForceUpdate) {
                        currentActivity.runOnUiThread(() -> {
                            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                            final AlertDialog alert = builder.create();
                            alert.setTitle(getString(R.string.message_new_update_available));
                            alert.setMessage(getString(R.string.message_sub_new_update));
                            // The force flag is read again. While it is still true the dialog
                            // cannot be cancelled, and the update button is its only action.
                            alert.setCancelable(!sharedPref.getBoolean("app_force_UPDATE_", false));
                            alert.setButton(getString(R.string.lbl_update_now), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    String webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain", "");
                                    String type_ = isProd() ? "1" : "0";
                                    // The server domain written in onCreate is joined with
                                    // "/api/AppUpdate/" and 1 for prod or 0 otherwise. A prod
                                    // build therefore opens the domain followed by
                                    // /api/AppUpdate/1.
                                    String url = webApiDomain + "/api/AppUpdate/" + type_;
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    // NEW_TASK is needed because startActivity here is called on
                                    // the application, not on an activity.
                                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    if (currentActivity != null) {
                                        // The app's activities are closed first, so the user
                                        // returns to the browser rather than the old screens.
                                        currentActivity.finishAffinity();
                                    }
                                    startActivity(browserIntent);
                                }
                            });

                            alert.show();
                        });
                    }
                }
            }
        }
    }


    public static SharedPreferences getSharedPreferences() {

        // The file name is the package name plus ".preferences", for example a package "a.b" gives
        // "a.b.preferences". The context field must already be set.
        return EzyPosApplication.getContext().getSharedPreferences(context.getPackageName() + ".preferences", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getSharedPreferences_Merchant_Branch() {
        // A separate file whose name ends in ".merchant.branch.preferences".
        return EzyPosApplication.getContext().getSharedPreferences(context.getPackageName() + ".merchant.branch.preferences", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getSharedPreferencesServerConfig() {
        // Holds the server settings that onCreate rewrites on every start.
        return EzyPosApplication.getContext().getSharedPreferences(context.getPackageName() + ".server.preferences", Context.MODE_PRIVATE);
    }

    /**
     * Only the main preferences file is cleared. The merchant branch and server config files are
     * left as they are.
     */
    public static void removeAllSharedPreferencesData() {
        SharedPreferences sp = getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();

        // on below line calling apply method to save data.
        if (editor.commit())
            editor.apply();
    }

    private void registerNetworkCallback() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both gaining and losing a network trigger a full scan, so the result does not depend on
        // which network changed.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Network is available, check if it's WiFi
                checkNetworkStatus();
            }

            @Override
            public void onLost(Network network) {
                // Network is lost, check if there are other active networks
                checkNetworkStatus();
            }
        };

        // Only networks that report internet capability raise callbacks.
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        if (connectivityManager != null) {
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
        }
    }

    /**
     * Scans every known network. For each one with Wi-Fi transport it runs checkWifiConnection,
     * which looks at the active network rather than the one in the loop, so two Wi-Fi networks
     * produce two identical checks.
     */
    private void checkNetworkStatus() {
        Network[] networks = connectivityManager.getAllNetworks();
        for (Network network : networks) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    // WiFi is active
                    checkWifiConnection(getContext());
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    // Mobile Data is active
                }
            }
        }
    }


    /**
     * Returns true only when the active network uses Wi-Fi and the SSID can be read. A cellular
     * active network, no active network, or a missing WifiManager gives false.
     */
    public static boolean checkWifiConnection(Context context) {
        boolean isOnWifi = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (connectivityManager != null) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    if (wifiManager != null) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        String ssid = wifiInfo.getSSID();
                        Log.d("NetworkStatus", "Connected to WiFi: " + ssid);
                        // Android reports "<unknown ssid>" when the name cannot be read, and that
                        // counts as not on Wi-Fi. A readable name such as "Shop" gives true.
                        isOnWifi = !ssid.contains("<unknown ssid>");
                    }

                } else {
                    Log.d("NetworkStatus", "Not connected to any WiFi network.");
                }
            }
        }
        return isOnWifi;
    }


}

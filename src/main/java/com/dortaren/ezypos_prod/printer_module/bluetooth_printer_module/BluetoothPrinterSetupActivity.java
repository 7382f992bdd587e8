/*
 * Connecting moves through pendingDevice. A tap stores the device, then either connects at once if
 * it is already bonded or starts pairing, and the bond-state broadcast then triggers the connect.
 * PrinterBluetoothForSetupService reports the result as a TAG_CONNECT_STATUS broadcast carrying
 * the address. A match with pendingDevice then either saves the printer or goes down the failure
 * path, and both clear pendingDevice so that later broadcasts are ignored. The service is bound in
 * onCreate and unbound in onDestroy; until it is connected, connect reports a failure and the test
 * print does nothing.
 */
package com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlBluetoothDevice;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterBluetooth;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.adapter.BluetoothDeviceAdapter;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.dialog.BluetoothDeviceDialog;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.request.service_.PrinterBluetoothForSetupService;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.printer_package.PrinterBluetooth_Constant;

/**
 * Setup screen of the Bluetooth printer: pick a paired device (BluetoothDeviceDialog) or find one
 * nearby and pair it, connect to it through PrinterBluetoothForSetupService, keep it as the saved
 * printer once it answers, and print a test slip on it.
 */
public class BluetoothPrinterSetupActivity extends AppCompatActivity implements IClickBluetoothDevice,
        BluetoothDeviceDialog.IOnCompleteBluetoothDeviceDialog {

    private static final String TAG = "BluetoothPrinterSetupAc";
    /**
     * Used for the permission prompt; the answer is not read here, and the Bluetooth actions
     * recheck permissions through isBluetoothReady.
     */
    private static final int REQUEST_PERMISSION = 4101;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDeviceAdapter deviceAdapter;
    private TextView tvPrinterStatus;
    /**
     * Checked means an 80 mm test slip; otherwise 58 mm is used.
     */
    private RadioButton rbPaper80;

    private PrinterBluetoothForSetupService setupService;
    /**
     * True only between onServiceConnected and onServiceDisconnected; onDestroy unbinds only when
     * it is set.
     */
    private boolean isBound = false;
    /** The device being paired or connected; saved once the printer answers. */
    private MdlBluetoothDevice pendingDevice;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder can be cast to LocalBinder because the service runs in this app's
            // process.
            setupService = ((PrinterBluetoothForSetupService.LocalBinder) service).getService();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Once the service is gone, connect reports a failure and the test print returns
            // without doing anything.
            isBound = false;
            setupService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // On Android 12 and later, reading the name and bond state needs
                // BLUETOOTH_CONNECT, so devices found without it are left out; on older versions
                // hasPermission counts it as granted. A device that is already bonded is listed
                // with flag 1, any other with 0.
                if (device != null && hasPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
                    deviceAdapter.addItem(new MdlBluetoothDevice(device.getName(), device.getAddress(),
                            device.getBondState() == BluetoothDevice.BOND_BONDED ? 1 : 0));
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A missing extra reads as BOND_NONE and is therefore handled as a failed pairing.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                // Bond changes for other devices, or any that arrive with no pending device, are
                // ignored; the in-between BOND_BONDING state matches neither branch and is left to
                // the next broadcast.
                if (device != null && pendingDevice != null && device.getAddress().equals(pendingDevice.getDeviceAddress())) {
                    if (state == BluetoothDevice.BOND_BONDED) {
                        pendingDevice.setIsPaired(1);
                        connect(pendingDevice);
                    } else if (state == BluetoothDevice.BOND_NONE) {
                        onConnectFailed(getString(R.string.message_failed_to_connect_bluetooth_printer));
                    }
                }
            } else if (PrinterBluetoothForSetupService.TAG_CONNECT_STATUS.equals(action)) {
                boolean isConnected = intent.getBooleanExtra(PrinterBluetoothForSetupService.TAG_CONNECT_STATUS, false);
                String address = intent.getStringExtra(PrinterBluetoothForSetupService.TAG_ADDRESS);
                // A status for another address, or one arriving after save or failure cleared
                // pendingDevice, is ignored, so a late broadcast cannot save the wrong printer.
                if (pendingDevice == null || !pendingDevice.getDeviceAddress().equals(address)) return;
                if (isConnected) {
                    savePrinter(pendingDevice);
                } else {
                    onConnectFailed(getString(R.string.message_failed_to_connect_bluetooth_printer));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_printer_setup);
        setTitle(R.string.lbl_bluetooth_printer_setup);

        // Null on hardware without Bluetooth; isBluetoothReady refuses every Bluetooth action in
        // that case.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        tvPrinterStatus = findViewById(R.id.tv_printer_status);
        rbPaper80 = findViewById(R.id.rb_paper_80);

        deviceAdapter = new BluetoothDeviceAdapter(this, this);
        RecyclerView listView = findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        listView.setAdapter(deviceAdapter);

        findViewById(R.id.btn_paired_devices).setOnClickListener(v -> {
            if (!isBluetoothReady()) return;
            BluetoothDeviceDialog dialog = new BluetoothDeviceDialog();
            dialog.setCallback(this);
            dialog.show(getSupportFragmentManager(), BluetoothDeviceDialog.TAG);
        });
        findViewById(R.id.btn_find_devices).setOnClickListener(v -> {
            if (!isBluetoothReady()) return;
            // The list is emptied and any scan already running is cancelled before a new scan
            // starts; found devices then arrive one by one as ACTION_FOUND.
            deviceAdapter.clearDevice();
            if (bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery();
            bluetoothAdapter.startDiscovery();
        });
        findViewById(R.id.btn_test_printer).setOnClickListener(v -> onTestPrint());
        // Removing needs no Bluetooth check: it deletes the saved row, empties the list, and
        // showSavedPrinter then shows the no-printer label.
        findViewById(R.id.btn_remove_printer).setOnClickListener(v -> {
            DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
            PrinterBluetooth_Constant.deletePrinter(dataSqlHelper);
            dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
            deviceAdapter.clearDevice();
            showSavedPrinter();
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(PrinterBluetoothForSetupService.TAG_CONNECT_STATUS);
        // Android 13 and later require an export flag here; system Bluetooth broadcasts still
        // arrive, and the service's status broadcast comes from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        // Binding completes later, so setupService stays null until onServiceConnected, and an
        // early tap fails through connect.
        bindService(new Intent(this, PrinterBluetoothForSetupService.class), serviceConnection, BIND_AUTO_CREATE);

        // Android 12 and later ask for CONNECT and SCAN; older versions ask for fine location,
        // which discovery needs there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!hasPermission(Manifest.permission.BLUETOOTH_CONNECT) || !hasPermission(Manifest.permission.BLUETOOTH_SCAN)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, REQUEST_PERMISSION);
            }
        } else if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION);
        }

        showSavedPrinter();
    }

    @Override
    protected void onDestroy() {
        // On Android 12 and later, cancelling a scan needs SCAN, hence the permission check first.
        if (bluetoothAdapter != null && hasPermission(Manifest.permission.BLUETOOTH_SCAN) && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        // Balances the registration made in onCreate.
        unregisterReceiver(receiver);
        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
        }
        super.onDestroy();
    }

    private boolean hasPermission(String permission) {
        // Below Android 12 these two are not runtime permissions, so they count as granted; every
        // other permission is really checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                && (Manifest.permission.BLUETOOTH_CONNECT.equals(permission) || Manifest.permission.BLUETOOTH_SCAN.equals(permission))) {
            return true;
        }
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isBluetoothReady() {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Toast.makeText(this, getString(R.string.message_bluetooth_is_not_enable), Toast.LENGTH_SHORT).show();
            return false;
        }
        // For example, on Android 12 with CONNECT granted but SCAN denied, this shows the
        // permission toast and returns false.
        if (!hasPermission(Manifest.permission.BLUETOOTH_CONNECT) || !hasPermission(Manifest.permission.BLUETOOTH_SCAN)) {
            Toast.makeText(this, getString(R.string.message_bluetooth_permission_needed), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void showSavedPrinter() {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        // Reads the single saved row; when there is one, it shows the name and address and lists
        // the device as paired.
        MdlPrinterBluetooth printer = PrinterBluetooth_Constant.getPrinterB(dataSqlHelper);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
        if (printer != null) {
            tvPrinterStatus.setText(getString(R.string.lbl_saved_bluetooth_printer, printer.getName() + " (" + printer.getAddress() + ")"));
            deviceAdapter.addPairedItem(new MdlBluetoothDevice(printer.getName(), printer.getAddress(), 1));
        } else {
            tvPrinterStatus.setText(R.string.lbl_no_saved_bluetooth_printer);
        }
    }

    /** From the paired-device dialog. */
    @Override
    public void onCompleteBluetoothDeviceDialog(MdlBluetoothDevice deviceSelected) {
        // Adds the chosen paired device to the list, then carries on exactly as if it had been
        // tapped.
        deviceAdapter.addItem(deviceSelected);
        onClickBluetoothDevice(deviceSelected);
    }

    /** A tapped device is paired first when it is not yet, then connected. */
    @Override
    public void onClickBluetoothDevice(MdlBluetoothDevice model) {
        if (!isBluetoothReady()) return;
        // Any scan still running is stopped before pairing or connecting starts.
        if (bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery();
        // Set before any asynchronous step, so the bond and status broadcasts can be matched
        // against it.
        pendingDevice = model;
        // Marks the row as connecting; the mark is cleared by updateConnectedDevice(false) on save
        // or reset in onConnectFailed.
        deviceAdapter.updateConnectedDevice(model.getDeviceAddress(), true);
        tvPrinterStatus.setText(getString(R.string.message_connecting_bluetooth_printer, model.getDeviceName()));

        // A bonded device connects straight away. Otherwise createBond starts pairing and returns
        // false when pairing cannot start, which fails at once; when it does start, the flow waits
        // for ACTION_BOND_STATE_CHANGED.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(model.getDeviceAddress());
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            connect(model);
        } else if (!device.createBond()) {
            onConnectFailed(getString(R.string.message_failed_to_connect_bluetooth_printer));
        }
    }

    private void connect(MdlBluetoothDevice model) {
        // While the service is not bound, the attempt ends at once in the failure path.
        if (setupService == null) {
            onConnectFailed(getString(R.string.message_failed_to_connect_bluetooth_printer));
            return;
        }
        // The result comes back only as a TAG_CONNECT_STATUS broadcast for this address.
        setupService.startConnectDevice(model.getDeviceAddress());
    }

    private void onConnectFailed(String message) {
        // Clearing the pending device makes later broadcasts for it ignored; the list and status
        // line go back to the saved printer, with every loading mark cleared.
        pendingDevice = null;
        deviceAdapter.setIsUpdating(false);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        showSavedPrinter();
        for (MdlBluetoothDevice device : deviceAdapter.getListItem()) {
            device.setLoading(false);
        }
        deviceAdapter.notifyDataSetChanged();
    }

    /** Only one Bluetooth printer is kept: the table is emptied before the new row goes in. */
    private void savePrinter(MdlBluetoothDevice model) {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        PrinterBluetooth_Constant.deletePrinter(dataSqlHelper);
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_(TAG + " savePrinter");
        // Address and name are passed as bound arguments; String.valueOf turns a null device name
        // into the text "null".
        db.execSQL("INSERT INTO " + PrinterBluetooth_Constant.TABLE + "(" + PrinterBluetooth_Constant.PRINTER_ADDRESS + ", "
                        + PrinterBluetooth_Constant.PRINTER_NAME + ") VALUES (?, ?)",
                new Object[]{model.getDeviceAddress(), String.valueOf(model.getDeviceName())});
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, TAG);
        // Read back after the insert so the status line shows the values as stored.
        MdlPrinterBluetooth printer = PrinterBluetooth_Constant.getPrinterB(dataSqlHelper);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

        pendingDevice = null;
        deviceAdapter.updateConnectedDevice(model.getDeviceAddress(), false);
        Toast.makeText(this, getString(R.string.message_bluetooth_printer_saved), Toast.LENGTH_SHORT).show();
        tvPrinterStatus.setText(getString(R.string.lbl_saved_bluetooth_printer, printer.getName() + " (" + printer.getAddress() + ")"));

        // The app's printer service follows the saved printer when Bluetooth is the chosen one.
        if (EzyPosApplication.getPrinterBluetoothService() != null) {
            // The app-wide printer service, when present, reconnects to the newly saved printer.
            EzyPosApplication.getPrinterBluetoothService().startConnectDevice(printer);
        } else {
            EzyPosApplication.setupBluetoothPrinter(true);
        }
    }

    /**
     * A test print needs a saved printer, a bound service and Bluetooth ready. The button stays
     * disabled while the job runs and is enabled again by either callback.
     */
    private void onTestPrint() {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        MdlPrinterBluetooth printer = PrinterBluetooth_Constant.getPrinterB(dataSqlHelper);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
        if (printer == null) {
            Toast.makeText(this, getString(R.string.message_bluetooth_printer_is_not_being_setup), Toast.LENGTH_SHORT).show();
            return;
        }
        // Returns without a message when the service is not bound; isBluetoothReady shows its own
        // toast.
        if (setupService == null || !isBluetoothReady()) return;
        findViewById(R.id.btn_test_printer).setEnabled(false);
        setupService.onPrintTest(printer.getAddress(), rbPaper80.isChecked() ? 80 : 58, new IPrinterBluetoothUseCallback() {
            @Override
            public void onDoneJob() {
                findViewById(R.id.btn_test_printer).setEnabled(true);
            }

            @Override
            public void onJobFailed(String reason) {
                findViewById(R.id.btn_test_printer).setEnabled(true);
                Toast.makeText(BluetoothPrinterSetupActivity.this, reason, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

/*
 * Lists the phone's paired Bluetooth devices in a full-screen dialog and hands the device the user
 * taps to the registered callback. onCreateView turns each bonded device into an
 * MdlBluetoothDevice and gives the list to a BluetoothDeviceAdapter, which reports row taps back
 * to this fragment through IClickBluetoothDevice. onResume then stretches the dialog window to
 * fill the screen. A tap closes the dialog and then forwards the chosen device, while the cancel
 * button closes it without calling back.
 */
package com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.dialog;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlBluetoothDevice;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.IClickBluetoothDevice;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.adapter.BluetoothDeviceAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothDeviceDialog extends DialogFragment implements IClickBluetoothDevice{

    /**
     * Receives the device the user picked; it is not called when the dialog is cancelled.
     */
    public interface IOnCompleteBluetoothDeviceDialog{
        void onCompleteBluetoothDeviceDialog(MdlBluetoothDevice deviceSelected);
    }

    /**
     * Used without a null check in onClickBluetoothDevice, so setCallback must run before the user
     * can tap a device.
     */
    private IOnCompleteBluetoothDeviceDialog callback;
    public void setCallback(IOnCompleteBluetoothDeviceDialog callback) {
        this.callback = callback;
    }

    private RecyclerView listView;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Filled from the bonded devices in onCreateView and then given to the adapter.
     */
    private List<MdlBluetoothDevice> listItem = new ArrayList<>();

    public static final String TAG = "BluetoothDeviceDialog";

    @Override
    public void onResume() {
        super.onResume();
        // Window sizing waits until onResume, when the dialog window exists; with no dialog or
        // window the method returns and the default size stays.
        if (getDialog() == null) {
            return;
        }
        if (getDialog().getWindow() == null) {
            return;
        }
        WindowManager.LayoutParams windowParameter = getDialog().getWindow().getAttributes();
        windowParameter.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParameter.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowParameter.gravity = Gravity.CENTER;

        getDialog().getWindow().setAttributes(windowParameter);

        // The window resizes when the soft keyboard opens instead of being covered by it.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bluethooth_device_dialog, container, false);

        Button btnCancel = v.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismissAllowingStateLoss still closes the dialog after the host has saved its
                // state, where dismiss would throw.
                dismissAllowingStateLoss();
            }
        });

        // Passing this sends the adapter's row taps to onClickBluetoothDevice.
        BluetoothDeviceAdapter adapter = new BluetoothDeviceAdapter(v.getContext(), this);
        listView = v.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(v.getContext(), RecyclerView.VERTICAL,false));
        listView.addItemDecoration(new DividerItemDecoration(listView.getContext(),DividerItemDecoration.HORIZONTAL));
        listView.setHasFixedSize(true);
        listView.setAdapter(adapter);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Only devices already paired in system settings are listed, and no discovery runs, so an
        // empty set leaves the list empty.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();


        for (BluetoothDevice device : pairedDevices) {
            MdlBluetoothDevice mdlBluetoothDevice = new MdlBluetoothDevice(
                    device.getName(),
                    device.getAddress(),
                    1);
            Log.d(TAG, "onCreateView: "+mdlBluetoothDevice);
            listItem.add(mdlBluetoothDevice);
        }
        adapter.setListItem(listItem);

        return v;
    }

    @Override
    public void onClickBluetoothDevice(MdlBluetoothDevice mdlBluetoothDevice) {
        // Dismissal comes first, so the callback runs while the dialog is already closing.
        dismissAllowingStateLoss();
        callback.onCompleteBluetoothDeviceDialog(mdlBluetoothDevice);
    }
}

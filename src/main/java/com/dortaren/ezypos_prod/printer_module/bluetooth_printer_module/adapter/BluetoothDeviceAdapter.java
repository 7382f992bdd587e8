/*
 * Backs a RecyclerView list of Bluetooth devices. Each row shows the name, the address, a paired
 * label, a highlight if the device is marked current, and a spinner while loading. Devices enter
 * through addItem, addPairedItem or setListItem. updateConnectedDevice moves the current mark and
 * spinner to one address, and getSelectedItem reads the mark back. A shared isUpdating flag drops
 * row taps and overlapping updates while a mark change runs.
 */
package com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlBluetoothDevice;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.IClickBluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BluetoothDeviceAdapter
        extends RecyclerView.Adapter<BluetoothDeviceAdapter.BluetoothDeviceViewHolder> {

    private static final String TAG = "BluetoothDeviceAdapter";

    /**
     * Shared by updateConnectedDevice and the row click handler; while it is true, clicks are
     * dropped and further updates return early. Callers can also set it directly through
     * setIsUpdating.
     */
    private final AtomicBoolean isUpdating = new AtomicBoolean(false);

    private Context context;
    private IClickBluetoothDevice callback;

    private List<MdlBluetoothDevice> listItem;

    public BluetoothDeviceAdapter(
            Context context,
            IClickBluetoothDevice callback
    ) {
        this.context = context;
        this.callback = callback;
        isUpdating.set(false);
        listItem = new ArrayList<>();
    }

    /**
     * Swaps in a new empty list rather than clearing the old one, so a list earlier passed to
     * setListItem is not modified.
     */
    public void clearDevice(){
        listItem = new ArrayList<>();
        notifyDataSetChanged();
    }

    public void setIsUpdating(boolean isUpdating) {
        this.isUpdating.set(isUpdating);
    }

    public boolean isUpdating() {
        return isUpdating.get();
    }

    /**
     * Keeps a reference to the caller's list, so later changes made by either side are shared, and
     * triggers no redraw by itself.
     */
    public void setListItem(List<MdlBluetoothDevice> listItem) {
        this.listItem = listItem;
    }

    public List<MdlBluetoothDevice> getListItem() {
        return listItem;
    }

    /**
     * Duplicates are judged by the model's equals; a device already present is neither added again
     * nor redrawn.
     */
    public void addItem(MdlBluetoothDevice item) {
        if (!listItem.contains(item)) {
            listItem.add(item);
            notifyDataSetChanged();
        }
    }

    /**
     * With a non-empty list, only an existing entry whose address matches is marked current, and
     * an unmatched device is not added. With an empty list, the device itself is marked and added.
     * Example: with list [A, B], item B marks B, while item C changes nothing but still redraws.
     * Other entries keep their marks, so several can be current at once.
     */
    public void addPairedItem(MdlBluetoothDevice item) {
        if (listItem != null) {
            if (listItem.size() > 0) {
                int indexSelected = -1;
                for (int i = 0; i < listItem.size(); i++) {
                    MdlBluetoothDevice device = listItem.get(i);
                    if (device.getDeviceAddress().equals(item.getDeviceAddress())) {
                        indexSelected = i;
                        break;
                    }
                }
                if (indexSelected >= 0) {
                    listItem.get(indexSelected).setUseCurrentDevice(true);
                }
            } else {
                item.setUseCurrentDevice(true);
                listItem.add(item);
            }
        }
        notifyDataSetChanged();
    }

    public void updateConnectedDevice(String deviceAddress, boolean isLoading) {
        // Drops the call entirely if another update is running, so the requested address may never
        // be applied.
        if (isUpdating.get()) {
            Log.d(TAG, "updateConnectedDevice: isUpdating");
            return;
        }
        isUpdating.set(true);
        int selectedIndex = -1;
        // Entry addresses must be non-null; the first matching address wins.
        for (int i = 0; i < listItem.size(); i++) {
            MdlBluetoothDevice device = listItem.get(i);
            if (device.getDeviceAddress().equals(deviceAddress)) {
                selectedIndex = i;
                break;
            }
        }
        // An unknown address leaves every mark unchanged.
        if (selectedIndex >= 0) {
            // Clears every mark and spinner first, so exactly one entry ends up current.
            for (int i = 0; i < listItem.size(); i++) {
                listItem.get(i).setUseCurrentDevice(false);
                listItem.get(i).setLoading(false);
            }
            notifyDataSetChanged();
            listItem.get(selectedIndex).setUseCurrentDevice(true);
            listItem.get(selectedIndex).setLoading(isLoading);
            notifyDataSetChanged();
        }
        isUpdating.set(false);
    }

    public MdlBluetoothDevice getSelectedItem() {
        int selectedIndex = -1;
        // The loop has no break, so when several entries are marked the last one is returned; null
        // is returned when none is marked.
        for (int i = 0; i < listItem.size(); i++) {
            MdlBluetoothDevice device = listItem.get(i);
            if (device.isUseCurrentDevice()) {
                selectedIndex = i;
            }
        }
        if (selectedIndex >= 0) {
            return listItem.get(selectedIndex);
        }
        return null;
    }

    @NonNull
    @Override
    public BluetoothDeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BluetoothDeviceViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_bluetooth_device, parent, false)
        );
    }

    @Override
    public void onBindViewHolder(@NonNull BluetoothDeviceViewHolder vh, int position) {
        MdlBluetoothDevice item = listItem.get(position);
        vh.tvDeviceName.setText(item.getDeviceName());
        // Only the value 0 hides the paired label; any other value shows it.
        if (item.getIsPaired() == 0) {
            vh.tvIsAlreadyPaired.setVisibility(View.GONE);
        } else {
            vh.tvIsAlreadyPaired.setVisibility(View.VISIBLE);
        }
        if (item.isUseCurrentDevice()) {
            vh.llMainView.setBackgroundColor(context.getColor(R.color.gray_light));
        } else {
            vh.llMainView.setBackgroundColor(context.getColor(R.color.white));
        }
        vh.progressBar.setVisibility(item.isLoading() ? View.VISIBLE : View.GONE);
        vh.tvDeviceAddress.setText(item.getDeviceAddress());
    }

    @Override
    public int getItemCount() {
        // Guards against a null list set through setListItem.
        return listItem != null ? listItem.size() : 0;
    }

    public class BluetoothDeviceViewHolder extends RecyclerView.ViewHolder {
        private static final String TAG = "BluetoothDeviceViewHold";
        TextView tvDeviceName, tvIsAlreadyPaired, tvDeviceAddress;
        LinearLayout llMainView;
        ProgressBar progressBar;

        public BluetoothDeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            llMainView = itemView.findViewById(R.id.ll_main_view);
            tvDeviceName = itemView.findViewById(R.id.tv_device_name);
            tvIsAlreadyPaired = itemView.findViewById(R.id.tv_is_device_paired);
            tvDeviceAddress = itemView.findViewById(R.id.tv_device_addr);
            progressBar = itemView.findViewById(R.id.progress_bar_repeat);
            //parent view
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps during a mark change are ignored, not queued.
                    if (!isUpdating.get()) {
                        Log.d(TAG, "onClick: " + getAdapterPosition());
                        // getAdapterPosition returns -1 while the row's position is not yet known,
                        // hence the check before indexing.
                        if (getAdapterPosition() >= 0) {
                            callback.onClickBluetoothDevice(listItem.get(getAdapterPosition()));
                        }
                    }
                }
            });
        }
    }
}

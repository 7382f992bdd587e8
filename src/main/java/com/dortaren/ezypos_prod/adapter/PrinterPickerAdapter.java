/*
 * Lists printer types as rows with a checkbox, where the checked row is the selected type, and
 * reports a tap on a row to IClickPrinterPicker so the caller can open that printer's settings.
 * Ticking a different checkbox first checks that the chosen type has been set up in the local
 * database. A WiFi choice needs at least one stored WiFi printer and a Bluetooth choice needs a
 * stored Bluetooth printer; otherwise an alert is shown and the tick is undone. An accepted choice
 * is written to shared preferences under "e_picker_printer", and only after that write succeeds
 * are the check flags moved to the new row and the list redrawn.
 */
package com.dortaren.ezypos_prod.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.EPickerPrinter;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterBluetooth;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterPicker;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterWifi;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.printer_package.PrinterBluetooth_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.printer_package.PrinterWifi_Constant;

import java.util.List;

public class PrinterPickerAdapter extends RecyclerView.Adapter<PrinterPickerAdapter.PrinterPickerViewHolder> {

    private Context context;
    private IClickPrinterPicker clickListener;
    /**
     * Type whose row is drawn checked; it starts from the constructor and is replaced when a new
     * choice is accepted.
     */
    private EPickerPrinter selectedPickerPrinter;
    private List<MdlPrinterPicker> listItem;

    public PrinterPickerAdapter(Context context, IClickPrinterPicker clickListener, EPickerPrinter selectedPickerPrinter, List<MdlPrinterPicker> listItem) {
        this.context = context;
        this.clickListener = clickListener;
        this.selectedPickerPrinter = selectedPickerPrinter;
        this.listItem = listItem;
    }

    @NonNull
    @Override
    public PrinterPickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PrinterPickerViewHolder(LayoutInflater.from(context).inflate(
                R.layout.item_picker_printer, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PrinterPickerViewHolder vh, int position) {
        MdlPrinterPicker item = listItem.get(position);
        vh.tvName.setText(item.getName());

        // The checkbox follows selectedPickerPrinter, not the item's own check flag; the click
        // handler updates both on a saved change.
        boolean isSelectedPrinter = item.getId() == selectedPickerPrinter;
        vh.chkPick.setChecked(isSelectedPrinter);
    }

    @Override
    public int getItemCount() {
        return listItem != null ? listItem.size() : 0;
    }

    public interface IClickPrinterPicker {
        void onClickPrinterToConfig(EPickerPrinter printer);
    }

    public class PrinterPickerViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        CheckBox chkPick;
        public PrinterPickerViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            chkPick = itemView.findViewById(R.id.chk_pick);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Row taps are passed on without a null check, so the listener given to the
                    // constructor must not be null.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    clickListener.onClickPrinterToConfig(listItem.get(getAdapterPosition()).getId());
                }
            });
            chkPick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    if (v instanceof CheckBox) {
                        boolean isCheck = ((CheckBox) v).isChecked();

                        // Tapping the already-checked box would uncheck it; the tick is put back
                        // so the current choice cannot be cleared by tapping it.
                        if (!isCheck && listItem.get(getAdapterPosition()).isCheck()) {
                            ((CheckBox) v).setChecked(true);
                            return;
                        }

                        // Only a change from unchecked to checked goes through the setup check and
                        // the save.
                        if (isCheck && !listItem.get(getAdapterPosition()).isCheck()) {
                            //check printer is ready or not
                            boolean isNotBlock = true;
                            DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
                            // Types other than WIFI and BLUETOOTH skip the setup check and are
                            // accepted as they are.
                            switch (listItem.get(getAdapterPosition()).getId()) {
                                case WIFI:
                                    List<MdlPrinterWifi> listPrinterWifi = PrinterWifi_Constant.getAllPrinterWifi(dataSqlHelper);
                                    if (listPrinterWifi.size() == 0) {
                                        isNotBlock = false;
                                        Utils.showAlert(context, context.getString(R.string.lbl_alert), context.getString(R.string.message_wifi_printer_is_not_being_setup));
                                    }
                                    break;
                                case BLUETOOTH:
                                    MdlPrinterBluetooth mdlPrinterBluetooth = PrinterBluetooth_Constant.getPrinterB(dataSqlHelper);
                                    if (mdlPrinterBluetooth == null) {
                                        isNotBlock = false;
                                        Utils.showAlert(context, context.getString(R.string.lbl_alert), context.getString(R.string.message_bluetooth_printer_is_not_being_setup));
                                    }
                                    break;
                            }

                            if (isNotBlock) {
                                selectedPickerPrinter = listItem.get(getAdapterPosition()).getId();
                                //save selectedPickerPrinter
                                SharedPreferences prefs = EzyPosApplication.getSharedPreferences();
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("e_picker_printer", selectedPickerPrinter.getValue());
                                // commit writes synchronously and returns whether it succeeded;
                                // the flags are moved only on success.
                                if (editor.commit()) {
                                    editor.apply();
                                    // Every flag is cleared before the chosen one is set, so
                                    // exactly one item is flagged after a save.
                                    for (int i=0; i<listItem.size(); i++) {
                                        listItem.get(i).setCheck(false);
                                    }
                                    listItem.get(getAdapterPosition()).setCheck(true);
                                    notifyDataSetChanged();
                                }

                            } else {
                                ((CheckBox) v).setChecked(false);
                            }
                        }
                    }
                }
            });
        }
    }
}

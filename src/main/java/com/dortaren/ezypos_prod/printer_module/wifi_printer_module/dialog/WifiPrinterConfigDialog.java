/*
 * Reads the saved Wi-Fi printers from SQLite into a RecyclerView and sends every edit through
 * AddPrinterDialog. onCreateView wires the adapter and the add button, then loads the list. Every
 * later change reloads the whole list, reading the chosen id from shared preferences again each
 * time. Such a change comes back either from the add/edit dialog through onAddPrinter or from the
 * adapter through onRefreshList.
 */
package com.dortaren.ezypos_prod.printer_module.wifi_printer_module.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterWifi;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.adapter.WifiPrinterConfigAdapter;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.printer_package.PrinterWifi_Constant;

import java.util.List;

/**
 * The saved Wi-Fi printers: tick one to pick it (pref wifi_printer), delete one, tap one to edit it
 * in AddPrinterDialog, or add one; the list is reloaded after each change.
 */
public class WifiPrinterConfigDialog extends DialogFragment implements
        WifiPrinterConfigAdapter.IClickWifiPrinterConfig, AddPrinterDialog.IAddPrinter {

    public static final String TAG = "WifiPrinterConfigDialog";

    /**
     * Made in onCreateView, so onRefreshList needs the view to exist first.
     */
    private WifiPrinterConfigAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_wifi_printer_config, container, false);

        // Starts with no selection (-1). The onRefreshList call just below supplies the real one.
        adapter = new WifiPrinterConfigAdapter(rootView.getContext(), this, -1);
        RecyclerView listView = rootView.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false));
        listView.setAdapter(adapter);
        onRefreshList();

        // The add button takes the edit path with a null printer.
        rootView.findViewById(R.id.btn_add).setOnClickListener(view -> onClickWifiPrinterConfig(null));

        return rootView;
    }

    /** A null printer opens AddPrinterDialog empty, to add one. */
    @Override
    public void onClickWifiPrinterConfig(MdlPrinterWifi printerWifi) {
        AddPrinterDialog addPrinterDialog = new AddPrinterDialog();
        // This dialog is the callback, so onAddPrinter reloads the list when the edit ends.
        addPrinterDialog.setCallback(this, printerWifi);
        addPrinterDialog.show(getParentFragmentManager(), AddPrinterDialog.TAG);
    }

    @Override
    public void onAddPrinter(MdlPrinterWifi printerWifi) {
        onRefreshList();
    }

    /** The picked row is flagged too, as the adapter keeps its tick from being undone. */
    @Override
    public void onRefreshList() {
        // Stays -1 when no printer has been picked, so no row gets the flag.
        int selectedIdPrinter = EzyPosApplication.getSharedPreferences().getInt("wifi_printer", -1);
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(getContext());
        List<MdlPrinterWifi> listPrinterWifi = PrinterWifi_Constant.getAllPrinterWifi(dataSqlHelper);
        // Closed as soon as the rows are read, because only the in-memory list is used after that.
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
        for (MdlPrinterWifi printerWifi : listPrinterWifi) {
            printerWifi.setCheckForLocal(printerWifi.getId() == selectedIdPrinter);
        }
        adapter.setListItem(listPrinterWifi, selectedIdPrinter);
    }
}

/*
 * Shows a dialog listing three printer connection choices, WIFI, BLUETOOTH and NONE, with the one
 * stored in shared preferences marked as selected. The adapter reports a tap through
 * onClickPrinterToConfig, which hands the choice to the listener set by setClickListener, or
 * closes the dialog when no listener is set. onResume widens the window each time the dialog
 * returns to the foreground.
 */
package com.dortaren.ezypos_prod.printer_module;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.adapter.PrinterPickerAdapter;
import com.dortaren.ezypos_prod.helper.EPickerPrinter;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterPicker;

import java.util.ArrayList;
import java.util.List;

public class PrinterPickerDialog extends DialogFragment implements
        PrinterPickerAdapter.IClickPrinterPicker {


    public static final String TAG = "PrinterPickerDialog";

    /**
     * Should be called before any tap arrives, because a null listener makes taps close the dialog
     * without reporting the choice.
     */
    public void setClickListener(IPrinterPickerDialog clickListener) {
        this.clickListener = clickListener;
    }

    private IPrinterPickerDialog clickListener;

    public interface IPrinterPickerDialog {

        void onClickPrinterPicker(EPickerPrinter pickerPrinter);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Window attributes can only be changed once the dialog and its window exist; if either is
        // null, the resizing is skipped.
        if (getDialog() == null) {
            return;
        }
        if (getDialog().getWindow() == null) {
            return;
        }
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // The window is full width, its height fits the content and it is centered; soft input
        // resizes the window instead of covering the list.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_printer_picker, container, false);

        // Reads the stored choice once to decide which entry starts marked; the adapter below
        // receives the same stored value, read again.
        EPickerPrinter selectedPickerPrinter = Utils.convertStrToPickerPrinter(Utils.getPickerPrinter(EzyPosApplication.getSharedPreferences()));

        List<MdlPrinterPicker> listPickerPrinter = new ArrayList<>();

        // Each entry's flag is true only when its value equals the stored one, so at most one
        // entry starts selected.
        listPickerPrinter.add(new MdlPrinterPicker(EPickerPrinter.WIFI, "WIFI", EPickerPrinter.WIFI == selectedPickerPrinter));

        listPickerPrinter.add(new MdlPrinterPicker(EPickerPrinter.BLUETOOTH, "BLUETOOTH", EPickerPrinter.BLUETOOTH == selectedPickerPrinter));

        listPickerPrinter.add(new MdlPrinterPicker(EPickerPrinter.NONE, "NONE", EPickerPrinter.NONE == selectedPickerPrinter));


        RecyclerView listView = rootView.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false));
        listView.setHasFixedSize(true);

        PrinterPickerAdapter printerPickerAdapter = new PrinterPickerAdapter(
                rootView.getContext(),
                this,
                Utils.convertStrToPickerPrinter(Utils.getPickerPrinter(EzyPosApplication.getSharedPreferences())),
                listPickerPrinter
        );

        listView.setAdapter(printerPickerAdapter);

        // Cancel closes the dialog without a choice; the state-loss variant avoids failing if the
        // fragment state was already saved.
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(view -> {
            dismissAllowingStateLoss();
        });

        return rootView;
    }

    /**
     * Forwards the tapped choice without dismissing the dialog; closing it after a choice is left
     * to the listener.
     */
    @Override
    public void onClickPrinterToConfig(EPickerPrinter pickerPrinter) {
        if (clickListener != null) {
            clickListener.onClickPrinterPicker(pickerPrinter);
        } else {
            dismissAllowingStateLoss();
        }
    }
}

package com.dortaren.ezypos_prod.printers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterWifi;
import com.dortaren.ezypos_prod.printer_module.PrinterPickerDialog;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.printer_package.PrinterWifi_Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Picking the printer type in PrinterPickerDialog and keeping it in e_picker_printer. */
@RunWith(RobolectricTestRunner.class)
public class PrinterPickerDialogTest {

    private static PrinterPickerDialog show(FragmentActivity activity) {
        PrinterPickerDialog dialog = new PrinterPickerDialog();
        dialog.show(activity.getSupportFragmentManager(), PrinterPickerDialog.TAG);
        ShadowLooper.idleMainLooper();
        RecyclerView list = dialog.getDialog().findViewById(R.id.list_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return dialog;
    }

    private static CheckBox row(PrinterPickerDialog dialog, String name) {
        RecyclerView list = dialog.getDialog().findViewById(R.id.list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.tv_name);
            if (name.contentEquals(tv.getText())) return list.getChildAt(i).findViewById(R.id.chk_pick);
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void pickWifi_isSavedAndShownCheckedNextTime() {
        DownloadedDataSqlHelper sql = new DownloadedDataSqlHelper(EzyPosApplication.getContext());
        PrinterWifi_Constant.insertPrinterWifi(sql, new MdlPrinterWifi(-1, "Counter", "front", "127.0.0.1"));
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);

        PrinterPickerDialog dialog = show(activity);
        assertTrue(row(dialog, "NONE").isChecked());
        row(dialog, "WIFI").performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("WIFI", EzyPosApplication.getSharedPreferences().getString("e_picker_printer", ""));
        dialog.dismiss();
        ShadowLooper.idleMainLooper();

        PrinterPickerDialog again = show(activity);
        assertTrue(row(again, "WIFI").isChecked());
        assertFalse(row(again, "NONE").isChecked());
    }

    @Test
    public void pickBluetoothWithoutSavedPrinter_isRefusedWithAlert() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        PrinterPickerDialog dialog = show(activity);

        CheckBox bluetooth = row(dialog, "BLUETOOTH");
        bluetooth.performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(bluetooth.isChecked());
        assertEquals("NONE", EzyPosApplication.getSharedPreferences().getString("e_picker_printer", "NONE"));
        assertEquals(activity.getString(R.string.message_bluetooth_printer_is_not_being_setup),
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}

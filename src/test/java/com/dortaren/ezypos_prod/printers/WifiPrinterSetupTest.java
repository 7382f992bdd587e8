package com.dortaren.ezypos_prod.printers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterWifi;
import com.dortaren.ezypos_prod.payment.PaymentFixture;
import com.dortaren.ezypos_prod.pos_system.PosSystemPaymentActivity;
import com.dortaren.ezypos_prod.printer_module.PrinterPickerDialog;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.dialog.AddPrinterDialog;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.dialog.WifiPrinterConfigDialog;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.printer_package.PrinterWifi_Constant;
import com.dortaren.ezypos_prod.testsupport.FakeWifiPrinter;
import com.dortaren.ezypos_prod.testsupport.Waits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Adding, picking, editing, deleting Wi-Fi printers in their list and test-printing to one (WifiPrinterConfigDialog, AddPrinterDialog). */
@RunWith(RobolectricTestRunner.class)
public class WifiPrinterSetupTest {

    private final FakeWifiPrinter printer = new FakeWifiPrinter();
    private final List<MdlPrinterWifi> added = new ArrayList<>();
    private FragmentActivity activity;
    private DownloadedDataSqlHelper sql;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(FragmentActivity.class);
        sql = new DownloadedDataSqlHelper(activity);
    }

    @After
    public void tearDown() {
        printer.stop();
    }

    private AddPrinterDialog open(MdlPrinterWifi edit) {
        AddPrinterDialog dialog = new AddPrinterDialog();
        dialog.setCallback(added::add, edit);
        dialog.show(activity.getSupportFragmentManager(), AddPrinterDialog.TAG);
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private static View view(AddPrinterDialog dialog, int id) {
        return dialog.getDialog().findViewById(id);
    }

    private static void fill(AddPrinterDialog dialog, String name, String remark, String ip) {
        ((EditText) view(dialog, R.id.et_printer_name)).setText(name);
        ((EditText) view(dialog, R.id.et_printer_remark)).setText(remark);
        ((EditText) view(dialog, R.id.et_printer_ip)).setText(ip);
    }

    /** Clicks the test button and waits for the job to finish (printer connection closed, callback run). */
    private void testPrint(AddPrinterDialog dialog, int jobs) throws InterruptedException {
        View button = view(dialog, R.id.tv_test_print);
        button.performClick();
        assertTrue(!button.isEnabled());
        long end = System.currentTimeMillis() + 15000;
        while (!button.isEnabled() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("test print never finished", button.isEnabled());
        assertTrue(printer.awaitJobs(jobs, 5000));
    }

    /** The shown dialog of this tag, its RecyclerView (if any) laid out. */
    private DialogFragment shown(String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag + " shown", dialog != null && dialog.getDialog().isShowing());
        RecyclerView list = dialog.getDialog().findViewById(R.id.list_view);
        if (list != null) {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 1000);
        }
        return dialog;
    }

    private static View row(DialogFragment dialog, String name) {
        RecyclerView list = dialog.getDialog().findViewById(R.id.list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.tv_name);
            if (name.contentEquals(tv.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private void addInList(String name, String remark, String ip) {
        shown(WifiPrinterConfigDialog.TAG).getDialog().findViewById(R.id.btn_add).performClick();
        AddPrinterDialog add = (AddPrinterDialog) shown(AddPrinterDialog.TAG);
        fill(add, name, remark, ip);
        view(add, R.id.tv_confirm).performClick();
    }

    @Test
    public void wifiListFromThePicker_addPickEditDelete_andTheSalePrintsOnThePickedPrinter() throws Exception {
        PaymentFixture.backend();
        PaymentFixture.prepareTerminal("CASH");
        printer.start();
        new PrinterPickerDialog().show(activity.getSupportFragmentManager(), PrinterPickerDialog.TAG);
        // the main menu opens the list from the picker's WIFI row (MainMenuTest)
        new WifiPrinterConfigDialog().show(activity.getSupportFragmentManager(), WifiPrinterConfigDialog.TAG);

        addInList("Kitchen", "back", "127.0.0.2");
        addInList("Counter", "front", FakeWifiPrinter.HOST);
        DialogFragment list = shown(WifiPrinterConfigDialog.TAG);
        // the first printer added is the picked one until another is ticked
        assertTrue(((CheckBox) row(list, "Kitchen").findViewById(R.id.chk_pick)).isChecked());
        row(list, "Counter").findViewById(R.id.chk_pick).performClick();
        list = shown(WifiPrinterConfigDialog.TAG);
        assertFalse(((CheckBox) row(list, "Kitchen").findViewById(R.id.chk_pick)).isChecked());
        assertEquals(PrinterWifi_Constant.getWifiPrinterOnAddressIp(sql, FakeWifiPrinter.HOST).getId(),
                EzyPosApplication.getSharedPreferences().getInt("wifi_printer", -1));

        row(list, "Kitchen").performClick();
        AddPrinterDialog edit = (AddPrinterDialog) shown(AddPrinterDialog.TAG);
        assertEquals("Kitchen", ((EditText) view(edit, R.id.et_printer_name)).getText().toString());
        fill(edit, "Bar", "back", "127.0.0.2");
        view(edit, R.id.tv_confirm).performClick();
        list = shown(WifiPrinterConfigDialog.TAG);
        row(list, "Bar").findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        list = shown(WifiPrinterConfigDialog.TAG);
        assertEquals(1, ((RecyclerView) list.getDialog().findViewById(R.id.list_view)).getChildCount());
        assertTrue(((CheckBox) row(list, "Counter").findViewById(R.id.chk_pick)).isChecked());
        assertNull(PrinterWifi_Constant.getWifiPrinterOnAddressIp(sql, "127.0.0.2"));

        list.dismiss();
        ((CheckBox) row(shown(PrinterPickerDialog.TAG), "WIFI").findViewById(R.id.chk_pick)).performClick();
        PosSystemPaymentActivity payment = PaymentFixture.open(PaymentFixture.addReceipt()).get();
        View root = payment.getWindow().getDecorView();
        PaymentFixture.click(root, R.id.ll_cash);
        PaymentFixture.click(root, R.id.btn_exact_amount);
        PaymentFixture.click(root, R.id.btn_pay_cash);
        Waits.waitFor(payment::isFinishing);

        assertTrue(printer.awaitJobs(1, 10000));
        assertTrue(printer.receivedText(), printer.receivedText().contains("RECEIPT NO:"));
    }

    @Test
    public void addRejectsEmptyFieldsAndDuplicateIp() {
        AddPrinterDialog add = open(null);
        fill(add, "Kitchen", "", "127.0.0.1");
        view(add, R.id.tv_confirm).performClick();
        assertEquals(View.VISIBLE, view(add, R.id.tv_err_printer_remark).getVisibility());
        assertEquals(View.GONE, view(add, R.id.tv_err_printer_name).getVisibility());
        assertTrue(PrinterWifi_Constant.getAllPrinterWifi(sql).isEmpty());

        PrinterWifi_Constant.insertPrinterWifi(sql, new MdlPrinterWifi(-1, "Bar", "front", "127.0.0.1"));
        fill(add, "Kitchen", "back", "127.0.0.1");
        view(add, R.id.tv_confirm).performClick();
        assertEquals(activity.getString(R.string.message_device_ip_already_been_exist), ShadowToast.getTextOfLatestToast());
        assertEquals(1, PrinterWifi_Constant.getAllPrinterWifi(sql).size());
    }

    @Test
    public void testPrint_sendsTestSlipToThePrinter() throws Exception {
        printer.start();
        AddPrinterDialog add = open(null);
        fill(add, "Kitchen", "back", FakeWifiPrinter.HOST);

        testPrint(add, 1);

        String text = printer.receivedText();
        assertTrue(text, text.contains("\u001ba\u0001* Test Printing\n"));
        assertTrue(text.contains("Print Successfully\n"));
        assertTrue(text.contains("\u001b*!"));                 // the Chinese lines go as bit images
        assertTrue(text.contains("\u001dVA\u0010"));            // feed and cut
        assertTrue(text.contains("\u001b@\u001bv"));            // reset, then the status request
    }

    @Test
    public void testPrint_withoutPrinter_saysNotPrintable() throws Exception {
        AddPrinterDialog add = open(null);
        fill(add, "Kitchen", "back", FakeWifiPrinter.HOST);

        testPrint(add, 0);

        assertEquals("Printer is not printable", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void testPrint_tmT82Printer_goesThroughEpson() throws Exception {
        printer.start();
        ContentValues row = new ContentValues();
        row.put(PrinterWifi_Constant.PRINTER_NAME, "Epson");
        row.put(PrinterWifi_Constant.PRINTER_REMARK, "front");
        row.put(PrinterWifi_Constant.PRINTER_IP_ADDRESS, FakeWifiPrinter.HOST);
        row.put(PrinterWifi_Constant.PRINTER_IS_TM_T82, 1);
        sql.getWritableDatabase().insert(PrinterWifi_Constant.TABLE, null, row);
        MdlPrinterWifi epson = PrinterWifi_Constant.getWifiPrinterOnAddressIp(sql, FakeWifiPrinter.HOST);

        AddPrinterDialog edit = open(epson);
        testPrint(edit, 1);

        String text = printer.receivedText();
        assertTrue(text, text.contains("\u001ba\u0001* Test Printing\n"));
        assertTrue(text.contains("Print SuccessFull\u001bd\u0002"));
        assertTrue(text.contains("\u001dVB\u0000\u001bp\u0000"));   // cut, then drawer pulse
        assertEquals("Successful connected to printer", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Drives a cash sale end to end under Robolectric and checks three results together: the receipt
 * row in SQLite, the request the backend receives and the bytes the printer gets. setUp points the
 * app at a local fake Wi-Fi printer through the e_picker_printer and wifi_printer preferences.
 * Individual tests can switch to a Bluetooth printer, set the printer-model flag, blank a receipt
 * header or turn on the print prompt before paying. Most sales go through
 * payExactCashOnANewReceipt, which fills receiptId for the later asserts. Each test waits for the
 * payment screen to finish, because saving, posting and printing complete asynchronously.
 */
package com.dortaren.ezypos_prod.payment;

import static com.dortaren.ezypos_prod.payment.PaymentFixture.click;
import static com.dortaren.ezypos_prod.testsupport.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.closereport.CloseFixture;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterWifi;
import com.dortaren.ezypos_prod.pos_system.MainPosSystemActivity;
import com.dortaren.ezypos_prod.pos_system.PosSystemPaymentActivity;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.TerminalAccessControl_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.printer_package.PrinterBluetooth_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.printer_package.PrinterWifi_Constant;
import com.dortaren.ezypos_prod.testsupport.FakeWifiPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.UUID;

import standin.backend.BackendServer;
import standin.backend.Recorded;

/**
 * Cash from the selling screen's pay button: amount tendered and change, the sale saved (PAID, run number),
 * posted to the backend stand-in and printed on the picked Wi-Fi or Bluetooth printer.
 */
@RunWith(RobolectricTestRunner.class)
public class CashPaymentTest {
    /**
     * Started before and stopped after every test, so each test sees only the print jobs it
     * caused.
     */
    private final FakeWifiPrinter printer = new FakeWifiPrinter();
    private BackendServer backend;
    /**
     * Set by whichever helper or test creates the receipt, and read back by the asserts that
     * follow.
     */
    private String receiptId;

    @Before
    public void setUp() throws Exception {
        // The backend recorder is taken before any sale so that received() later lists only this
        // test's requests.
        backend = PaymentFixture.backend();
        PaymentFixture.prepareTerminal("CASH");
        printer.start();
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(PaymentFixture.context());
        // The row is inserted with id 0 and the returned model's id is the one stored in
        // wifi_printer, so the preference names the row the database actually holds.
        MdlPrinterWifi printerWifi = PrinterWifi_Constant.insertPrinterWifi(dataSqlHelper,
                new MdlPrinterWifi(0, "Counter", "", FakeWifiPrinter.HOST));
        dataSqlHelper.closeDatabase(dataSqlHelper, "CashPaymentTest");
        // commit() writes synchronously, so the payment screen opened afterwards already reads the
        // Wi-Fi choice.
        EzyPosApplication.getSharedPreferences().edit()
                .putString("e_picker_printer", "WIFI")
                .putInt("wifi_printer", printerWifi.getId())
                .commit();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so a running fake printer never outlives its test.
        printer.stop();
    }

    /** Opens the payment screen on a new receipt and pays its net total in cash. */
    private PosSystemPaymentActivity payExactCashOnANewReceipt() {
        receiptId = PaymentFixture.addReceipt();
        PosSystemPaymentActivity activity = PaymentFixture.open(receiptId).get();
        View root = activity.getWindow().getDecorView();
        // The cash panel has to be opened first; the exact-amount and pay buttons act on it.
        click(root, R.id.ll_cash);
        click(root, R.id.btn_exact_amount);
        click(root, R.id.btn_pay_cash);
        return activity;
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void cashSale_fromSellingScreen_isSavedPostedAndPrinted() throws Exception {
        // The sw600dp qualifier makes the selling screen inflate its large-screen resources.
        ActivityController<MainPosSystemActivity> sellingController = Robolectric.buildActivity(MainPosSystemActivity.class).setup();
        MainPosSystemActivity selling = sellingController.get();
        // The selling screen creates its current receipt on setup and publishes its id in this
        // preference; the lines are added to that same receipt.
        receiptId = EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", "");
        PaymentFixture.addLines(receiptId);
        selling.refreshCart();
        TextView sellingNet = selling.findViewById(R.id.tv_net_total);
        // The cart reloads asynchronously, so the total is polled rather than read right after
        // refreshCart().
        waitFor(() -> sellingNet.getText().toString().contains("22.25"));
        click(selling.getWindow().getDecorView(), R.id.btn_pay);
        ShadowActivity.IntentForResult pay = shadowOf(selling).getNextStartedActivityForResult();
        // The receipt id travels to the payment screen as an extra under the key
        // PosSystemPaymentActivit, as the app spells it.
        assertEquals(receiptId, pay.intent.getStringExtra("PosSystemPaymentActivit"));

        // The payment screen is built from the captured intent because Robolectric does not start
        // the next activity by itself.
        PosSystemPaymentActivity activity = Robolectric.buildActivity(PosSystemPaymentActivity.class, pay.intent).setup().get();
        View root = activity.getWindow().getDecorView();
        String netTotal = ((TextView) activity.findViewById(R.id.tv_net_total)).getText().toString();
        assertEquals("22.25", netTotal);

        click(root, R.id.ll_cash);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_cash_payment).getVisibility());
        ((EditText) activity.findViewById(R.id.et_amount_tendered)).setText("50");
        // The change is worked out from the displayed total: 50 − 22.25 = 27.75, formatted as
        // "27.75".
        assertEquals(String.format("%.2f", 50 - Float.parseFloat(netTotal)),
                ((TextView) activity.findViewById(R.id.tv_change)).getText().toString());
        click(root, R.id.btn_pay_cash);

        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        MdlCartReceipt receipt = PaymentFixture.receipt(receiptId);
        // After a successful post the local row is POSTED, while the body posted to the backend
        // carries status PAID.
        assertEquals("POSTED", receipt.getStatus());
        assertEquals("CASH", receipt.getPaymentType());
        assertEquals(50f, receipt.getPayment_cash_total(), 0.001);
        // The terminal's run number is 1 before the sale; the sale takes run number 2 and the
        // terminal counter moves to 2 with it.
        assertEquals(2, receipt.getRun_no());
        assertEquals(2, PaymentFixture.runNo());

        List<Recorded> sales = backend.received("/api/SaleOnPayment");
        assertEquals(1, sales.size());
        assertTrue(sales.get(0).body, sales.get(0).body.contains("\"receiptID\":\"" + receiptId + "\""));
        assertTrue(sales.get(0).body.contains("\"paymentType\":\"CASH\""));
        assertTrue(sales.get(0).body.contains("\"status\":\"PAID\""));

        // Waits for exactly one finished print job, giving up after the timeout passed to
        // awaitJobs.
        assertTrue(printer.awaitJobs(1, 10000));
        String text = printer.receivedText();
        // The printed receipt number equals the run number asserted above.
        assertTrue(text, text.contains("RECEIPT NO:2"));
        assertTrue(text, text.contains(netTotal));
        assertTrue(text, text.contains("50.00"));

        // back on the selling screen the next sale starts on a new receipt
        shadowOf(selling).receiveResult(pay.intent, Activity.RESULT_OK, null);
        // The new receipt id is written asynchronously after the result arrives, so the preference
        // is polled until it differs.
        waitFor(() -> !receiptId.equals(EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", "")));
        // its loaders' late results must not reach the next test's looper
        sellingController.pause().stop().destroy();
    }

    @Test
    public void cashBelowNetTotal_isRefusedAndNothingSaved() {
        // This receipt gets the fixture's standard lines, whose net total is above the 1 tendered
        // below.
        receiptId = PaymentFixture.addReceipt();
        PosSystemPaymentActivity activity = PaymentFixture.open(receiptId).get();
        View root = activity.getWindow().getDecorView();

        click(root, R.id.ll_cash);
        ((EditText) activity.findViewById(R.id.et_amount_tendered)).setText("1");
        click(root, R.id.btn_pay_cash);

        // The refusal is synchronous: the alert is already showing when the click returns, and
        // nothing is written, counted or posted.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(activity.isFinishing());
        assertEquals("ONGOING", PaymentFixture.receipt(receiptId).getStatus());
        // The run number stays at 1, so a refused payment consumes no receipt number.
        assertEquals(1, PaymentFixture.runNo());
        assertTrue(backend.received("/api/SaleOnPayment").isEmpty());
    }

    @Test
    public void weighedLine_showsItsAddOnTimesTheWeight() {
        receiptId = PaymentFixture.addReceipt();
        MdlCartProduct fish = new MdlCartProduct();
        fish.setReceiptId(receiptId);
        fish.setItemCode("P004");
        fish.setBarcode("P004");
        fish.setDesc("Market Fish");
        fish.setSpecialChar("");
        fish.setPrice(12.00f);
        fish.setOriginalPricePerUnit(12.00f);
        // Quantity 2.5 is the weight in KG, not a count of items.
        fish.setQuantity(2.5f);
        fish.setWeightItem(true);
        fish.setWeightType("KG");
        fish.setAddOnName("Sambal");
        fish.setAddOnNamePrice("1.00");
        fish.setAddOnPrice(1.00f);
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(PaymentFixture.context());
        // Weighed lines go through the weight-specific insert, which takes the receipt model as
        // well as the line.
        CartProduct_Constant.insertCartProductForWeight(dataSqlHelper, PaymentFixture.receipt(receiptId), fish);
        dataSqlHelper.closeDatabase(dataSqlHelper, "CashPaymentTest");

        PosSystemPaymentActivity activity = PaymentFixture.open(receiptId).get();

        // the latest line comes first
        View fishLine = CloseFixture.row(activity.findViewById(R.id.list_view_receipt), 0);
        assertEquals("Market Fish", ((TextView) fishLine.findViewById(R.id.tv_desc_item)).getText().toString());
        View sambal = CloseFixture.row(fishLine.findViewById(R.id.list_view_option), 0);
        // The add-on's shown price is its unit price times the weight: 1.00 × 2.5 = 2.50.
        assertEquals("2.50", ((TextView) sambal.findViewById(R.id.tv_price)).getText().toString());
    }

    @Test
    public void cashSale_onBluetoothPrinter_printsTheItemsAndTotals() throws Exception {
        // The Bluetooth path needs both the connect permission and an enabled adapter before the
        // app can open the socket.
        shadowOf((Application) PaymentFixture.context()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(PaymentFixture.context());
        // Only address and name are set; the address must match the remote device used for the
        // socket below.
        dataSqlHelper.getWritableDatabase().execSQL("INSERT INTO " + PrinterBluetooth_Constant.TABLE + "(" + PrinterBluetooth_Constant.PRINTER_ADDRESS
                + ", " + PrinterBluetooth_Constant.PRINTER_NAME + ") VALUES (?, ?)", new Object[]{"00:11:22:33:44:55", "PT-210"});
        dataSqlHelper.closeDatabase(dataSqlHelper, "CashPaymentTest");
        EzyPosApplication.getSharedPreferences().edit().putString("e_picker_printer", "BLUETOOTH").commit();
        // the printer's one RFCOMM socket; the test reads what the app writes to it
        InputStream bluetoothPrinter = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        // The sale is paid only after the socket's sink has been taken, so every byte the app
        // writes can be read back from it.
        PosSystemPaymentActivity activity = payExactCashOnANewReceipt();

        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The sink is drained on every poll while the sale runs, and polling ends once the payment
        // screen is finishing.
        waitFor(() -> {
            try {
                while (bluetoothPrinter.available() > 0) printed.write(bluetoothPrinter.read());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return activity.isFinishing();
        });
        // ISO-8859-1 maps each byte to one character, so control bytes survive into the string the
        // asserts search.
        String text = printed.toString("ISO-8859-1");
        assertTrue(text, text.contains("INVOICE NO:2"));
        // Item lines are laid out as description, code, then price*qty padded to 32 characters
        // with the line total on the right: 5.50 × 2 = 11.00.
        assertTrue(text, text.contains("Teh Tarik\nP002\n5.50*2                     11.00\n"));
        assertTrue(text, text.contains("Nasi Lemak\nP001\n10.00*1                    10.00\n"));
        // QUANTITY sums the line quantities: 2 + 1 = 3.
        assertTrue(text, text.contains("QUANTITY:3\n"));
        // With the exact-amount button the cash received equals the net total, 22.25.
        assertTrue(text, text.contains("Net Total                  22.25\nPayment Method              CASH\nReceived Cash              22.25\n"));
        // The escape sequence must be the very last bytes written to the printer.
        assertTrue(text, text.endsWith("\u001b@"));
    }

    @Test
    public void cashSale_onAnEpsonPrinter_printsAndReleasesThePrinter() throws Exception {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(PaymentFixture.context());
        // a printer row marked TM-T82, as a restored database may hold it
        dataSqlHelper.getWritableDatabase().execSQL("UPDATE " + PrinterWifi_Constant.TABLE + " SET "
                + PrinterWifi_Constant.PRINTER_IS_TM_T82 + " = 1");
        dataSqlHelper.closeDatabase(dataSqlHelper, "CashPaymentTest");
        PosSystemPaymentActivity activity = payExactCashOnANewReceipt();

        waitFor(activity::isFinishing);
        // the job's connection is closed once the printer has answered, so the next job can connect
        assertTrue(printer.awaitJobs(1, 10000));
        // The Teh Tarik line comes from the lines the fixture puts on a new receipt.
        assertTrue(printer.receivedText(), printer.receivedText().contains("Teh Tarik"));
    }

    @Test
    public void cashSale_onAnEpsonPrinter_finishesWhenTheReceiptCannotBeBuilt() throws Exception {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(PaymentFixture.context());
        dataSqlHelper.getWritableDatabase().execSQL("UPDATE " + PrinterWifi_Constant.TABLE + " SET "
                + PrinterWifi_Constant.PRINTER_IS_TM_T82 + " = 1");
        // a terminal row without its first receipt header
        dataSqlHelper.getWritableDatabase().execSQL("UPDATE " + Cashier_Constant.TABLE + " SET " + Cashier_Constant.HEADER_RECEIPT_1 + " = NULL");
        dataSqlHelper.closeDatabase(dataSqlHelper, "CashPaymentTest");
        PosSystemPaymentActivity activity = payExactCashOnANewReceipt();

        waitFor(activity::isFinishing);
        // A receipt that cannot be built for this printer still ends the sale with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void printPromptDeclined_finishesSaleWithoutPrinting() throws Exception {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(PaymentFixture.context());
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("CashPaymentTest");
        // One allowed Prompt_Print row is enough to make the app ask before printing.
        db.execSQL("INSERT INTO " + TerminalAccessControl_Constant.TABLE + "(" + TerminalAccessControl_Constant.ACCESS_FUNCTION
                + ", " + TerminalAccessControl_Constant.IS_ALLOWED + ") VALUES (?, ?)", new Object[]{"Prompt_Print", 1});
        // The handle opened with getWritableDatabase_ is released first, and only then the helper
        // itself.
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, db, "CashPaymentTest");
        dataSqlHelper.closeDatabase(dataSqlHelper, "CashPaymentTest");
        PosSystemPaymentActivity activity = payExactCashOnANewReceipt();
        String printPrompt = activity.getString(R.string.lbl_print_receipt);
        // Matching the title ensures the dialog being answered is the print prompt and not some
        // earlier alert.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && printPrompt.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("POSTED", PaymentFixture.receipt(receiptId).getStatus());
        // Declining skips printing but still posts the sale, so the fake printer records no job.
        assertTrue(printer.jobs().isEmpty());
    }
}

/*
 * Drives the close screen's float-in and float-out dialog through Robolectric and checks each
 * result in two places: the local float table, read back through DownloadedDataSqlHelper, and the
 * requests BackendServer recorded. Each test runs CloseFixture.setUp with the fake Wi-Fi printer
 * and then builds a fresh CloseReportActivity. submitFloat fills and submits the dialog, and
 * floats reads the table again on every call. Because floats is polled inside waitFor, it opens
 * and closes its own helper each time.
 */
package com.dortaren.ezypos_prod.closereport;

import static com.dortaren.ezypos_prod.closereport.CloseFixture.click;
import static com.dortaren.ezypos_prod.testsupport.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.dialog.float_maintenance.FloatMaintenanceDialog;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.CloseReportActivity;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlFloatMaintenance;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.others.FloatMaintenance_Constant;
import com.dortaren.ezypos_prod.testsupport.FakeWifiPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.backend.BackendServer;
import standin.backend.Recorded;

/**
 * Float cash in and out from the close screen: each is written to the float table and posted to
 * the stand-in; one left pending goes up in the bundle when the day is closed, and the close
 * gives every float its closing number.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatMaintenanceTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own printer, and tearDown
     * stops it so it does not outlive the test.
     */
    private final FakeWifiPrinter printer = new FakeWifiPrinter();
    private CloseReportActivity activity;

    @Before
    public void setUp() throws Exception {
        // The fixture runs before the activity is built, so the activity starts against the state
        // the fixture prepared.
        CloseFixture.setUp(printer);
        activity = Robolectric.buildActivity(CloseReportActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        printer.stop();
    }

    /**
     * Opens the float dialog with the given screen button, types the value and remark as text, and
     * submits. The dialog is looked up by its tag in the activity's fragment manager, so the click
     * must have shown it before that lookup.
     */
    private void submitFloat(int button, String amount, String remark) {
        click(activity.getWindow().getDecorView(), button);
        FloatMaintenanceDialog dialog = CloseFixture.dialog(activity.getSupportFragmentManager(), FloatMaintenanceDialog.TAG);
        View root = dialog.getDialog().getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.et_val)).setText(amount);
        ((EditText) root.findViewById(R.id.et_remark)).setText(remark);
        click(root, R.id.btn_submit);
    }

    /**
     * Reads every float row fresh from the database; waitFor calls it repeatedly, so it opens and
     * closes its own helper each time.
     */
    private List<MdlFloatMaintenance> floats() {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(activity);
        List<MdlFloatMaintenance> list = FloatMaintenance_Constant.getAllFloatMaintenance(dataSqlHelper);
        dataSqlHelper.closeDatabase(dataSqlHelper, "FloatMaintenanceTest");
        return list;
    }

    @Test
    public void floatInAndOut_areWrittenAndPosted() throws Exception {
        submitFloat(R.id.btn_float_in, "100", "opening cash");
        // The second float is submitted only after the first post is recorded, so the two requests
        // arrive in a known order and get(1) below is the OUT one.
        waitFor(() -> BackendServer.received("/api/PosSysFloatMaintenance").size() == 1);
        Thread.sleep(1100);
        submitFloat(R.id.btn_float_out, "30", "petty cash");
        waitFor(() -> BackendServer.received("/api/PosSysFloatMaintenance").size() == 2);
        // Both posts being recorded is not enough; this also waits until every row carries its
        // upload flag before the table is checked.
        waitFor(() -> floats().stream().allMatch(MdlFloatMaintenance::isUpload));

        List<MdlFloatMaintenance> rows = floats();
        assertEquals(2, rows.size());
        // Sums the values by action rather than by row position, since no table order is assumed:
        // with 100 IN and 30 OUT this gives in = 100 and out = 30.
        float in = 0, out = 0;
        for (MdlFloatMaintenance f : rows) {
            if ("IN".equals(f.getFloatAction())) in += f.getFloatVal();
            if ("OUT".equals(f.getFloatAction())) out += f.getFloatVal();
        }
        assertEquals(100f, in, 0.001);
        assertEquals(30f, out, 0.001);
        // Index 1 is the second recorded post, the OUT float that was submitted after the first
        // post was seen.
        String body = BackendServer.received("/api/PosSysFloatMaintenance").get(1).body;
        assertTrue(body, body.contains("OUT") && body.contains("petty cash"));
    }

    @Test
    public void pendingFloat_isUploadedAndClosedWithTheDay() throws Exception {
        CloseFixture.paidSale();
        // The row is inserted straight into the table instead of through the dialog, so nothing
        // posts it and only the close can send it up.
        MdlFloatMaintenance pending = new MdlFloatMaintenance("F-PENDING", "C001", "T01", "OUT01");
        pending.setFloatAction("IN");
        pending.setFloatVal(50);
        pending.setRemark("not sent");
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(activity);
        FloatMaintenance_Constant.insertFloatMaintenance(dataSqlHelper, pending);
        dataSqlHelper.closeDatabase(dataSqlHelper, "FloatMaintenanceTest");

        click(activity.getWindow().getDecorView(), R.id.btn_close_report);
        // After the day is closed, the row's closing number becomes 1; get(0) works because this
        // test's only float row is this one.
        waitFor(() -> floats().get(0).getClosingNo() == 1);
        waitFor(() -> !BackendServer.received("/api/PosSysBundleFloatMaintenance").isEmpty());

        // The pending float must appear both in the bundle post and in the close report body.
        Recorded bundle = BackendServer.received("/api/PosSysBundleFloatMaintenance").get(0);
        assertTrue(bundle.body, bundle.body.contains("F-PENDING"));
        String close = BackendServer.received("/api/CloseReport").get(0).body;
        assertTrue(close, close.contains("F-PENDING"));
    }
}

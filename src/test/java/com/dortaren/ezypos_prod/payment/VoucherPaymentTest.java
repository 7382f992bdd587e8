/*
 * Checks the voucher buttons on the payment screen against the net total shown in tv_net_total. A
 * special voucher is entered by serial and amount and checked with BackendServer. It is then
 * stored both as a voucher row and as an amount on the receipt, and it lowers the net total. A
 * serial the backend refuses raises an alert and changes nothing. A cash voucher is looked up by
 * phone number, picked from an alert list and saved on the receipt. In both accepted cases the
 * exact remainder is then paid in cash, and the test checks that the posted sale carries the
 * voucher, plus the follow-up job in the cash voucher case.
 */
package com.dortaren.ezypos_prod.payment;

import static com.dortaren.ezypos_prod.payment.PaymentFixture.click;
import static com.dortaren.ezypos_prod.testsupport.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.dialog.PhoneNoInputDialog;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlSpecialVoucher;
import com.dortaren.ezypos_prod.pos_system.PosSystemPaymentActivity;
import com.dortaren.ezypos_prod.pos_system.dialog.SpecialVoucherDialog;
import com.dortaren.ezypos_prod.request.cash_voucher.POSTActivateVoucherService;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceiptVoucher_Constant;
import com.dortaren.ezypos_prod.testsupport.Waits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import standin.backend.BackendServer;
import standin.backend.Recorded;

/**
 * Vouchers on the payment screen: a special voucher redeemed at the stand-in and taken off the net
 * total, a customer's cash voucher found by phone number, and the sale posted with them.
 */
@RunWith(RobolectricTestRunner.class)
public class VoucherPaymentTest {
    private BackendServer backend;
    private String receiptId;

    @Before
    public void setUp() {
        backend = PaymentFixture.backend();
        // Only CASH is stored, because the remainder is always paid in cash.
        receiptId = PaymentFixture.newReceipt("CASH");
    }

    /**
     * Reads the label afresh on each call, so it reflects the last render. Text holding anything
     * but a number, such as a currency sign, would make parseFloat throw.
     */
    private static float netTotal(PosSystemPaymentActivity activity) {
        return Float.parseFloat(((TextView) activity.findViewById(R.id.tv_net_total)).getText().toString());
    }

    /**
     * Always enters an amount of 5.00, so the serial alone decides whether the backend accepts the
     * voucher.
     */
    private SpecialVoucherDialog addSpecialVoucher(PosSystemPaymentActivity activity, String serialNo) {
        click(activity.getWindow().getDecorView(), R.id.btn_special_voucher);
        SpecialVoucherDialog dialog = PaymentFixture.dialog(activity, SpecialVoucherDialog.TAG);
        ((EditText) dialog.getView().findViewById(R.id.et_serial_no)).setText(serialNo);
        ((EditText) dialog.getView().findViewById(R.id.et_amount)).setText("5.00");
        click(dialog.getView(), R.id.btn_add);
        return dialog;
    }

    /**
     * Exact amount followed by pay cash pays precisely the remaining net total. The wait covers
     * saving and posting, which finish before the screen closes.
     */
    private void payExactCash(PosSystemPaymentActivity activity) throws InterruptedException {
        View root = activity.getWindow().getDecorView();
        click(root, R.id.ll_cash);
        click(root, R.id.btn_exact_amount);
        click(root, R.id.btn_pay_cash);
        waitFor(activity::isFinishing);
    }

    @Test
    public void specialVoucher_isRedeemedAppliedAndPosted() throws Exception {
        PosSystemPaymentActivity activity = PaymentFixture.open(receiptId).get();
        float before = netTotal(activity);

        addSpecialVoucher(activity, "IV-1000");
        // The redeem call is asynchronous, so the test polls until the total drops. A 5.00 voucher
        // then must lower it by 5 within 0.051, so a shown 21.00 would have to read between 15.949
        // and 16.051.
        waitFor(() -> netTotal(activity) < before);
        assertEquals(before - 5f, netTotal(activity), 0.051);
        List<Recorded> redeems = backend.received("/api/PosIndependentVoucher");
        assertEquals(1, redeems.size());
        assertTrue(redeems.get(0).body, redeems.get(0).body.contains("\"voucher_code\":\"IV-1000\""));

        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(PaymentFixture.context());
        List<MdlSpecialVoucher> vouchers = CartReceiptVoucher_Constant.getAllVoucherOnReceipt(dataSqlHelper, receiptId);
        dataSqlHelper.closeDatabase(dataSqlHelper, "VoucherPaymentTest");
        assertEquals(1, vouchers.size());
        assertEquals("IV-1000", vouchers.get(0).getSerial_no());
        // Besides the voucher row, the redeemed 5.0 is also kept on the receipt itself in
        // getSpecialVoucherEvent.
        assertEquals(5.0, PaymentFixture.receipt(receiptId).getSpecialVoucherEvent(), 0.001);

        payExactCash(activity);
        MdlCartReceipt receipt = PaymentFixture.receipt(receiptId);
        assertEquals("POSTED", receipt.getStatus());
        List<Recorded> sales = backend.received("/api/SaleOnPayment");
        assertEquals(1, sales.size());
        // The posted sale lists the voucher by serial_no.
        assertTrue(sales.get(0).body, sales.get(0).body.contains("\"serial_no\":\"IV-1000\""));
    }

    @Test
    public void redeemedSpecialVoucher_isRefusedAndNotApplied() throws Exception {
        PosSystemPaymentActivity activity = PaymentFixture.open(receiptId).get();
        float before = netTotal(activity);

        addSpecialVoucher(activity, "IV-2000");
        // Waits for both the redeem request and an alert. Only after both can an unchanged total
        // and a zero special voucher amount show that the refused voucher was not applied.
        waitFor(() -> !backend.received("/api/PosIndependentVoucher").isEmpty()
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(before, netTotal(activity), 0.001);
        assertEquals(0.0, PaymentFixture.receipt(receiptId).getSpecialVoucherEvent(), 0.001);
    }

    @Test
    public void cashVoucher_foundByPhoneIsAppliedAndPosted() throws Exception {
        PosSystemPaymentActivity activity = PaymentFixture.open(receiptId).get();
        float before = netTotal(activity);

        click(activity.getWindow().getDecorView(), R.id.btn_cash_voucher);
        PhoneNoInputDialog phoneNo = PaymentFixture.dialog(activity, PhoneNoInputDialog.TAG);
        ((EditText) phoneNo.getView().findViewById(R.id.et_val)).setText("0123456789");
        click(phoneNo.getView(), R.id.btn_done);

        // The phone lookup answers with an alert listing the customer's vouchers. The wait needs
        // both the dialog and its list view, because an alert built without items has no list
        // view.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog vouchers = ShadowAlertDialog.getLatestAlertDialog();
        // Exactly one voucher is expected for this number, and clicking item 0 applies it to the
        // receipt.
        assertEquals(1, vouchers.getListView().getAdapter().getCount());
        shadowOf(vouchers).clickOnItem(0);
        Waits.waitFor(() -> netTotal(activity) < before);

        MdlCartReceipt receipt = PaymentFixture.receipt(receiptId);
        // The picked serial and its 5.00 amount are stored in the receipt's cash voucher fields,
        // which are separate from the special voucher amount.
        assertEquals("SV-0001", receipt.getCashVoucherSerialNo());
        assertEquals(5.0, receipt.getCashVoucherAmount(), 0.001);
        List<Recorded> lookups = backend.received("/api/SponsorVoucher");
        assertEquals(1, lookups.size());
        assertTrue(lookups.get(0).body, lookups.get(0).body.contains("\"phone_no\":\"0123456789\""));

        payExactCash(activity);
        assertEquals("POSTED", PaymentFixture.receipt(receiptId).getStatus());
        List<Recorded> sales = backend.received("/api/SaleOnPayment");
        assertEquals(1, sales.size());
        assertTrue(sales.get(0).body, sales.get(0).body.contains("\"cashVoucherSerialNo\":\"SV-0001\""));
        // the vouchers this sale earns are activated afterwards by POSTActivateVoucherService
        JobScheduler jobs = (JobScheduler) PaymentFixture.context().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertTrue(jobs.getAllPendingJobs().stream().anyMatch(job -> job.getId() == POSTActivateVoucherService.JOB_ID));
    }
}

/*
 * Drives the licence activation on the login screen against BackendServer, which refuses every
 * activation. It covers the QR-scan path, the one-time-PIN path, a cancelled scan, and a login
 * attempt made before any activation. Each test opens login through LoginScreen.open and reaches
 * the entry points through the ActivateLicenseDialog fragment. Each test ends in assertNoTerminal,
 * so every refused or skipped path must leave the terminal table and the screen unactivated.
 */
package com.dortaren.ezypos_prod.login;

import static com.dortaren.ezypos_prod.login.LoginScreen.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.budiyev.android.codescanner.CodeScannerView;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.activities.QrScannerActivity;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.testsupport.TestTerminal;
import com.dortaren.ezypos_prod.testsupport.Waits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import standin.backend.BackendServer;

/** The licence gate: activation is refused by the stand-in, the app shows it and stays unactivated; no login before it. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    /** What the licence server's stand-in answers every activation with. */
    private static final String REFUSAL = "This terminal licence cannot be activated. Please contact your dealer.";

    @Before
    public void setUp() {
        // Started and then reset before every test, because the received() checks below count only
        // the requests this test sends.
        BackendServer.start();
        BackendServer.reset();
    }

    @Test
    public void qrCodeActivationIsRefusedAndWritesNoTerminal() {
        // Both camera and media permissions are granted first, so the QR button can start the
        // scanner without a permission prompt.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        LoginActivity login = LoginScreen.open();
        View activate = login.findViewById(R.id.btn_activate_license);
        assertEquals(View.VISIBLE, activate.getVisibility());

        activate.performClick();
        LoginScreen.dialog(login, "ActivateLicenseDialog").requireView().findViewById(R.id.btn_qr_code).performClick();
        // The dialog's click posts its work to the main looper, so the looper is idled before the
        // started activity is read.
        ShadowLooper.idleMainLooper();
        // This consumes the recorded start-for-result request. Its intent is handed back in
        // receiveResult below, so that login can match the result to its request.
        ShadowActivity.IntentForResult scan = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(QrScannerActivity.class.getName(), scan.intent.getComponent().getClassName());

        // the camera hands the decoded QR text to the scanner screen, which returns it
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class, scan.intent).setup().get();
        ((CodeScannerView) scanner.findViewById(R.id.scanner_view)).decode("QR-T01-LICENCE");
        // Idling lets the scanner's decode callback run, set its result and finish.
        ShadowLooper.idleMainLooper();
        assertTrue(scanner.isFinishing());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("QR-T01-LICENCE", result.getStringExtra(QrScannerActivity.TAG_RESULT));
        // Delivers the scanner's result code and intent to login as the framework would, which is
        // what sends the activation request.
        shadowOf(login).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), result);

        // The activation answer arrives off the main thread, so this polls until the refusal text
        // is shown as an alert.
        Waits.waitForAlert(REFUSAL);
        // The first recorded call to the QR endpoint must carry the scanned text unchanged in its
        // body.
        assertTrue(BackendServer.received("/api/ActivateLicenseTerminal").get(0).body.contains("QR-T01-LICENCE"));
        assertNoTerminal(login);
    }

    @Test
    public void oneTimePinActivationIsRefusedAndWritesNoTerminal() {
        LoginActivity login = LoginScreen.open();

        login.findViewById(R.id.btn_activate_license).performClick();
        LoginScreen.dialog(login, "ActivateLicenseDialog").requireView().findViewById(R.id.btn_one_time_pin).performClick();
        // Submitting the PIN choice opens a second dialog, found by its own fragment tag.
        View pin = LoginScreen.dialog(login, "SingleTextBoxDialog").requireView();
        ((EditText) pin.findViewById(R.id.et_val)).setText("246810");
        pin.findViewById(R.id.btn_submit).performClick();

        Waits.waitForAlert(REFUSAL);
        // The PIN path uses its own endpoint, and the typed digits must appear in the request
        // body.
        assertTrue(BackendServer.received("/api/ActivateLicenseTerminalOneTimePin").get(0).body.contains("246810"));
        assertNoTerminal(login);
    }

    @Test
    public void cancelledScanSendsNoActivation() {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        LoginActivity login = LoginScreen.open();

        login.findViewById(R.id.btn_activate_license).performClick();
        LoginScreen.dialog(login, "ActivateLicenseDialog").requireView().findViewById(R.id.btn_qr_code).performClick();
        ShadowLooper.idleMainLooper();
        Intent scan = shadowOf(login).getNextStartedActivityForResult().intent;
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class, scan).setup().get();
        // Calls the scanner's cancel handler directly; whatever result code and intent it leaves
        // are passed back to login unchanged.
        scanner.OnCancel(null);
        shadowOf(login).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // Lets login react to the cancel result before the checks below.
        ShadowLooper.idleMainLooper();

        // An empty list proves the cancel produced no activation call at all.
        assertTrue(BackendServer.received("/api/ActivateLicenseTerminal").isEmpty());
        assertNoTerminal(login);
    }

    @Test
    public void loginIsRefusedBeforeActivation() {
        // Cashiers exist locally, so the refusal below can only come from the missing activation
        // and not from an unknown user.
        TestTerminal.addCashiers(context());
        LoginActivity login = LoginScreen.open();

        ((EditText) login.findViewById(R.id.et_username)).setText("alice");
        ((EditText) login.findViewById(R.id.et_password)).setText("1234");
        login.findViewById(R.id.btn_login).performClick();

        Waits.waitForAlert(context().getString(R.string.message_please_activate_your_terminal_license));
        // No activity may be started when login is refused.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNoTerminal(login);
    }

    /**
     * Checks both storage and screen: no current cashier row, the activate button still visible,
     * and the terminal info panel hidden.
     */
    private static void assertNoTerminal(LoginActivity login) {
        // A fresh helper is opened on the activity and closed again after the read.
        DownloadedDataSqlHelper helper = new DownloadedDataSqlHelper(login);
        assertNull(Cashier_Constant.getCashierCurr(helper));
        helper.close();
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_activate_license).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.ll_terminal_info).getVisibility());
    }
}

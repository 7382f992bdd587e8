/*
 * Checks login-screen settings that need no activated terminal: saving a server address from the
 * connection dialog, switching language, showing and hiding the password, and asking the server
 * for the app version. The backend is started and reset before each test. The default Locale is
 * captured when the test instance is made and put back after each test, because choosing a
 * language changes it for the whole JVM.
 */
package com.dortaren.ezypos_prod.login;

import static com.dortaren.ezypos_prod.login.LoginScreen.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.dialog.MultiLingualPickerDialog;
import com.dortaren.ezypos_prod.testsupport.Waits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

import standin.backend.BackendServer;

/** Login-screen jobs that need no licence: server connection, language, password visibility, app update. */
@RunWith(RobolectricTestRunner.class)
public class LoginSettingsTest {
    /**
     * Captured when the instance is made, before any test body runs, so tearDown can restore it.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void serverConnectionSavesTheTypedAddress() {
        LoginActivity login = LoginScreen.open();

        // Opens the connection dialog directly, passing null for the clicked view.
        login.onConnectionOpen(null);
        View dialog = LoginScreen.dialog(login, "ServerConnectionSetupDi").requireView();
        ((EditText) dialog.findViewById(R.id.et_web_api)).setText("https://pos-server.example/typed_api");
        ((EditText) dialog.findViewById(R.id.et_branch)).setText("Main Outlet");
        ((EditText) dialog.findViewById(R.id.et_terminal)).setText("T01");
        // Choosing this radio button is saved as SUPER_7 under member_places_to_search.
        dialog.findViewById(R.id.rb_super_seven).performClick();
        dialog.findViewById(R.id.btn_submit).performClick();
        // Runs the work the submit posted, so the dialog has been dismissed before the checks.
        ShadowLooper.idleMainLooper();

        assertEquals("https://pos-server.example/typed_api",
                EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain", ""));
        assertEquals("SUPER_7", EzyPosApplication.getSharedPreferencesServerConfig().getString("member_places_to_search", ""));
        // Submitting closes the dialog, so no fragment remains under its tag.
        assertEquals(null, login.getSupportFragmentManager().findFragmentByTag("ServerConnectionSetupDi"));
    }

    @Test
    public void choosingChineseAppliesItOnTheLoginScreen() {
        LoginActivity login = LoginScreen.open();
        String[] picked = new String[1];

        MultiLingualPickerDialog picker = new MultiLingualPickerDialog();
        // The callback records the picked code; the app-wide language setting is checked
        // separately below.
        picker.setCallback(langCode -> picked[0] = langCode);
        picker.show(login.getSupportFragmentManager(), MultiLingualPickerDialog.TAG);
        LoginScreen.dialog(login, MultiLingualPickerDialog.TAG).requireView().findViewById(R.id.chk_lang_zh).performClick();
        // Runs the work the click posted before the callback result is read.
        ShadowLooper.idleMainLooper();

        assertEquals("zh", picked[0]);
        assertEquals("zh", EzyPosApplication.getLingual());
        // back on the login screen the new language is applied and the screen restarts in it
        LoginScreen.controller.pause().resume();
        // The new language is applied as the JVM default once the screen resumes.
        assertEquals("zh", Locale.getDefault().getLanguage());
        // Instead of redrawing, the screen finishes and starts a fresh login activity.
        assertTrue(login.isFinishing());
        Intent restart = shadowOf(login).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void passwordIconShowsAndHidesThePassword() {
        LoginActivity login = LoginScreen.open();
        EditText password = login.findViewById(R.id.et_password);
        ImageView toggle = login.findViewById(R.id.iv_toggle_password);
        password.setText("1234");

        // Each click switches the input type and the icon. The icon's tag holds the drawable id
        // shown, so the test can assert it.
        toggle.performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        assertEquals(R.drawable.ic_visibility_24, toggle.getTag());

        toggle.performClick();
        // Hidden again, the field goes back to a text field with the password variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        assertEquals(R.drawable.ic_visibility_off_24, toggle.getTag());
        // After hiding, the cursor is at the end of the four typed characters.
        assertEquals(4, password.getSelectionEnd());
    }

    @Test
    public void updateChecksAskTheServer() {
        // Granted first, so the permission result below goes on to the version check.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginActivity login = LoginScreen.open();

        login.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The check is done once the version request has reached the server.
        Waits.waitFor("version check", () -> !BackendServer.received("/api/AppVersion").isEmpty());
    }
}

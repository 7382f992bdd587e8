package com.dortaren.ezypos_prod.closereport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.MainActivity;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.dialog.SupervisorCredentialDialog;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.CloseReportActivity;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.ViewCloseActivity;
import com.dortaren.ezypos_prod.testsupport.FakeWifiPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The main menu's Close Report and View Close Report tiles open their screens (with a supervisor when the cashier lacks the right). */
@RunWith(RobolectricTestRunner.class)
public class MainMenuEntryTest {
    private final FakeWifiPrinter printer = new FakeWifiPrinter();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        CloseFixture.setUp(printer);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        printer.stop();
    }

    private String open(int title) throws Exception {
        RecyclerView list = activity.findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = CloseFixture.row(list, i);
            if (((TextView) row.findViewById(R.id.item_tv_title)).getText().toString().equals(activity.getString(title))) {
                row.findViewById(R.id.item_main).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        SupervisorCredentialDialog supervisor = (SupervisorCredentialDialog) activity.getSupportFragmentManager().findFragmentByTag(SupervisorCredentialDialog.TAG);
        if (supervisor != null) {
            View root = supervisor.getDialog().getWindow().getDecorView();
            ((EditText) root.findViewById(R.id.et_username)).setText("sup");
            ((EditText) root.findViewById(R.id.et_password)).setText("9999");
            CloseFixture.click(root, R.id.btn_submit);
            CloseFixture.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        }
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void closeReportTiles_openTheirScreens() throws Exception {
        assertEquals(CloseReportActivity.class.getName(), open(R.string.main_menu_close_report));
        assertEquals(ViewCloseActivity.class.getName(), open(R.string.main_menu_view_close_report));
    }
}

/*
 * Follows a change of the receipt's customer. The selling screen starts ChangeCustomerDialog for a
 * result, and the test builds that activity from the started intent. It types a card number into
 * the manual-entry box and waits for the server lookup to show the member. Confirming gives
 * RESULT_OK, which receiveResult feeds back to the selling screen; the screen then shows the
 * member, and the customer stored on the receipt is checked. The member_places_to_search setting
 * decides which server path the lookup requests.
 */
package com.dortaren.ezypos_prod.selling;

import static com.dortaren.ezypos_prod.selling.SellingScreen.context;
import static com.dortaren.ezypos_prod.selling.SellingScreen.receiptId;
import static com.dortaren.ezypos_prod.selling.SellingScreen.text;
import static com.dortaren.ezypos_prod.selling.SellingScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.cart.MdlCustomerInfo;
import com.dortaren.ezypos_prod.pos_system.MainPosSystemActivity;
import com.dortaren.ezypos_prod.pos_system.dialog.ChangeCustomerDialog;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartCustomer_Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.backend.BackendServer;

/** J8 change the receipt's customer to a member looked up on the server (loyalty host or, for EzyShare, the own server); the cart is emptied. */
@RunWith(RobolectricTestRunner.class)
public class CustomerTest {

    @Before
    public void setUp() {
        // The member lookups in these tests are checked against the requests this server received.
        BackendServer.start();
        SellingScreen.prepare();
    }

    @Test
    public void aMemberTypedInReplacesTheWalkInCustomerAndEmptiesTheCart() {
        MainPosSystemActivity activity = SellingScreen.open();
        SellingScreen.scan(activity, SellingScreen.TEH);
        SellingScreen.waitForCart(activity, 1);

        activity.findViewById(R.id.btn_change_customer).performClick();
        // Robolectric records the start instead of launching the activity, so the test builds
        // ChangeCustomerDialog itself from the same intent to keep its extras.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ChangeCustomerDialog.class.getName(), started.intent.getComponent().getClassName());
        ChangeCustomerDialog change = Robolectric.buildActivity(ChangeCustomerDialog.class, started.intent).setup().get();

        // Called with null for the view argument. settle lets the entry box fragment attach before
        // it is looked up by TAG.
        change.onInsertManually(null);
        SellingScreen.settle();
        DialogFragment box = (DialogFragment) change.getSupportFragmentManager().findFragmentByTag(ChangeCustomerDialog.TAG);
        SellingScreen.type(box.getView(), R.id.et_val, "1001");
        box.getView().findViewById(R.id.btn_submit).performClick();
        // The detail panel becomes visible once the lookup for card 1001 has returned.
        waitFor("member found", () -> change.findViewById(R.id.ll_customer_detail).getVisibility() == View.VISIBLE);
        assertEquals("Siti Aminah", ((android.widget.TextView) change.findViewById(R.id.tv_member_name)).getText().toString());
        // With the default setting, the lookup goes to the PosSysMember path under pos_api.
        assertFalse(BackendServer.start().received("/pos_api/api/PosSysMember/1001").isEmpty());

        // With a line in the cart, Done first asks for confirmation, because the change deletes
        // the cart. Only the positive button leads to RESULT_OK.
        change.findViewById(R.id.btn_done_customer).performClick();
        AlertDialog deleteCart = SellingScreen.latestAlert();
        assertEquals("Continue this action will delete current cart.", SellingScreen.alertMessage());
        deleteCart.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SellingScreen.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());

        // Hands the dialog's result intent back as if it had finished. The selling screen then
        // empties its cart and shows the member's name and card number.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(change).getResultIntent());
        SellingScreen.waitForCart(activity, 0);
        waitFor("member shown", () -> activity.findViewById(R.id.ll_customer_detail).getVisibility() == View.VISIBLE);
        assertEquals("Siti Aminah", text(activity, R.id.tv_customer_name));
        assertEquals("1001", text(activity, R.id.tv_customer_cardno));

        // Reads the receipt's customer from the database to prove it is stored and not only shown;
        // the helper is closed after the read.
        DownloadedDataSqlHelper helper = new DownloadedDataSqlHelper(context());
        MdlCustomerInfo customer = CartCustomer_Constant.getCustomerOnReceipt(helper, receiptId());
        helper.closeDatabase(helper, "test");
        assertFalse(customer.isWalkInCustomer());
        assertEquals("1001", customer.getCardNo());
        assertTrue(SellingScreen.cart().isEmpty());
    }

    @Test
    public void onAnEzyShareOutletTheMemberIsLookedUpOnTheOwnServer() {
        // commit writes synchronously, so the setting is already in place when the screen and the
        // dialog open.
        EzyPosApplication.getSharedPreferencesServerConfig().edit().putString("member_places_to_search", "EZYSHARE").commit();
        MainPosSystemActivity activity = SellingScreen.open();
        // The edit icon starts the same change-customer activity as the button in the first test.
        activity.findViewById(R.id.iv_edit_change_customer).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ChangeCustomerDialog change = Robolectric.buildActivity(ChangeCustomerDialog.class, started.intent).setup().get();

        change.onInsertManually(null);
        SellingScreen.settle();
        DialogFragment box = (DialogFragment) change.getSupportFragmentManager().findFragmentByTag(ChangeCustomerDialog.TAG);
        SellingScreen.type(box.getView(), R.id.et_val, "1001");
        box.getView().findViewById(R.id.btn_submit).performClick();
        waitFor("member found", () -> change.findViewById(R.id.ll_customer_detail).getVisibility() == View.VISIBLE);

        // EZYSHARE sends the lookup to the PosSysMemberEzyShare path, without the pos_api prefix.
        assertFalse(BackendServer.start().received("/api/PosSysMemberEzyShare/1001").isEmpty());
        // An empty cart changes the customer without asking.
        change.findViewById(R.id.btn_done_customer).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
    }
}

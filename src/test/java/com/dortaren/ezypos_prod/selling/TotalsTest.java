/*
 * Drives the selling screen in Robolectric and reads its totals panel as text. Each test gets a
 * fresh MainPosSystemActivity from prepare and open, and items go in through the SellingScreen
 * scan helpers. The asserts then compare the total, tax, rounding and line-count views, or check
 * the net-detail toggle.
 */
package com.dortaren.ezypos_prod.selling;

import static com.dortaren.ezypos_prod.selling.SellingScreen.text;
import static com.dortaren.ezypos_prod.selling.SellingScreen.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.pos_system.MainPosSystemActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Totals: SST on the subtotal (plus the service charge, none on a plain sale) and rounding to 0.05. */
@RunWith(RobolectricTestRunner.class)
public class TotalsTest {
    private MainPosSystemActivity activity;

    @Before
    public void setUp() {
        SellingScreen.prepare();
        activity = SellingScreen.open();
    }

    @Test
    public void sstAndRoundingFollowTheCart() {
        SellingScreen.scan(activity, SellingScreen.NASI);
        SellingScreen.waitForCart(activity, 1);
        SellingScreen.scan(activity, SellingScreen.TEH);
        SellingScreen.waitForCart(activity, 2);

        // 13.50 + 6% SST 0.81 = 14.31, rounded down to 14.30.
        assertEquals("13.50", text(activity, R.id.tv_ttl_sales_cart));
        assertEquals("0.00", text(activity, R.id.tv_ttl_service_charges));
        assertEquals("0.81", text(activity, R.id.tv_ttl_sst));
        // The adjustment is the net total minus the unrounded total: 14.30 - 14.31 = -0.01. A
        // positive adjustment carries a plus sign, as below.
        assertEquals("-0.01", text(activity, R.id.tv_ttl_round_adjust));
        assertEquals("14.30", text(activity, R.id.tv_net_total));
        assertEquals("2", text(activity, R.id.tv_ttl_volume_cart));

        // From the two totals, NASI is 10.00 and TEH is 3.50: 10.00 + 3 x 3.50 = 20.50, and 6% SST
        // on that is 1.23. The repeated TEH adds to its existing line.
        SellingScreen.scan(activity, SellingScreen.TEH);
        SellingScreen.settle();
        SellingScreen.scan(activity, SellingScreen.TEH);
        // 20.50 + 1.23 = 21.73, rounded up to 21.75; the count is of lines, not units.
        waitFor("net total", () -> "21.75".equals(text(activity, R.id.tv_net_total)));
        assertEquals("+0.02", text(activity, R.id.tv_ttl_round_adjust));
        assertEquals("2", text(activity, R.id.tv_ttl_volume_cart));
    }

    @Test
    public void theDetailLinesFoldAway() {
        View detail = activity.findViewById(R.id.ll_net_detail);
        int before = detail.getVisibility();
        activity.findViewById(R.id.btn_show_net_detail).performClick();
        // Whatever the starting visibility, one click must give GONE if it was VISIBLE and VISIBLE
        // otherwise, and a second click must restore it.
        assertEquals(before == View.VISIBLE ? View.GONE : View.VISIBLE, detail.getVisibility());
        activity.findViewById(R.id.btn_show_net_detail).performClick();
        assertEquals(before, detail.getVisibility());
    }
}

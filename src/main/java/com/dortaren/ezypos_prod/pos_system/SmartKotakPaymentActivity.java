/*
 * Shows a payment status screen and, when it is started with a QR string extra, submits a payment
 * for the current receipt's cart and displays the result. onCreate reads the current receipt id
 * from shared preferences. It loads the current cashier and that receipt's cart through one SQLite
 * helper, closes the helper, and then hands cart, cashier and QR to PostSmartKotakPayment. Each of
 * the two callbacks commits a success flag to shared preferences before touching the views. On
 * success the activity finishes; on failure it shows the error text and clears the receipt's
 * stored payment reference.
 */
package com.dortaren.ezypos_prod.pos_system;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.UtilsWholeCart;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.gkash.MdlThirdPartyPaymentResponse;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.request.payment.PostSmartKotakPayment;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;

public class SmartKotakPaymentActivity extends AppCompatActivity {

    /**
     * TAG is also the intent extra key under which the caller must put the QR string, so the two
     * must stay identical.
     */
    public static final String TAG = "SmartKotakPaymentActivi";
    TextView tvStatus;
    TextView tvMessage;
    ImageView ivStatus;
    Button btnDismiss;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_kotak_payment);

        tvStatus = (TextView) findViewById(R.id.tv_verify_message);
        tvMessage = (TextView) findViewById(R.id.tv_message);
        // The message line stays hidden unless the failure callback receives non-empty text.
        tvMessage.setVisibility(View.GONE);

        ivStatus = (ImageView) findViewById(R.id.iv_status);
        btnDismiss = (Button) findViewById(R.id.btn_dismiss);


        tvStatus.setText("Processing");
        ivStatus.setImageResource(R.drawable.ic_downloading);
        btnDismiss.setText("DISMISS");
        // The button stays hidden while processing and is shown only by one of the two callbacks.
        btnDismiss.setVisibility(View.GONE);

        DownloadedDataSqlHelper sqlHelper = new DownloadedDataSqlHelper(this);
        String receipt_id = EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", "");
        MdlCashierInfo cashierCurr = Cashier_Constant.getCashierCurr(sqlHelper);
        MdlWholePackCart oldCart = UtilsWholeCart.getCart(sqlHelper, receipt_id);
        // The helper is closed before the request starts, so the failure callback opens its own
        // helper instead of reusing this one.
        sqlHelper.closeDatabase(sqlHelper, TAG);

        // Without this extra no request is sent and the screen stays in the Processing state.
        if (getIntent().getStringExtra(TAG) != null) {
            String qr = getIntent().getStringExtra(TAG);
            Log.d(TAG, "onCreate qr: "+qr);
            Log.d(TAG, "onCreate: "+oldCart.getTotalNetCharges());
            PostSmartKotakPayment postSmartKotakPayment = new PostSmartKotakPayment();
            postSmartKotakPayment.requestComplete(this, new PostSmartKotakPayment.ICompleteSmartKotakPayment() {
                @Override
                public void onCompleteSmartKotakPayment(MdlThirdPartyPaymentResponse args) {
                    SharedPreferences.Editor editor = EzyPosApplication.getSharedPreferences().edit();
                    editor.putBoolean("GkashPaymentActivityAct_intent_pay_success", true);
                    // The views change only when commit reports that the write succeeded; if the
                    // write fails, the screen stays at Processing.
                    boolean edit_apply = editor.commit();
                    if (edit_apply) {
                        editor.apply();

                        tvMessage.setVisibility(View.GONE);
                        tvMessage.setText("");
                        tvStatus.setText("Successful");
                        ivStatus.setImageResource(R.drawable.ic_success_green);
                        btnDismiss.setText("CONTINUE");
                        btnDismiss.setVisibility(View.VISIBLE);
                        // The activity closes right after the success views are set, so the
                        // outcome reaches other screens only through the stored flag.
                        finish();
                    }
                }

                @Override
                public void onNotCompleteSmartKotakPayment(String args) {
                    SharedPreferences.Editor editor = EzyPosApplication.getSharedPreferences().edit();
                    editor.putBoolean("GkashPaymentActivityAct_intent_pay_success", false);
                    boolean edit_apply = editor.commit();
                    if (edit_apply) {
                        editor.apply();
                        // Empty failure text leaves the message view hidden and shows only the
                        // Failed status.
                        if (args.length() > 0) {
                            tvMessage.setVisibility(View.VISIBLE);
                            tvMessage.setText(args);
                        }

                        tvStatus.setText("Failed");
                        ivStatus.setImageResource(R.drawable.ic_close_red);
                        btnDismiss.setText("DISMISS");
                        btnDismiss.setVisibility(View.VISIBLE);

                        // clear the payment reference stored on the current receipt
                        DownloadedDataSqlHelper sqlHelper = new DownloadedDataSqlHelper(SmartKotakPaymentActivity.this);
                        // The receipt id is read again here rather than taken from the value
                        // captured in onCreate.
                        String receipt_id = EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", "");
                        CartReceipt_Constant.updateGkashReceiptReference(sqlHelper, receipt_id, "");
                        sqlHelper.closeDatabase(sqlHelper, TAG);
                    }

                }
            }, oldCart, cashierCurr, qr);
        }


    }

    /**
     * Takes a View so it can serve as a click handler, and delegates to the default back
     * behaviour.
     */
    public void onBack(View v) {
        super.onBackPressed();
    }
}

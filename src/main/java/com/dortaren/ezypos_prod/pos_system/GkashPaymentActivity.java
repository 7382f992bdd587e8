/*
 * Serves two roles, picked by its launch extras. Launched with an Intent under TAG_INTENT, it
 * resets the TAG_SUCCESS preference to false, starts that Intent and closes. Launched with a Gkash
 * result carrying a "Status" extra, it builds an MdlGkashResponse from the extras and saved
 * preferences, stores the PORemID on the current receipt and posts the payment through
 * PostGkashReceiptPayment. The success callback marks the receipt PAID and sets TAG_SUCCESS to
 * true. The failure callback shows a red toast, sets the flag to false and clears the receipt's
 * Gkash reference. The current receipt is always the "curr_receipt_id" preference.
 */
package com.dortaren.ezypos_prod.pos_system;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.UtilsWholeCart;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.gkash.MdlGkashResponse;
import com.dortaren.ezypos_prod.models.gkash.MdlThirdPartyPaymentResponse;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.request.payment.PostGkashReceiptPayment;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;

import java.util.Iterator;
import java.util.Set;

public class GkashPaymentActivity extends AppCompatActivity {
    private static final String TAG = "GkashPaymentActivityAct";
    /**
     * Extra key for the Intent this activity forwards instead of handling a result.
     */
    public static final String TAG_INTENT = TAG + "_intent";
    /**
     * Preference key holding the last payment outcome: false before a forward or on failure, true
     * once the post completes.
     */
    public static final String TAG_SUCCESS = TAG + "_intent_pay_success";

    TextView tvStatus, tvMessage;
    ImageView ivStatus;
    Button btnDismiss;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gkash_payment_activity);

        tvStatus = findViewById(R.id.tv_verify_message);
        tvMessage = findViewById(R.id.tv_message);
        tvMessage.setVisibility(View.GONE);

        ivStatus = findViewById(R.id.iv_status);
        btnDismiss = findViewById(R.id.btn_dismiss);

        // The screen starts in a Processing state with the message line and button hidden, and
        // changes only when a callback sets the outcome.
        tvStatus.setText("Processing");
        ivStatus.setImageResource(R.drawable.ic_downloading);

        btnDismiss.setText("DISMISS");
        btnDismiss.setVisibility(View.GONE);

        Intent mIntent = getIntent().getParcelableExtra(TAG_INTENT);

        if (mIntent != null) {
            // finish only marks the activity to close after onCreate returns, so the forward below
            // still runs.
            finish();
            // The forwarded Intent is started only when isLaunchableIntent accepts it; otherwise
            // nothing is started and the flag stays as it was.
            if (!isLaunchableIntent(mIntent)) {
                return;
            }
            SharedPreferences.Editor editor = EzyPosApplication.getSharedPreferences().edit();
            editor.putBoolean(TAG_SUCCESS, false);
            // The flag is written synchronously, and the forward starts only if that write
            // succeeded, so TAG_SUCCESS already reads false when the forwarded activity starts.
            boolean isSaved = editor.commit();
            if (isSaved) {
                editor.apply();
                startActivity(mIntent);
            }

            return;
        }

        // Every extra of the result launch is logged, one key=value line per key.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String key = it.next();
                Log.e(TAG, "[" + key + "=" + bundle.get(key) + "]");
            }
        }

        Log.d(TAG, "onCreate: " + getIntent().getStringExtra("Message"));
        MdlGkashResponse mGkashResponse = new MdlGkashResponse();
        // Without a "Status" extra neither block runs, and the screen stays in Processing.
        if (getIntent().hasExtra("Status")) {
            SharedPreferences pref = EzyPosApplication.getSharedPreferences();
            // Reads the payment type saved in preferences, falling back to 3 when none is stored.
            int gkashPaymentType = pref.getInt("curr_gkash_payment_type", 3);

            mGkashResponse.setPaymentId(gkashPaymentType);
            mGkashResponse.setMid(getIntent().getStringExtra("MID"));
            mGkashResponse.setTid(getIntent().getStringExtra("TID"));
            mGkashResponse.setStatus(getIntent().getStringExtra("Status"));
            mGkashResponse.setAuthIDResponse(getIntent().getStringExtra("AuthIDResponse"));
            mGkashResponse.setTransferAmount(getIntent().getStringExtra("TransferAmount"));
            mGkashResponse.setTransferCurrency(getIntent().getStringExtra("TransferCurrency"));
            mGkashResponse.setTransferDate(getIntent().getStringExtra("TransferDate"));
            mGkashResponse.setpORemID(getIntent().getStringExtra("PORemID"));
            mGkashResponse.setTraceNo(getIntent().getStringExtra("TraceNo"));
            mGkashResponse.setResponseOrderNumber(getIntent().getStringExtra("ResponseOrderNumber"));
            mGkashResponse.setApplicationId(getIntent().getStringExtra("ApplicationId"));
            mGkashResponse.setMessage(getIntent().getStringExtra("Message"));
            mGkashResponse.setPaymentType(getIntent().getStringExtra("paymentType"));
            mGkashResponse.setStatus(getIntent().getStringExtra("Status"));
            mGkashResponse.setTransferAmount(getIntent().getStringExtra("TransferAmount"));
            mGkashResponse.setpORemID(getIntent().getStringExtra("PORemID"));
            mGkashResponse.setDescription(getIntent().getStringExtra("description"));
            mGkashResponse.setPaymentMethod(getIntent().getIntExtra("paymentMethod", 1));
            mGkashResponse.setCartId(getIntent().getStringExtra("CartID"));
            // The reference number comes from preferences, not from the result extras, and
            // defaults to empty.
            mGkashResponse.setReceiptReferenceNo(pref.getString("curr_gkash_reference_no", ""));

            // Update PORemID
            String mReceiptId = EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", "");
            DownloadedDataSqlHelper mSqlHelper = new DownloadedDataSqlHelper(this);
            CartReceipt_Constant.updateGkashTrxn(mSqlHelper, mReceiptId, mGkashResponse.getpORemID());
            mSqlHelper.closeDatabase(mSqlHelper, TAG);
        }

        // Runs after the PORemID update above, so the cart loaded here already includes it.
        if (getIntent().hasExtra("Status")) {
            //Cart Payment
            String mReceiptId = EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", "");
            DownloadedDataSqlHelper mSqlHelper = new DownloadedDataSqlHelper(this);
            MdlCashierInfo currCashier = Cashier_Constant.getCashierCurr(mSqlHelper);
            MdlWholePackCart mWholePackCart = UtilsWholeCart.getCart(mSqlHelper, mReceiptId);

            // The database is closed before the request; each callback opens its own helper.
            mSqlHelper.closeDatabase(mSqlHelper, TAG + " GKASH Response");

            PostGkashReceiptPayment poster = new PostGkashReceiptPayment();
            poster.requestComplete(this, new PostGkashReceiptPayment.ICompleteGkashReceiptPayment() {
                @Override
                public void onCompleteGkashReceiptPayment(MdlThirdPartyPaymentResponse response) {
                    // The cart is reloaded inside the callback and not taken from the copy that
                    // was posted.
                    DownloadedDataSqlHelper mSqlHelper = new DownloadedDataSqlHelper(GkashPaymentActivity.this);
                    String mReceiptId = EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", "");
                    MdlWholePackCart mWholePackCart = UtilsWholeCart.getCart(mSqlHelper, mReceiptId);

                    mSqlHelper.closeDatabase(mSqlHelper, TAG + " GKASH Response");

                    // On success the recorded payment is set to the cart's full net charges, e.g.
                    // net charges of 25.00 record a payment of 25.00.
                    mWholePackCart.setTotalPayment(mWholePackCart.getTotalNetCharges());
                    mWholePackCart.setTypePayment(mWholePackCart.getTypePayment());

                    String receiptOutId = EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", "");
                    // Marks the current receipt PAID in the local database.
                    CartReceipt_Constant.updateReceiptStatus(mSqlHelper, receiptOutId, CartReceipt_Constant.STATUS_RECEIPT.PAID.getValue());

                    mSqlHelper.closeDatabase(mSqlHelper, TAG + " onCompleteGkashReceiptPayment");

                    SharedPreferences.Editor editor = EzyPosApplication.getSharedPreferences().edit();
                    // The UI changes and finish run only if the true flag was saved; finish closes
                    // the screen right away, so callers learn the outcome from TAG_SUCCESS.
                    editor.putBoolean(TAG_SUCCESS, true);
                    boolean isSaved = editor.commit();
                    if (isSaved) {
                        tvStatus.setText("Successful");
                        ivStatus.setImageResource(R.drawable.ic_success_green);
                        btnDismiss.setText("CONTINUE");
                        btnDismiss.setVisibility(View.VISIBLE);
                        finish();
                    }

                }

                @Override
                public void onNotCompleteGkashReceiptPayment(String message) {
                    // An empty message skips the toast, but the failure state below is still
                    // recorded.
                    if (message.length() > 0) {
                        try {
                            // The toast is posted to the main looper 500 ms later with the
                            // application context, so it can still appear after this activity is
                            // gone.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                Toast toast = Toast.makeText(EzyPosApplication.getContext(), message, Toast.LENGTH_LONG);
                                // When the toast has no view, the red and white styling is skipped
                                // and the default toast is shown.
                                if (toast.getView() != null) {
                                    toast.getView().setBackgroundColor(Color.RED);
                                    ((TextView) toast.getView().findViewById(android.R.id.message)).setShadowLayer(0, 0, 0, 0);
                                    ((TextView) toast.getView().findViewById(android.R.id.message)).setTextColor(Color.WHITE);
                                }

                                toast.show();
                            }, 500);
                        } catch (Exception e) {
                            Log.e(TAG, "onNotCompleteGkashReceiptPayment: " + e);
                        }
                    }

                    SharedPreferences.Editor editor = EzyPosApplication.getSharedPreferences().edit();
                    editor.putBoolean(TAG_SUCCESS, false);
                    boolean isSaved = editor.commit();
                    if (isSaved) {
                        tvStatus.setText("Failed");
                        ivStatus.setImageResource(R.drawable.ic_close_red);
                        btnDismiss.setText("DISMISS");
                        btnDismiss.setVisibility(View.VISIBLE);

                        //Remove Gkash Reference no
                        DownloadedDataSqlHelper mSqlHelper = new DownloadedDataSqlHelper(GkashPaymentActivity.this);
                        CartReceipt_Constant.updateGkashReceiptReference(mSqlHelper,
                                EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", ""), "");

                        mSqlHelper.closeDatabase(mSqlHelper, TAG);
                    }
                }
            }, mWholePackCart, currCashier, mGkashResponse);
        }

    }

    public void onBack(View view){
        super.onBackPressed();
    }

    /**
     * Removes every URI-permission grant flag from the given Intent in place, so the forward never
     * passes on URI access. It then resolves the target: the result is true when nothing resolves,
     * when the target belongs to another package, or when it is exported. It is false only for an
     * unexported activity inside this app.
     */
    private boolean isLaunchableIntent(Intent intent) {
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        ActivityInfo info = intent.resolveActivityInfo(getPackageManager(), 0);
        return info == null || !getPackageName().equals(info.packageName) || info.exported;
    }
}

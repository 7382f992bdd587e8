/*
 * Asks for a payment reference number and passes it to the host only if no stored receipt already
 * uses it. Skip reports an empty string without any check, and Close dismisses without any
 * callback. Done dismisses the dialog and then looks the typed text up through
 * CartReceipt_Constant.isExistReferenceNo. It either hands the text to the callback or shows an
 * alert. onEditorAction does the same lookup for a non-empty entry on the Go action. The callback
 * from setCallback is optional: while it is null, Done and Go only close the dialog.
 */
package com.dortaren.ezypos_prod.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;

public class PaymentReferenceNoDialog extends DialogFragment implements View.OnClickListener, TextView.OnEditorActionListener {
    public static final String TAG = "PaymentReferenceNoDialo";

    public interface IPaymentReferenceNo {
        void onPaymentReferenceNo(String referenceNo);
    }

    private Context context;

    private IPaymentReferenceNo callback;

    private EditText etVal;

    public PaymentReferenceNoDialog() {
    }

    public void setCallback(IPaymentReferenceNo callback) {
        this.callback = callback;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.getDialog() == null) {
            return;
        }
        if (this.getDialog().getWindow() == null) {
            return;
        }

        WindowManager.LayoutParams params = this.getDialog().getWindow().getAttributes();
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Tablets get 30% of the screen width. For example, 1600 px gives widthDiff 1120 and a
            // dialog width of 480 px.
            int widthDiff = (int) (displayMetrics.widthPixels * (0.7));
            int xWidth = displayMetrics.widthPixels - widthDiff;
            params.width = xWidth;
        }
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;

        this.getDialog().getWindow().setAttributes(params);
        this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.payment_reference_no_dialog, container, false);
        context = v.getContext();

        Button btnClose = v.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });
        Button btnSkip = v.findViewById(R.id.btn_skip);
        btnSkip.setOnClickListener(this);
        Button btnDone = v.findViewById(R.id.btn_done);
        btnDone.setOnClickListener(this);

        etVal = v.findViewById(R.id.et_val);

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Skipping reports an empty reference straight away and never queries the database.
            case R.id.btn_skip:
                dismissAllowingStateLoss();
                if (callback != null) {
                    callback.onPaymentReferenceNo("");
                }
                break;

            case R.id.btn_done:
                // Done does not reject empty text the way the editor action does, so an empty
                // entry still goes through the duplicate lookup.
                dismissAllowingStateLoss();
                if (callback != null) {
                    onCompareIsExist(etVal.getText().toString());
                }
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Only IME_ACTION_GO is handled. Any other action, or an empty entry, returns false so the
        // platform applies its default handling.
        if (i == EditorInfo.IME_ACTION_GO) {
            String val = etVal.getText().toString();
            if (!val.equals("")) {
                dismissAllowingStateLoss();
                if (callback != null) {
                    onCompareIsExist(val);
                }
                // Returning true marks the Go action as consumed.
                return true;
            }
        }

        return false;
    }

    /**
     * Callers check the callback for null before calling this. The database is closed before the
     * result is acted on, and context is the one captured in onCreateView.
     */
    void onCompareIsExist(String referenceNo) {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
        boolean isExist = CartReceipt_Constant.isExistReferenceNo(dataSqlHelper, referenceNo);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

        // A number that is not yet on any receipt goes to the host.
        if (!isExist) {
            callback.onPaymentReferenceNo(referenceNo);
        } else {
            // The dialog has already been dismissed by this point, so a duplicate number only
            // produces this alert. The host receives nothing.
            Utils.showAlert(context, context.getString(R.string.attention), getString(R.string.message_reference_no_already_used));
        }
    }
}

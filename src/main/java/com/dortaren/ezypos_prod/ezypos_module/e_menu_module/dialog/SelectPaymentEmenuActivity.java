/*
 * Screen that lists e-menu payment options. It inflates its layout and builds an in-memory list of
 * payment types with display labels. Its only exit shown is onCancel, which reports cancellation
 * to whoever started it.
 */
package com.dortaren.ezypos_prod.ezypos_module.e_menu_module.dialog;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.EPaymentType;
import com.dortaren.ezypos_prod.models.MdlPaymentType;

import java.util.ArrayList;
import java.util.List;

public class SelectPaymentEmenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_payment_emenu);

        // Each entry pairs an EPaymentType constant with the text label shown for it.
        List<MdlPaymentType> listPaymentType = new ArrayList<>();
        listPaymentType.add(new MdlPaymentType(EPaymentType.CASH,"CASH"));
        listPaymentType.add(new MdlPaymentType(EPaymentType.CARD_GKASH,"CASH"));
        listPaymentType.add(new MdlPaymentType(EPaymentType.QR_PAY_GKASH,"CASH"));
        listPaymentType.add(new MdlPaymentType(EPaymentType.BYPASS,"MAYBANK QR"));



    }

    /**
     * Takes a View so a layout button can call it through android:onClick; RESULT_CANCELED tells a
     * caller using startActivityForResult that no payment was picked.
     */
    public void onCancel(View view){
        setResult(RESULT_CANCELED);
        finish();
    }
}

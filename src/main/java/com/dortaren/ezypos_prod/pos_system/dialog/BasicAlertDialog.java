/*
 * Inflates basic_alert_dialog and wires its only button, which closes the dialog and then notifies
 * the listener set with setListener. With no listener set, the button just closes the dialog.
 */
package com.dortaren.ezypos_prod.pos_system.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dortaren.ezypos_prod.R;

/**
 * Alert telling that a scanned or typed item was not found; OK closes it and reports back.
 */
public class BasicAlertDialog extends DialogFragment {
    public static final String TAG = "BasicAlertDialog";

    public interface IClickBasicAlertDialog {
        void onClickSubmitBasicAlertDialog();
    }

    /**
     * Null until setListener is called; clicks then only dismiss.
     */
    private IClickBasicAlertDialog listener;

    public void setListener(IClickBasicAlertDialog listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.basic_alert_dialog, container, false);
        v.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing with state loss allowed lets a tap that comes after the host saved
                // its state still close the dialog instead of throwing.
                dismissAllowingStateLoss();
                if (listener != null) listener.onClickSubmitBasicAlertDialog();
            }
        });
        return v;
    }
}

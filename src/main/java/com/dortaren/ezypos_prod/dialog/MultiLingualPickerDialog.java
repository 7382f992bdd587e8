/*
 * Lets the user choose the app language, "en" or "zh", with two checkboxes that behave like radio
 * buttons. onCreateView checks the box that matches the stored language. onClick stores the tapped
 * code through EzyPosApplication.setLingual, passes it to the optional callback, and then
 * dismisses. Cancel closes the dialog without storing anything.
 */
package com.dortaren.ezypos_prod.dialog;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;

public class MultiLingualPickerDialog extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "MultiLingualPickerDialo";

    public interface IMultiLingualPickerCallback {
        void onMultiLingualPicker(String langCode);
    }

    private IMultiLingualPickerCallback callback;

    public void setCallback(IMultiLingualPickerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() == null) return;
        if (getDialog().getWindow() == null) return;
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Phones get full width; tablets get 30% of the screen, for example 2000 px minus a 1400
        // px reduction gives 600 px.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int widthReduction = (int) ((double) displayMetrics.widthPixels * 0.7);
            params.width = displayMetrics.widthPixels - widthReduction;
        }
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Replaced by the stored language in onCreateView; a stored code other than "en" or "zh"
     * leaves both boxes unchecked.
     */
    String langCode = "en";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.dialog_multi_lingual_picker, container, false);

        chkEn = (CheckBox) v.findViewById(R.id.chk_lang_en);
        chkZh = (CheckBox) v.findViewById(R.id.chk_lang_zh);

        v.findViewById(R.id.btn_cancel).setOnClickListener(this);
        chkEn.setOnClickListener(this);
        chkZh.setOnClickListener(this);

        langCode = EzyPosApplication.getLingual();

        switch (langCode) {
            case "en":
                chkEn.setChecked(true);
                chkZh.setChecked(false);
                break;
            case "zh":
                chkEn.setChecked(false);
                chkZh.setChecked(true);
                break;
        }

        return v;
    }

    CheckBox chkEn;
    CheckBox chkZh;

    @Override
    public void onClick(View v) {
        // Any click except Cancel saves langCode, even a tap on the language that is already
        // selected.
        boolean isUpdate = true;
        switch (v.getId()) {
            case R.id.btn_cancel:
                isUpdate = false;
                break;
            case R.id.chk_lang_en:
                // A CheckBox toggles itself before this listener runs, so both boxes are set
                // explicitly to leave exactly one checked.
                chkZh.setChecked(false);
                chkEn.setChecked(true);
                langCode = "en";
                break;
            case R.id.chk_lang_zh:
                chkZh.setChecked(true);
                chkEn.setChecked(false);
                langCode = "zh";
                break;
        }

        if (isUpdate) {
            EzyPosApplication.setLingual(langCode);

            // The callback is optional; the new language is stored even when no callback is set.
            if (callback != null) {
                callback.onMultiLingualPicker(langCode);
            }
        }

        // Every click, Cancel included, closes the picker.
        dismissAllowingStateLoss();
    }
}

/*
 * Single-shot code scanner that returns its outcome as an activity result. The caller may pass a
 * message under Scanner_Result to show above the camera. A decoded non-empty text comes back as
 * RESULT_OK under the same key, while the cancel button or the back key return RESULT_CANCELED.
 * The camera preview starts in onResume and is released in onPause, so it is held only while the
 * screen is in front.
 */
package com.dortaren.ezypos_prod.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.budiyev.android.codescanner.ScanMode;
import com.google.zxing.Result;
import com.dortaren.ezypos_prod.R;

public class QrScannerActivity extends AppCompatActivity {
    private static final String TAG = QrScannerActivity.class.getSimpleName();
    private CodeScanner mCodeScanner;
    /**
     * TAG_MESSAGE and TAG_RESULT hold the same key string, so the incoming message and the
     * outgoing result share one extra name.
     */
    public final static String TAG_MESSAGE = "Scanner_Result";
    public final static String TAG_RESULT = "Scanner_Result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);
        CodeScannerView scannerView = findViewById(R.id.scanner_view);
        mCodeScanner = new CodeScanner(this, scannerView);
        mCodeScanner.setCamera(CodeScanner.CAMERA_BACK);
        mCodeScanner.setFormats(CodeScanner.ALL_FORMATS);
        mCodeScanner.setAutoFocusEnabled(true);
        // The back camera, all formats, autofocus and single-scan mode are set here, before the
        // preview is started in onResume.
        mCodeScanner.setScanMode(ScanMode.SINGLE);

        String temp = "";

        if (getIntent().getStringExtra(TAG_MESSAGE) != null)
            temp = getIntent().getStringExtra(TAG_MESSAGE);

        // An empty or absent message hides the alert text view.
        if (temp.length() > 0) {
            ((TextView) findViewById(R.id.tv_alert_message)).setText(temp);
            ((TextView) findViewById(R.id.tv_alert_message)).setVisibility(View.VISIBLE);
        } else ((TextView) findViewById(R.id.tv_alert_message)).setVisibility(View.GONE);

        mCodeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(final Result result) {
                // Setting the result and finishing are posted to the UI thread, where activity
                // calls belong.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty decode is ignored and the screen stays open.
                        if (!result.getText().equals("")) {

                            Intent i = new Intent();
                            i.putExtra(TAG_RESULT, result.getText());
                            setResult(Activity.RESULT_OK, i);
                            finish();

                        }
                    }
                });
            }
        });


    }

    public void OnCancel(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            super.onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCodeScanner != null)
            mCodeScanner.startPreview();
    }


    @Override
    protected void onPause() {
        if (mCodeScanner != null) {
            mCodeScanner.releaseResources();
        }
        super.onPause();
    }
}

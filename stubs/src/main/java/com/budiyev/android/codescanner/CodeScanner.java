// Stand-in for the code-scanner library's CodeScanner (no registry serves it): no camera; it keeps the settings
// QrScannerActivity makes and, while the preview runs, hands text given to CodeScannerView.decode to the DecodeCallback.
package com.budiyev.android.codescanner;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CodeScanner {
    public static final int CAMERA_BACK = -1;
    public static final List<BarcodeFormat> ALL_FORMATS = Collections.unmodifiableList(Arrays.asList(BarcodeFormat.values()));

    private int camera = CAMERA_BACK;
    private List<BarcodeFormat> formats = ALL_FORMATS;
    private boolean autoFocusEnabled;
    private ScanMode scanMode = ScanMode.SINGLE;
    private DecodeCallback decodeCallback;
    private boolean previewActive;

    public CodeScanner(Context context, CodeScannerView view) {
        view.setCodeScanner(this);
    }

    public void setCamera(int camera) {
        this.camera = camera;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
    }

    public void setAutoFocusEnabled(boolean autoFocusEnabled) {
        this.autoFocusEnabled = autoFocusEnabled;
    }

    public void setScanMode(ScanMode scanMode) {
        this.scanMode = scanMode;
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    /**
     * Only sets a flag; the library opens the camera here.
     */
    public void startPreview() {
        previewActive = true;
    }

    public void releaseResources() {
        previewActive = false;
    }

    /** What the camera would deliver: decoded text while the preview runs; SINGLE mode then stops the preview. */
    void decode(String text) {
        if (!previewActive || decodeCallback == null) return;
        if (scanMode == ScanMode.SINGLE) previewActive = false;
        // Runs on the caller's thread and always reports QR_CODE, whatever formats were set; the
        // library calls back on a decoder thread.
        decodeCallback.onDecoded(new Result(text, null, null, BarcodeFormat.QR_CODE));
    }
}

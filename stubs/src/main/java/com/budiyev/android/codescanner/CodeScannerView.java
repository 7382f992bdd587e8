// Stand-in for the code-scanner library's CodeScannerView: an empty frame in place of the camera preview; decode(text)
// is how a run hands a scanned text to the CodeScanner bound to this view.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout {
    private CodeScanner codeScanner;

    public CodeScannerView(Context context) {
        super(context);
    }

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setCodeScanner(CodeScanner codeScanner) {
        this.codeScanner = codeScanner;
    }

    /**
     * A test hook the library's view does not have; the real view only shows the camera preview.
     */
    public void decode(String text) {
        if (codeScanner != null) codeScanner.decode(text);
    }
}

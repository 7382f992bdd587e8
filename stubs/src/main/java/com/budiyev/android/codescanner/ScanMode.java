// Stand-in for the code-scanner library's ScanMode: SINGLE stops after one decode.
package com.budiyev.android.codescanner;

public enum ScanMode {
    SINGLE, CONTINUOUS, PREVIEW
}

/*
 * Portrait-named subclass that adds nothing to the library's barcode CaptureActivity.
 */
package com.dortaren.ezypos_prod.activities;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityPotrait extends CaptureActivity {
}

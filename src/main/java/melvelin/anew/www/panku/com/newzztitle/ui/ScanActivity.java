/*
 * Uses the barcode library's CaptureActivity scanning screen unchanged, adding no behavior of its
 * own.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

public class ScanActivity extends CaptureActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

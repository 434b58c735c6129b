// Stand-in for the barcode scanner's ScannerView (not in the served dm7 1.9.8 library): the
// served ZXingScannerView, under the name the layouts and screens use.
package me.dm7.barcodescanner.view;

import android.content.Context;
import android.util.AttributeSet;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerView extends ZXingScannerView {
    public ScannerView(Context context) {
        super(context);
    }

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

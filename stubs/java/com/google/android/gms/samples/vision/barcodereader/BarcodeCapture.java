// Stand-in for the barcode scanner library's BarcodeCapture fragment
// (com.google.android.gms.samples.vision.barcodereader): this machine has no camera, so nothing is
// scanned from a preview; a barcode read by other means is handed in through deliver(Barcode)
// (stand-in only), which passes it to the retriever when it has one of the formats asked for.
package com.google.android.gms.samples.vision.barcodereader;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.vision.barcode.Barcode;

import xyz.belvi.mobilevisionbarcodescanner.BarcodeRetriever;

public class BarcodeCapture extends Fragment {

    private BarcodeRetriever retriever;
    private int barcodeFormat = Barcode.ALL_FORMATS;
    private boolean autoFocus;
    private int cameraFacing;
    private boolean showDrawRect;
    private boolean supportMultipleScan;
    private boolean touchAsCallback;
    private boolean showFlash;
    private boolean shouldShowText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // the camera preview's place
        FrameLayout preview = new FrameLayout(inflater.getContext());
        preview.setBackgroundColor(Color.DKGRAY);
        return preview;
    }

    public void setRetrieval(BarcodeRetriever retriever) {
        this.retriever = retriever;
    }

    public BarcodeCapture setBarcodeFormat(int barcodeFormat) {
        this.barcodeFormat = barcodeFormat;
        return this;
    }

    public BarcodeCapture shouldAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
        return this;
    }

    public BarcodeCapture setCameraFacing(int cameraFacing) {
        this.cameraFacing = cameraFacing;
        return this;
    }

    public BarcodeCapture setShowDrawRect(boolean showDrawRect) {
        this.showDrawRect = showDrawRect;
        return this;
    }

    public BarcodeCapture setSupportMultipleScan(boolean supportMultipleScan) {
        this.supportMultipleScan = supportMultipleScan;
        return this;
    }

    public BarcodeCapture setTouchAsCallback(boolean touchAsCallback) {
        this.touchAsCallback = touchAsCallback;
        return this;
    }

    public BarcodeCapture setShowFlash(boolean showFlash) {
        this.showFlash = showFlash;
        return this;
    }

    public BarcodeCapture setShouldShowText(boolean shouldShowText) {
        this.shouldShowText = shouldShowText;
        return this;
    }

    /**
     * Stand-in only: a barcode seen by the (absent) camera. A detector set to other formats does
     * not see it.
     */
    public void deliver(Barcode barcode) {
        if (retriever == null) {
            return;
        }
        if (barcodeFormat != Barcode.ALL_FORMATS && (barcode.format & barcodeFormat) == 0) {
            return;
        }
        retriever.onRetrieved(barcode);
    }
}

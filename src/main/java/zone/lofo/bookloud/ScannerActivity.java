/*
 * Opens a single-scan barcode camera and returns the first accepted value to the caller as a
 * "message" extra with RESULT_OK. An optional "format" extra, matched without regard to case,
 * selects EAN-13 or QR mode. That choice sets the scan format, the title and instruction text, and
 * how onRetrieved filters results. Cancel and a failed read close the screen without setting a
 * result.
 */
package zone.lofo.bookloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.samples.vision.barcodereader.BarcodeCapture;
import com.google.android.gms.samples.vision.barcodereader.BarcodeGraphic;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.List;

import xyz.belvi.mobilevisionbarcodescanner.BarcodeRetriever;

public class ScannerActivity extends AppCompatActivity implements BarcodeRetriever {

    private int format_all = 0;
    private int format_ean_13 = Barcode.EAN_13;
    private int format_qrcode = Barcode.QR_CODE;
    /**
     * Defaults to "ean13", so with no "format" extra the digit filter in onRetrieved still
     * applies, while the layout's own title and instruction stay.
     */
    private String type = "ean13";


    @BindView(R.id.scanInstruction)
    TextView scanInstruction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        ButterKnife.bind(this);
        // The cast and the next call expect a BarcodeCapture fragment with id barcode in this
        // layout.
        BarcodeCapture barcodeCapture = (BarcodeCapture) getSupportFragmentManager().findFragmentById(R.id.barcode);
        barcodeCapture.setRetrieval(this);
        barcodeCapture.shouldAutoFocus(true)
                .setCameraFacing(0)
                .setShowDrawRect(true)
                .setSupportMultipleScan(false)
                .setTouchAsCallback(false)
                .setShowFlash(false)
                .setShouldShowText(true);

        if (getIntent().hasExtra("format")) {
            if (getIntent().getStringExtra("format").equalsIgnoreCase("ean13")) {
                type = "ean13";
                barcodeCapture.setBarcodeFormat(format_ean_13);
                this.setTitle(getString(R.string.title_activity_barcode_scanner));
                scanInstruction.setText(getString(R.string.barcode_scanner_info));
            } else if (getIntent().getStringExtra("format").equalsIgnoreCase("qrcode")) {
                type = "qrcode";
                barcodeCapture.setBarcodeFormat(format_qrcode);
                this.setTitle(getString(R.string.title_activity_qrcode_scanner));
                scanInstruction.setText(getString(R.string.qrcode_scanner_info));
            } else {
                // An unknown value such as "upc" sets format_all but leaves type as "ean13", so
                // only values of 10 to 13 digits are still returned.
                barcodeCapture.setBarcodeFormat(format_all);
            }
        }

    }

    @Override
    public void onRetrieved(Barcode barcode) {
        // The match is against the whole value. "9780306406157" (13 digits) is returned, while
        // "978-0306406157" or a URL is ignored and scanning continues.
        if (type.equalsIgnoreCase("ean13")) {
            // Only accept ISBN-like values of 10 to 13 digits
            if (!barcode.displayValue.isEmpty() && barcode.displayValue.matches("[0-9]{10,13}")) {
                Intent intent = new Intent();
                intent.putExtra("message", barcode.displayValue);
                // Setting the result before finish() is what lets the caller read the value.
                setResult(RESULT_OK, intent);
                finish();
            }
        } else if (type.equalsIgnoreCase("qrcode")) {
            // QR mode returns any decoded text unchanged, with no check on its content.
            Intent intent = new Intent();
            intent.putExtra("message", barcode.displayValue);
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    /**
     * Left empty; multiple scanning is turned off in onCreate.
     */
    @Override
    public void onRetrievedMultiple(Barcode barcode, List<BarcodeGraphic> list) {
    }

    @Override
    public void onBitmapScanned(SparseArray<Barcode> sparseArray) {
    }

    @Override
    public void onRetrievedFailed(String s) {
        // Closes without setResult, so the caller gets RESULT_CANCELED and no "message" extra.
        Log.i("cococo", "Barcode read failed");
        finish();
    }

    @Override
    public void onPermissionRequestDenied() {
    }

    @OnClick(R.id.cancel_barcode_scan_button)
    public void onViewClicked() {
        finish();
    }
}

// Stand-in for the barcode scanner library's BarcodeGraphic
// (com.google.android.gms.samples.vision.barcodereader): the app only names the type in a callback.
package com.google.android.gms.samples.vision.barcodereader;

public class BarcodeGraphic {
}

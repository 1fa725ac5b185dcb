// Stand-in for ML Kit's Play services code scanner, an optional Play services module.
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;

public interface GmsBarcodeScanner extends OptionalModuleApi {
    Task<Barcode> startScan();
}

// Stand-in for ML Kit's code scanner options: the barcode formats to look for.
package com.google.mlkit.vision.codescanner;

public final class GmsBarcodeScannerOptions {
    final int formats;

    private GmsBarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public static final class Builder {
        private int formats;

        public Builder setBarcodeFormats(int format) {
            formats = format;
            return this;
        }

        /** Zoom is the camera's business; a still frame has nothing to zoom. */
        public Builder enableAutoZoom() {
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions(formats);
        }
    }
}

// Stand-in for ML Kit's code scanner and the camera behind it. The camera frame is the image file
// named by the system property "camera.frame", decoded with ZXing for the options' formats. With
// no such property the person closed the scanner: the task is cancelled. A frame with no code
// in it fails the task.
package com.google.mlkit.vision.codescanner;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public final class GmsBarcodeScanning {
    private GmsBarcodeScanning() {}

    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return () -> {
            String frame = System.getProperty("camera.frame");
            if (frame == null) return Tasks.forCanceled();
            try {
                return Tasks.forResult(new Barcode(decode(new File(frame), options.formats)));
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        };
    }

    private static String decode(File frame, int formats) throws Exception {
        BufferedImage image = ImageIO.read(frame);
        if (image == null) throw new IOException("Camera frame is not an image: " + frame);
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        Set<BarcodeFormat> wanted = EnumSet.noneOf(BarcodeFormat.class);
        if ((formats & Barcode.FORMAT_QR_CODE) != 0) wanted.add(BarcodeFormat.QR_CODE);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(Map.of(DecodeHintType.POSSIBLE_FORMATS, wanted));
        return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
            new RGBLuminanceSource(width, height, pixels)))).getText();
    }
}

/*
 * Tests LPBrowserQrScanner by drawing a 200 by 200 picture into a temporary PNG, storing its path
 * in the camera.frame property, starting a scan and idling the main looper. Each start is expected
 * to send a progress line and then one result or error as Unity log lines. Since lines() keeps
 * every earlier line, repeat scans are checked on the tail with subList.
 */
package com.selnoria.ludopanda.linkqr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selnoria.ludopanda.UnityLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LPBrowserQrScannerTest {
    private static final String LINK = "https://ludopanda.com/link?code=ABC123";
    private static final String PROGRESS = "LinkQr.OnQrProgress(Preparing the QR scanner. First use may download a "
        + "Google Play services module; keep internet connected.)";
    private static final String UNAVAILABLE = "LinkQr.OnQrError(Scanner unavailable. Connect to the internet, "
        + "update Google Play services, or enter the browser code manually.)";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void closeCamera() {
        // Clearing the property keeps one test's frame out of the next.
        System.clearProperty("camera.frame");
    }

    /** Points the camera at a picture: a QR code of text, or a blank page when text is null. */
    private void cameraSees(String text) throws Exception {
        // BitMatrix(200) is all unset, which draws a white page with no code.
        BitMatrix matrix = text == null ? new BitMatrix(200) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++) {
            // Set modules become black pixels and unset ones white; get takes the column first.
            for (int x = 0; x < 200; x++) image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        }
        File frame = File.createTempFile("frame", ".png");
        frame.deleteOnExit();
        ImageIO.write(image, "png", frame);
        System.setProperty("camera.frame", frame.getPath());
    }

    private List<String> scan() {
        LPBrowserQrScanner.start(activity, "LinkQr");
        shadowOf(Looper.getMainLooper()).idle();
        return UnityLog.lines();
    }

    @Test
    public void scansLinkFromCameraFrame() throws Exception {
        cameraSees(LINK);
        assertEquals(List.of(PROGRESS, "LinkQr.OnQrResult(" + LINK + ")"), scan());
        assertEquals(List.of(PROGRESS, "LinkQr.OnQrResult(" + LINK + ")"), scan().subList(2, 4));
    }

    @Test
    public void closedScannerAndFrameWithoutCodeAreErrors() throws Exception {
        // With no frame property set, the expected answer is the cancelled error.
        assertEquals(List.of(PROGRESS,
            "LinkQr.OnQrError(Scan cancelled. You can scan again or enter the code manually.)"), scan());

        cameraSees(null);
        assertEquals(List.of(PROGRESS, UNAVAILABLE), scan().subList(2, 4));
    }

    @Test
    public void cancelSilencesPendingScanButStaleCancelDoesNot() throws Exception {
        cameraSees(LINK);
        LPBrowserQrScanner.start(activity, "LinkQr");
        // Cancelling the same receiver before the looper runs leaves only the progress line.
        LPBrowserQrScanner.cancel("LinkQr");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(PROGRESS), UnityLog.lines());

        LPBrowserQrScanner.start(activity, "LinkQr");
        // Cancelling another receiver name leaves the LinkQr scan running, so its result arrives.
        LPBrowserQrScanner.cancel("OtherScreen");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(PROGRESS, PROGRESS, "LinkQr.OnQrResult(" + LINK + ")"), UnityLog.lines());
    }
}

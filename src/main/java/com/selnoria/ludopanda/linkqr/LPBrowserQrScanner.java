/*
 * Runs the Google Play services QR code scanner for a Unity receiver object and reports back
 * through UnitySendMessage calls named OnQrProgress, OnQrResult and OnQrError. start records the
 * receiver as the active one, then on the UI thread asks the module installer to make sure the
 * scanner module is present. Whichever install callback first reports readiness launches the scan,
 * and whichever first reports failure sends an error. The static activeReceiver is checked before
 * each message is sent, so cancel, or a later start with another receiver, silences callbacks
 * still pending for the old one.
 */
package com.selnoria.ludopanda.linkqr;

import android.app.Activity;

import com.google.android.gms.common.moduleinstall.InstallStatusListener;
import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.android.gms.common.moduleinstall.ModuleInstallClient;
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest;
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LPBrowserQrScanner {
    /**
     * Name of the Unity object whose scan is current, or empty when none is. It is volatile
     * because it is written on the calling thread and read on the UI thread and in task callbacks.
     */
    private static volatile String activeReceiver = "";

    private LPBrowserQrScanner() {}

    /**
     * Results arrive only as messages to the receiver. The receiver is stored before the runnable
     * is posted, so if start is called again with another receiver first, this runnable returns at
     * its check without doing anything. The receiver must not be null, since equals is called on
     * it.
     */
    public static void start(final Activity activity, final String receiver) {
        activeReceiver = receiver;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (!receiver.equals(activeReceiver)) return;
                try {
                    GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
                            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                            .enableAutoZoom()
                            .build();
                    final GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(activity, options);
                    final ModuleInstallClient modules = ModuleInstall.getClient(activity);
                    // Readiness or failure can be reported both by the status listener and by the
                    // task callbacks. This flag lets only the first of them act, so the scanner is
                    // launched at most once and no error follows a launch.
                    final AtomicBoolean handedOff = new AtomicBoolean(false);
                    final InstallStatusListener listener = new InstallStatusListener() {
                        @Override public void onInstallStatusUpdated(ModuleInstallStatusUpdate update) {
                            int status = update.getInstallState();
                            if (status == ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED) {
                                modules.unregisterListener(this);
                                if (handedOff.compareAndSet(false, true)) launch(scanner, receiver);
                            } else if (status == ModuleInstallStatusUpdate.InstallState.STATE_CANCELED || status == ModuleInstallStatusUpdate.InstallState.STATE_FAILED) {
                                modules.unregisterListener(this);
                                if (handedOff.compareAndSet(false, true)) fail(receiver);
                            }
                        }
                    };
                    UnityPlayer.UnitySendMessage(
                            receiver,
                            "OnQrProgress",
                            "Preparing the QR scanner. First use may download a Google Play services module; keep internet connected.");
                    modules.installModules(ModuleInstallRequest.newBuilder().addApi(scanner).setListener(listener).build())
                            .addOnSuccessListener(new OnSuccessListener<ModuleInstallResponse>() {
                                @Override public void onSuccess(ModuleInstallResponse response) {
                                    // The launch happens here only when the modules were already
                                    // installed; otherwise it waits for the listener to see
                                    // STATE_COMPLETED.
                                    if (response.areModulesAlreadyInstalled()) {
                                        modules.unregisterListener(listener);
                                        if (handedOff.compareAndSet(false, true)) launch(scanner, receiver);
                                    }
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override public void onFailure(Exception error) {
                                    modules.unregisterListener(listener);
                                    if (handedOff.compareAndSet(false, true)) fail(receiver);
                                }
                            });
                } catch (Exception error) {
                    // Any exception while building the options, clients or install request is
                    // reported as the same generic error.
                    fail(receiver);
                }
            }
        });
    }

    /**
     * The field is cleared only when the name matches, so a stale cancel from an earlier receiver
     * cannot stop a newer scan. The scanner itself is not stopped; later callbacks see the
     * mismatch and send nothing.
     */
    public static void cancel(String receiver) {
        if (receiver.equals(activeReceiver)) activeReceiver = "";
    }

    private static void fail(String receiver) {
        // The error is dropped when the scan was cancelled or replaced by another receiver.
        if (!receiver.equals(activeReceiver)) return;
        UnityPlayer.UnitySendMessage(
                receiver,
                "OnQrError",
                "Scanner unavailable. Connect to the internet, update Google Play services, or enter the browser code manually.");
    }

    private static void launch(final GmsBarcodeScanner scanner, final String receiver) {
        if (!receiver.equals(activeReceiver)) return;
        try {
            scanner.startScan()
                    .addOnSuccessListener(new OnSuccessListener<Barcode>() {
                        @Override public void onSuccess(Barcode barcode) {
                            // A null raw value is sent as an empty string, so Unity always
                            // receives a string.
                            if (!receiver.equals(activeReceiver)) return;
                            String value = barcode.getRawValue();
                            UnityPlayer.UnitySendMessage(receiver, "OnQrResult", value == null ? "" : value);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override public void onFailure(Exception error) {
                            if (!receiver.equals(activeReceiver)) return;
                            UnityPlayer.UnitySendMessage(
                                    receiver,
                                    "OnQrError",
                                    "Scanner unavailable. Connect to the internet, update Google Play services, or enter the browser code manually.");
                        }
                    })
                    .addOnCanceledListener(new OnCanceledListener() {
                        @Override public void onCanceled() {
                            // When the user backs out of the scanner, this is reported through
                            // OnQrError with its own message rather than through a separate
                            // callback.
                            if (!receiver.equals(activeReceiver)) return;
                            UnityPlayer.UnitySendMessage(
                                    receiver,
                                    "OnQrError",
                                    "Scan cancelled. You can scan again or enter the code manually.");
                        }
                    });
        } catch (Exception error) {
            // If startScan throws synchronously, the receiver gets the same generic error as for a
            // failed install.
            fail(receiver);
        }
    }
}

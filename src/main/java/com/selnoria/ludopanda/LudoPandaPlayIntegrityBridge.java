/*
 * Gets a Play Integrity standard token for a Unity caller. It checks the inputs, prepares a token
 * provider for the cloud project number, then requests a token bound to the request hash. The
 * token goes to the Unity object's OnPlayIntegrityToken method. Every failure goes to
 * OnPlayIntegrityError as a short string: a stage code, optionally followed by an exception class
 * name and a trimmed message. Each stage is logged with the milliseconds elapsed since entry. Only
 * the lengths of the hash and the token are logged.
 */
package com.selnoria.ludopanda;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.unity3d.player.UnityPlayer;

public final class LudoPandaPlayIntegrityBridge {
    private static final String TAG = "LudoPandaIntegrity";

    private LudoPandaPlayIntegrityBridge() {
    }

    /**
     * Returns once the prepare call has been started. The outcome reaches Unity later through the
     * task listeners.
     */
    public static void requestToken(
        Activity activity,
        long cloudProjectNumber,
        String requestHash,
        String unityObjectName
    ) {
        if (activity == null) {
            sendError(unityObjectName, "activity_null");
            return;
        }

        // Zero and negative project numbers are rejected before any Play call is made.
        if (cloudProjectNumber <= 0L) {
            sendError(unityObjectName, "cloud_project_number_invalid");
            return;
        }

        // A whitespace-only hash is rejected, but a valid hash is passed on untrimmed.
        if (requestHash == null || requestHash.trim().isEmpty()) {
            sendError(unityObjectName, "request_hash_missing");
            return;
        }

        try {
            final long startedAt = System.currentTimeMillis();
            Log.i(TAG, "stage=bridge_enter project=" + cloudProjectNumber + " requestHashLen=" + requestHash.length());
            // The application context is used, so the manager does not keep the activity alive.
            StandardIntegrityManager manager = IntegrityManagerFactory.createStandard(activity.getApplicationContext());
            StandardIntegrityManager.PrepareIntegrityTokenRequest prepareRequest =
                StandardIntegrityManager.PrepareIntegrityTokenRequest
                    .builder()
                    .setCloudProjectNumber(cloudProjectNumber)
                    .build();
            Log.i(TAG, "stage=prepare_start elapsedMs=" + (System.currentTimeMillis() - startedAt));

            // The token is requested only inside the prepare success listener. The second step
            // needs the provider that the first step returns.
            manager.prepareIntegrityToken(prepareRequest)
                .addOnSuccessListener(integrityTokenProvider -> {
                    Log.i(TAG, "stage=prepare_success elapsedMs=" + (System.currentTimeMillis() - startedAt));
                    try {
                        StandardIntegrityManager.StandardIntegrityTokenRequest request =
                            StandardIntegrityManager.StandardIntegrityTokenRequest
                                .builder()
                                .setRequestHash(requestHash)
                                .build();
                        Log.i(TAG, "stage=request_start elapsedMs=" + (System.currentTimeMillis() - startedAt));

                        integrityTokenProvider.request(request)
                            .addOnSuccessListener(response -> {
                                Log.i(TAG, "stage=request_success elapsedMs=" + (System.currentTimeMillis() - startedAt));
                                String token = response.token();
                                // A successful response with a null or empty token is still
                                // reported as an error.
                                if (token == null || token.isEmpty()) {
                                    sendError(unityObjectName, "token_empty");
                                    return;
                                }
                                Log.i(TAG, "stage=unity_token_send tokenLen=" + token.length() + " elapsedMs=" + (System.currentTimeMillis() - startedAt));
                                UnityPlayer.UnitySendMessage(
                                    safeObjectName(unityObjectName),
                                    "OnPlayIntegrityToken",
                                    token
                                );
                            })
                            .addOnFailureListener(error -> {
                                Log.e(TAG, "stage=request_failure type=" + error.getClass().getSimpleName() + " message=" + safeMessage(error) + " elapsedMs=" + (System.currentTimeMillis() - startedAt));
                                // For example, an ApiException with the message "-12" gives
                                // "request_failed:ApiException:-12".
                                sendError(unityObjectName, "request_failed:" + error.getClass().getSimpleName() + ":" + safeMessage(error));
                            });
                    } catch (Throwable t) {
                        sendError(unityObjectName, "request_exception:" + t.getClass().getSimpleName() + ":" + safeMessage(t));
                    }
                })
                .addOnFailureListener(error -> {
                    Log.e(TAG, "stage=prepare_failure type=" + error.getClass().getSimpleName() + " message=" + safeMessage(error) + " elapsedMs=" + (System.currentTimeMillis() - startedAt));
                    sendError(unityObjectName, "prepare_failed:" + error.getClass().getSimpleName() + ":" + safeMessage(error));
                });
        } catch (Throwable t) {
            sendError(unityObjectName, "bridge_exception:" + t.getClass().getSimpleName() + ":" + safeMessage(t));
        }
    }

    /**
     * A null error code is sent as "unknown". Unlike the photo picker, Unity is called directly
     * here, not through reflection.
     */
    private static void sendError(String unityObjectName, String error) {
        Log.e(TAG, "stage=unity_error_send error=" + (error == null ? "unknown" : error));
        UnityPlayer.UnitySendMessage(
            safeObjectName(unityObjectName),
            "OnPlayIntegrityError",
            error == null ? "unknown" : error
        );
    }

    /**
     * A null or blank name falls back to a fixed default object name, so errors still have a
     * receiver.
     */
    private static String safeObjectName(String unityObjectName) {
        return unityObjectName == null || unityObjectName.trim().isEmpty()
            ? "LudoPandaPlayIntegrityGateRuntime"
            : unityObjectName;
    }

    /**
     * Returns "" when there is no message and keeps at most the first 240 characters. A
     * 300-character message is cut to 240.
     */
    private static String safeMessage(Throwable t) {
        if (t == null || t.getMessage() == null) {
            return "";
        }
        String message = t.getMessage();
        return message.length() > 240 ? message.substring(0, 240) : message;
    }
}

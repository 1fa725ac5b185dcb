/*
 * Tests LudoPandaPlayIntegrityBridge.requestToken by idling the main looper after each call and
 * reading the Unity log lines it sends. The success case decodes the token as URL-safe Base64 and
 * expects the decoded text to carry the package name, project number and request hash as quoted
 * fields. The other cases check the error code for each bad argument and for a request refused
 * with an exception.
 */
package com.selnoria.ludopanda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LudoPandaPlayIntegrityBridgeTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private List<String> request(Activity on, long project, String hash, String object) {
        LudoPandaPlayIntegrityBridge.requestToken(on, project, hash, object);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns every line so far, so successive calls in one test accumulate in call order.
        return UnityLog.lines();
    }

    @Test
    public void sendsTokenBoundToProjectAndHash() {
        List<String> lines = request(activity, 424242L, "c2hhMjU2OmFiYw", "Gate");

        assertEquals(1, lines.size());
        String prefix = "Gate.OnPlayIntegrityToken(";
        assertTrue(lines.get(0), lines.get(0).startsWith(prefix));
        String token = lines.get(0).substring(prefix.length(), lines.get(0).length() - 1);
        String payload = new String(Base64.decode(token, Base64.URL_SAFE), StandardCharsets.UTF_8);
        assertTrue(payload, payload.contains("\"requestPackageName\":\"com.selnoria.ludopanda\""));
        assertTrue(payload, payload.contains("\"cloudProjectNumber\":424242"));
        assertTrue(payload, payload.contains("\"requestHash\":\"c2hhMjU2OmFiYw\""));
    }

    @Test
    public void badArgumentsGiveCodesToDefaultReceiverWhenUnnamed() {
        request(null, 1L, "h", "Gate");
        // Project numbers 0 and -5 are both invalid; a blank or null receiver falls back to
        // LudoPandaPlayIntegrityGateRuntime, and with a valid project a blank hash reports
        // request_hash_missing.
        request(activity, 0L, "h", "Gate");
        request(activity, -5L, "h", " ");
        List<String> lines = request(activity, 7L, "   ", null);

        assertEquals(List.of(
            "Gate.OnPlayIntegrityError(activity_null)",
            "Gate.OnPlayIntegrityError(cloud_project_number_invalid)",
            "LudoPandaPlayIntegrityGateRuntime.OnPlayIntegrityError(cloud_project_number_invalid)",
            "LudoPandaPlayIntegrityGateRuntime.OnPlayIntegrityError(request_hash_missing)"), lines);
    }

    @Test
    public void refusedRequestGivesRequestFailedCode() {
        // 501 characters is one over the limit; the code is request_failed, the exception's simple
        // class name and its message, joined by colons.
        List<String> lines = request(activity, 7L, "h".repeat(501), "Gate");

        assertEquals(List.of("Gate.OnPlayIntegrityError(request_failed:IllegalArgumentException:"
            + "Request hash is longer than 500 characters.)"), lines);
    }
}

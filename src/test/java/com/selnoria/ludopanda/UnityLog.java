package com.selnoria.ludopanda;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** The UnitySendMessage lines that the Unity stand-in wrote to the log, oldest first. */
public final class UnityLog {
    private UnityLog() {}

    /**
     * Runs the main thread until more than count lines were sent, or 10 s pass, since work off
     * the main thread answers there.
     */
    public static List<String> awaitMoreThan(int count) {
        long deadline = System.currentTimeMillis() + 10_000L;
        do shadowOf(Looper.getMainLooper()).idle();
        while (lines().size() == count && System.currentTimeMillis() < deadline);
        return lines();
    }

    public static List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) lines.add(item.msg);
        return lines;
    }
}

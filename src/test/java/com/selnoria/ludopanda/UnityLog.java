package com.selnoria.ludopanda;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** The UnitySendMessage lines that the Unity stand-in wrote to the log, oldest first. */
public final class UnityLog {
    private UnityLog() {}

    public static List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) lines.add(item.msg);
        return lines;
    }
}

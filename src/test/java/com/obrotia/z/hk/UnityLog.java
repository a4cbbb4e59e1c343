package com.obrotia.z.hk;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** What Unity received (the stand-in logs it under "Unity"), and waiting on background work. */
public class UnityLog {

    /** The newest message to Unity that starts with prefix, waiting up to 5 s for it. */
    public static String await(String prefix) throws InterruptedException {
        // 500 rounds of 10 ms give the five seconds; the main looper is idled first in each round
        // so posted callbacks can log.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
            // Scans newest first, so the latest match is returned.
            for (int j = logs.size() - 1; j >= 0; j--) {
                if (logs.get(j).msg.startsWith(prefix)) {
                    return logs.get(j).msg;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Unity got no " + prefix);
    }

    /** How many messages Unity received. */
    public static int count() {
        return ShadowLog.getLogsForTag("Unity").size();
    }

    /** The newest line logged under tag. */
    public static String last(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    /** Lets background threads end and the main-thread callbacks they post run. */
    public static void settle() throws InterruptedException {
        // Waits a fixed 30 rounds of 10 ms, about 0.3 s, for nothing in particular.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }
}

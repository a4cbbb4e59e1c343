/*
 * Checks under Robolectric that Restart.restart schedules an RTC alarm that relaunches
 * MainActivity after a delay, finishes the activity and kills the process.
 */
package com.obrotia.restartapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Process;

import com.obrotia.z.hk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class RestartTest {

    @Test
    public void restartSchedulesLaunchThenEndsProcess() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Each pair is the delay passed in and the delay expected: 500 stays 500, while 0 becomes
        // 1000.
        int[][] delays = {{500, 500}, {0, 1000}};
        for (int[] delay : delays) {
            long before = System.currentTimeMillis();
            Restart.getInstance().restart(delay[0]);
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
            assertEquals(AlarmManager.RTC, alarm.type);
            // The trigger time must lie between the time before the call and the time after it,
            // each plus the expected delay, which allows for time passing inside restart.
            assertTrue(alarm.triggerAtTime >= before + delay[1] && alarm.triggerAtTime <= System.currentTimeMillis() + delay[1]);
            assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        assertTrue(activity.isFinishing());
        // The process killed must be the test's own, found through Process.myPid.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}

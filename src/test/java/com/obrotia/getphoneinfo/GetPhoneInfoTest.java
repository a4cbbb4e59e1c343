/*
 * Robolectric tests for GetPhoneInfo and TestActivity. Each test sets up battery, memory or
 * activity state, calls the code, and then reads back what was logged through UnityLog's await and
 * last.
 */
package com.obrotia.getphoneinfo;

import static com.obrotia.z.hk.UnityLog.await;
import static com.obrotia.z.hk.UnityLog.last;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TextView;

import com.obrotia.z.hk.MainActivity;
import com.obrotia.z.hk.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetPhoneInfoTest {

    @Test
    public void batteryCpuAndMemoryReachUnity() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A sticky ACTION_BATTERY_CHANGED broadcast with level 57 is the value getBattary must
        // return.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3L << 30 bytes is 3 GiB; divided by 1048576 it is the 3072 the messages must carry.
        memory.availMem = 3L << 30;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        assertEquals(57, GetPhoneInfo.getInstance().getBattary(false));
        GetPhoneInfo.getInstance().GetAvailableMemory();
        assertEquals("U3D.GetMemoryResuit: 3072", await("U3D.GetMemoryResuit"));
        GetPhoneInfo.getInstance().getCpuInfo(true);
        // The CPU message is JSON after its prefix, so the prefix is cut off before parsing. Its
        // memorySize must match the 3072 set above.
        JSONObject cpu = new JSONObject(await("U3D.GetCPUresuit: ").substring("U3D.GetCPUresuit: ".length()));
        assertFalse(cpu.getString("cpuModel").isEmpty());
        assertTrue(cpu.has("cpuVender"));
        assertEquals("3072", cpu.getString("memorySize"));
    }

    @Test
    public void testActivityShowsItsLineAndLogsFallbackJson() throws Exception {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        // The TextView must show the activity's fixed text followed by a newline.
        assertEquals("dasdasdasdsd\n", ((TextView) activity.findViewById(R.id.tv)).getText().toString());
        // The JSON logged under the px tag at start-up must carry the fallback values Null and
        // N/A.
        JSONObject cpu = new JSONObject(last("px"));
        assertEquals("Null", cpu.getString("cpuModel"));
        assertEquals("N/A", cpu.getString("cpuVender"));
    }
}

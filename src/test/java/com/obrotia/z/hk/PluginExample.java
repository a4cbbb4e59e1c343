/*
 * Drives the plug-in as the game would. The environment is prepared first (log echo, billing, a
 * sticky battery broadcast), then one activity is launched. Each -Dcalls entry is then parsed into
 * a method and typed arguments, invoked by reflection in order, and its result printed.
 * UnityLog.settle runs after the launch and after every call, so background work and posted
 * callbacks finish before the next step.
 */
package com.obrotia.z.hk;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import com.obrotia.getphoneinfo.GetPhoneInfo;
import com.obrotia.restartapp.Restart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

/**
 * Does Unity's part under Robolectric: launches the player activity (or -Dactivity), then makes
 * each call of -Dcalls ("Name arg arg;GetPhoneInfo.name arg;Restart.name arg") by name, as the
 * game's scripts do. The README's example command runs it; plain `mvn test` does not.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        BillingTest.playStore();
        // A missing or unparsable -Dbattery gives level 100.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, Integer.getInteger("battery", 100)));
        Class<? extends Activity> start = Class.forName(System.getProperty("activity", MainActivity.class.getName()))
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start).setup().get();
        UnityLog.settle();

        // An empty -Dcalls splits to one empty entry, which is skipped, as are entries from
        // doubled or trailing semicolons.
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] words = call.trim().split(" ", 2);
            if (words[0].isEmpty()) {
                continue;
            }
            String[] name = words[0].split("\\.");
            // A bare name targets the activity; any prefix other than GetPhoneInfo goes to
            // Restart.
            Object target = name.length == 1 ? activity
                    : "GetPhoneInfo".equals(name[0]) ? GetPhoneInfo.getInstance() : Restart.getInstance();
            Method method = null;
            // Only methods declared on that exact class are searched; among overloads the last
            // match wins, and no match leaves null.
            for (Method candidate : target.getClass().getDeclaredMethods()) {
                if (candidate.getName().equals(name[name.length - 1])) {
                    method = candidate;
                }
            }
            Class<?>[] types = method.getParameterTypes();
            // The limit lets the last parameter keep its spaces: for (int, String), "3 a b" gives
            // 3 and "a b".
            String[] given = words.length == 1 ? new String[0] : words[1].split(" ", types.length);
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Boolean.valueOf is true only for "true" in any case; other parameter types get
                // the raw string.
                args[i] = types[i] == int.class ? Integer.valueOf(given[i])
                        : types[i] == boolean.class ? Boolean.valueOf(given[i]) : given[i];
            }
            method.setAccessible(true);
            System.out.println(call.trim() + " -> " + method.invoke(target, args));
            UnityLog.settle();
        }
    }
}

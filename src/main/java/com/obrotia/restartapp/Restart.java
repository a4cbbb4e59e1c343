/*
 * Restarts the running Unity app by scheduling its own launch intent with AlarmManager, then
 * finishing the activity and killing the process. UnityPlayer is reached only through reflection,
 * so this class needs no compile-time dependency on it. The constructor looks up currentActivity
 * and UnitySendMessage once, and getActivity reads and caches the activity. getInstanceInActivity
 * returns null until getInstance has created the singleton.
 */
package com.obrotia.restartapp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Restart {

    private final static String TAG = "restart";

    private static Restart _instance;

    public Activity _activity;

    private Class<?> _unityPlayerClass;

    private Field _unityPlayerActivityField;

    private Method _unitySendMessageMethod;

    public static Restart getInstanceInActivity() {
        return _instance;
    }

    public static Restart getInstance() {
        if (_instance == null) {
            _instance = new Restart();
        }
        return _instance;
    }


    /**
     * Each failed lookup is logged at info level and leaves that field, and every later one, null;
     * construction still completes.
     */
    private Restart() {
        try {
            // Cache the UnityPlayer class, its currentActivity field and UnitySendMessage method
            _unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            _unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
            _unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", new Class[]{String.class, String.class, String.class});
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "could not find UnityPlayer class: " + e.getMessage());
        } catch (NoSuchFieldException e) {
            Log.i(TAG, "could not find currentActivity field: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.i(TAG, "could not find UnityPlayer class: " + e.getMessage());
        } catch (Exception e) {
            Log.i(TAG, "unkown exception occurred locating getActivity(): " + e.getMessage());
        }

        // Reads the activity right away so it is cached before restart needs it.
        getActivity();
    }

    /**
     * currentActivity is static, so the object passed to Field.get is ignored. A non-null result
     * is cached for good, while a null result is read again on the next call. The constructor's
     * field lookup must have succeeded.
     */
    public Activity getActivity() {
        if (_activity == null) {
            try {
                _activity = (Activity) _unityPlayerActivityField.get(_unityPlayerClass);
            } catch (IllegalArgumentException e) {
                Log.i(TAG, "error getting currentActivity: " + e.getMessage());
            } catch (IllegalAccessException e){
                Log.i(TAG, "error getting currentActivity: " + e.getMessage());
            }
        }

        return _activity;
    }

    public void restart(int delay) {
        // delay in milliseconds, defaults to 1000
        if (delay <= 0) {
            delay = 1000;
        }

        Intent mStartActivity = getActivity().getPackageManager()
                .getLaunchIntentForPackage(getActivity().getPackageName());

        PendingIntent mPendingIntent =
                PendingIntent.getActivity(getActivity(), 0, mStartActivity,
                        PendingIntent.FLAG_IMMUTABLE);

        AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

        // RTC alarms use wall-clock time and do not wake a sleeping device. The alarm is held by
        // the system, which is why it must be set before finish and killProcess and why it still
        // fires after this process is gone.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, mPendingIntent);

        getActivity().finish();
        Process.killProcess(Process.myPid());
    }
}

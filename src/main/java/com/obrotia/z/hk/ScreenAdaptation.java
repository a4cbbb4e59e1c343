/*
 * Reads how the display's cutout and rounded corners cut into the drawing area, and whether the
 * screen is unusually tall. StartScreenAdapation returns the cutout's safe insets as a JSON
 * string, GetCircularBeadpx returns the largest corner radius, and isAllScreenDevice compares the
 * long and short sides of the full display. The first two log their result under the "unity" tag
 * only when isDebug is set. None of the methods keep state between calls, so they can be called in
 * any order.
 */
package com.obrotia.z.hk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.RoundedCorner;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全面屏适配: what a notched or rounded screen takes from the game's drawing area, read from the
 * activity's display.
 */
public class ScreenAdaptation {

    /**
     * The display cutout's safe insets in px, as {"left":L,"top":T,"right":R,"bottom":B}. All 0
     * with no cutout, and below API 29.
     */
    public static String StartScreenAdapation(Activity activity, boolean isDebug) {
        // These zeros are returned unchanged below API 29 and when the display reports no cutout.
        int left = 0, top = 0, right = 0, bottom = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // getCutout returns null when the display has no cutout, which the next check handles.
            DisplayCutout cutout = activity.getWindowManager().getDefaultDisplay().getCutout();
            if (cutout != null) {
                left = cutout.getSafeInsetLeft();
                top = cutout.getSafeInsetTop();
                right = cutout.getSafeInsetRight();
                bottom = cutout.getSafeInsetBottom();
            }
        }
        // put is declared to throw JSONException, so the catch is required even though these
        // values are plain ints.
        JSONObject safeInsets = new JSONObject();
        try {
            safeInsets.put("left", left);
            safeInsets.put("top", top);
            safeInsets.put("right", right);
            safeInsets.put("bottom", bottom);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        myDebug(isDebug, "cutout safe insets :" + safeInsets);
        return safeInsets.toString();
    }

    /**
     * The largest radius of the display's rounded corners in px. 0 with none, and below API 31.
     */
    public static int GetCircularBeadpx(Activity activity, boolean isDebug) {
        // Stays 0 below API 31 and when no corner is rounded.
        int radius = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            // The four corners can differ, so each one is read and the largest radius wins. For
            // example, top corners of 40 and no bottom corners give 40.
            int[] positions = {RoundedCorner.POSITION_TOP_LEFT, RoundedCorner.POSITION_TOP_RIGHT,
                    RoundedCorner.POSITION_BOTTOM_RIGHT, RoundedCorner.POSITION_BOTTOM_LEFT};
            for (int position : positions) {
                // getRoundedCorner returns null for a corner with no rounding.
                RoundedCorner corner = display.getRoundedCorner(position);
                if (corner != null) {
                    radius = Math.max(radius, corner.getRadius());
                }
            }
        }
        myDebug(isDebug, "rounded corner radius :" + radius);
        return radius;
    }

    /**
     * True when the display's real size has its long side at least 1.97 times its short side.
     */
    public static boolean isAllScreenDevice(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        float longSide = Math.max(size.x, size.y);
        float shortSide = Math.min(size.x, size.y);
        // Worked example: 1080x2340 gives 2340 >= 2127.6, so true. 1080x1920 gives 1920 < 2127.6,
        // so false.
        return longSide >= shortSide * 1.97f;
    }

    private static void myDebug(boolean isDebug, String info) {
        if (isDebug) {
            Log.d("unity", info);
        }
    }
}

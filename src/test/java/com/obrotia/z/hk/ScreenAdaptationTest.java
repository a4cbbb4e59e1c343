/*
 * Checks MainActivity's screen-shape queries against a Robolectric display altered per test:
 * cutout safe insets returned as JSON, the largest rounded-corner radius, and an all-screen flag
 * driven by screen qualifiers. Each test gets a fresh activity from MainActivityTest.launch,
 * changes the display, then compares the return value.
 */
package com.obrotia.z.hk;

import static com.obrotia.z.hk.MainActivityTest.launch;
import static com.obrotia.z.hk.UnityLog.last;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.DisplayInfo;
import android.view.RoundedCorner;
import android.view.RoundedCorners;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManagerGlobal;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ScreenAdaptationTest {

    @Test
    public void cutoutSafeInsetsOrZeros() {
        MainActivity activity = launch();
        // With no cutout set, the default display gives all-zero insets.
        assertEquals("{\"left\":0,\"top\":0,\"right\":0,\"bottom\":0}", activity.StartScreenAdapation(false));
        // Safe insets are (left, top, right, bottom) = (0, 80, 0, 24) with no bounding rectangles,
        // hence top 80 and bottom 24 below.
        shadowOf(activity.getWindowManager().getDefaultDisplay())
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 24), null, null, null, null));
        assertEquals("{\"left\":0,\"top\":80,\"right\":0,\"bottom\":24}", activity.StartScreenAdapation(true));
        assertTrue(last("unity").contains("\"top\":80"));
    }

    @Test
    public void largestRoundedCornerRadiusOrZero() throws Exception {
        MainActivity activity = launch();
        assertEquals(0, activity.GetCircularBeadpx(false));
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Starts from the display's current info so only the rounded corners change.
        DisplayInfo info = new DisplayInfo();
        display.getDisplayInfo(info);
        // Arguments are position, radius, centre x and centre y; radii 40, 40, 52 and 52 make 52
        // the expected largest.
        info.roundedCorners = new RoundedCorners(new RoundedCorner(RoundedCorner.POSITION_TOP_LEFT, 40, 40, 40),
                new RoundedCorner(RoundedCorner.POSITION_TOP_RIGHT, 40, 300, 40),
                new RoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT, 52, 300, 600),
                new RoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT, 52, 40, 600));
        // The change is pushed through the shadow's changeDisplay, reached by reflection.
        Method changeDisplay = ShadowDisplayManagerGlobal.class.getDeclaredMethod("changeDisplay", int.class, DisplayInfo.class);
        changeDisplay.setAccessible(true);
        changeDisplay.invoke(Shadow.extract(DisplayManagerGlobal.getInstance()), display.getDisplayId(), info);
        // Runs the display-change callbacks queued on the main looper before the query.
        ShadowLooper.idleMainLooper();
        assertEquals(52, activity.GetCircularBeadpx(true));
        assertTrue(last("unity").contains("52"));
    }

    @Test
    public void defaultScreenIsNotAllScreen() {
        assertEquals(0, launch().isAllScreenDevice());
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp")
    public void tallScreenIsAllScreen() {
        assertEquals(1, launch().isAllScreenDevice());
    }
}

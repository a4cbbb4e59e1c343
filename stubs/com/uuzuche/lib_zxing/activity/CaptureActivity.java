/*
 * Stand-in for lib_zxing's scanner screen. There is no camera here: the host delivers its result
 * (extras result_type 1 with result_string, or result_type 2) to the caller's onActivityResult.
 */
package com.uuzuche.lib_zxing.activity;

import android.app.Activity;

public class CaptureActivity extends Activity {
}

/*
 * Stand-in for Umeng's share SDK: this plug-in starts no share, so no result is handed on.
 */
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {
    private static final UMShareAPI INSTANCE = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    /**
     * Empty; the real one forwards share results.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

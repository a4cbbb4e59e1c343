/*
 * Stand-in for Google sign-in (no Google services here). The sign-in screen is the host's: an
 * account comes back only when its result intent carries one under EXTRA_ACCOUNT; otherwise the
 * task fails with ApiException 12501 (sign-in cancelled).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // The activity is ignored here; the real client is tied to it.
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = data == null ? null
                : (GoogleSignInAccount) data.getSerializableExtra(EXTRA_ACCOUNT);
        return account != null ? new Task<>(account, null) : new Task<GoogleSignInAccount>(null, new ApiException(12501));
    }
}

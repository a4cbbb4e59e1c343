/*
 * Stand-in for a signed-in Google account, as the sign-in screen's result carries it.
 */
package com.google.android.gms.auth.api.signin;

import java.io.Serializable;

/**
 * Serializable here; the real account is Parcelable.
 */
public class GoogleSignInAccount implements Serializable {
    private final String id;
    private final String idToken;

    public GoogleSignInAccount(String id, String idToken) {
        this.id = id;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }
}

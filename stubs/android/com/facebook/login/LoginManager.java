// Stand-in for the Facebook SDK's LoginManager: remembers which account (if any) is signed in.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private volatile AccessToken signedIn;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
        signedIn = null;
    }

    // Stand-in hooks (not in the real API): set by LoginButton, read by GraphRequest.
    public void signIn(AccessToken token) {
        signedIn = token;
    }

    public AccessToken getSignedInToken() {
        return signedIn;
    }
}

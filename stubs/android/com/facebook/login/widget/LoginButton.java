// Stand-in for the Facebook SDK's LoginButton: a tap signs in the account named by the
// facebook.id system property, or cancels when it is unset.
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setText("Facebook");
        setOnClickListener(v -> logIn());
    }

    // Fragment and permissions have no effect in the stand-in.
    public void setFragment(Fragment fragment) {
    }

    public void setReadPermissions(List<String> permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void logIn() {
        String id = System.getProperty("facebook.id");
        if (id == null || id.isEmpty()) {
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }
        AccessToken token = new AccessToken(id);
        LoginManager.getInstance().signIn(token);
        if (callback != null) {
            callback.onSuccess(new LoginResult(token));
        }
    }
}

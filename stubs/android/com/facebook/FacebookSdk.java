// Stand-in for the Facebook SDK entry point: there is nothing to set up, so sdkInitialize is a
// no-op, safe from any thread.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}

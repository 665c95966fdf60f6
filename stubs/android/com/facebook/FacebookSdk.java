// Stand-in for the Facebook SDK (not Facebook's code): a sign-in service that cannot be had here.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    /** Nothing to set up in the stand-in. */
    public static void sdkInitialize(Context context) {
    }
}

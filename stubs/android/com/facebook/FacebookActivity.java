// Stand-in for the Facebook SDK (not Facebook's code): a sign-in service that cannot be had here.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

/**
 * The sign-in screen LoginManager starts for a result. Facebook cannot be reached here, so it
 * closes as cancelled; its result, when there is one, carries these extras: the token, the
 * permissions granted, or an error message.
 */
public class FacebookActivity extends Activity {
    public static final String EXTRA_TOKEN = "com.facebook.token";
    public static final String EXTRA_PERMISSIONS = "com.facebook.permissions";
    public static final String EXTRA_ERROR = "com.facebook.error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}

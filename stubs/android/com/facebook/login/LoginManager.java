// Stand-in for the Facebook SDK (not Facebook's code): a sign-in service that cannot be had here.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/** Starts the sign-in screen for a result and turns that result into callback calls. */
public class LoginManager {
    public static final int REQUEST_CODE = 0xFACE;

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (data != null && data.hasExtra(FacebookActivity.EXTRA_ERROR)) {
                    callback.onError(new FacebookException(data.getStringExtra(FacebookActivity.EXTRA_ERROR)));
                } else if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                } else {
                    AccessToken accessToken = new AccessToken(data.getStringExtra(FacebookActivity.EXTRA_TOKEN),
                            new HashSet<String>(data.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS)));
                    callback.onSuccess(new LoginResult(accessToken));
                }
            }
        });
    }

    /**
     * The permissions are not checked here, unlike the Facebook SDK, which throws a
     * FacebookException when a publish or manage permission is asked for as a read permission.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}

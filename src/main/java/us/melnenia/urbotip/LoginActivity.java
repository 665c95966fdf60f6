/*
 * Presents a swipeable intro with tab indicators and lets the user sign in with Facebook or with a
 * Google account on the device. Both login paths end in setLogin, which stores the token and
 * provider in shared preferences and opens MainActivity. The waitLogin flag is shared by both
 * paths, so only one login runs at a time; the callbacks clear it on cancel or failure. Facebook
 * results arrive through onActivityResult, which must forward them to the callbackManager created
 * in loginFacebook.
 */
package us.melnenia.urbotip;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

import us.melnenia.urbotip.widget.HorizontalPager;

public class LoginActivity extends BaseActivity {

    /**
     * Used as the log tag, only when a Facebook login is cancelled.
     */
    final String TAG = "LoginActivity";
    ProgressBar progressLogin;
    ImageView imageFacebook;
    ImageView imageGoogle;
    /**
     * Page whose tab image is currently checked; it starts at 0, so the first switch away unchecks
     * imageTab0.
     */
    int oldScreen = 0;

    /**
     * Stays null until the first Facebook attempt, which onActivityResult checks before forwarding
     * results.
     */
    private CallbackManager callbackManager;
    private LoginManager loginManager;
    private FacebookCallback<LoginResult> facebookCallback;

    /**
     * The login counts only if the granted permissions include every entry of this list.
     */
    final List<String> FACEBOOK_PERMISSIONS_READ = Arrays.asList("email");
    final List<String> FACEBOOK_PERMISSIONS_PUBLISH = Arrays.asList("publish_actions");

    /**
     * True while a Facebook or Google login is pending; both login methods do nothing while it is
     * set, so repeated taps don't start a second flow.
     */
    boolean waitLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Initialised here, before any tap can reach loginFacebook and its use of LoginManager.
        FacebookSdk.sdkInitialize(getApplicationContext());

        HorizontalPager horizontalPager = (HorizontalPager)findViewById(R.id.horizontalPager);
        ImageView imgStep2 = (ImageView)findViewById(R.id.imgStep2);
        progressLogin = (ProgressBar)findViewById(R.id.progressLogin);

        imageFacebook = (ImageView)findViewById(R.id.imageFacebook);
        imageFacebook.setOnClickListener(onClickFacebook);

        imageGoogle = (ImageView)findViewById(R.id.imageGoogle);
        imageGoogle.setOnClickListener(onClickGoogle);

        imgStep2.setOnClickListener(onClickStep2);

        horizontalPager.setOnScreenSwitchListener(onScreenSwitchListener);
    }

    private View.OnClickListener onClickFacebook = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loginFacebook();
        }
    };

    private View.OnClickListener onClickGoogle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loginGoogle();
        }
    };

    private View.OnClickListener onClickStep2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setIntent(VideoPresentationActivity.class, false);
        }
    };

    private final HorizontalPager.OnScreenSwitchListener onScreenSwitchListener = new HorizontalPager.OnScreenSwitchListener() {
        @Override
        public void onScreenSwitched(final int screen) {
            // Without this check, a report of the same page would mark imageTabN checked and then
            // immediately set it back to normal.
            if(oldScreen != screen) {
                // Tab views are found by name: a switch from page 0 to page 2 looks up the ids
                // imageTab2 and imageTab0, checks the first and clears the second.
                final int resource = getResources().getIdentifier("imageTab"+screen, "id", "us.melnenia.urbotip");
                final int oldResource = getResources().getIdentifier("imageTab"+oldScreen, "id", "us.melnenia.urbotip");
                final ImageView imageTab = (ImageView) findViewById(resource);
                final ImageView imageTabOld = (ImageView) findViewById(oldResource);
                imageTab.setImageResource(R.drawable.tab_control_checked);
                imageTabOld.setImageResource(R.drawable.tab_control_normal);
                oldScreen = screen;
            }
        }
    };

    public void loginFacebook()
    {
        if(!waitLogin)
        {
            waitLogin = true;

            /*
            * Facebook callback
            */
            facebookCallback = new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    AccessToken accessToken = loginResult.getAccessToken();

                    // If the user declined email, no login is stored and only the flag is cleared,
                    // so the user stays on this screen.
                    if (accessToken.getPermissions().containsAll(FACEBOOK_PERMISSIONS_READ))
                    {
                        setLogin(accessToken.getToken(), "facebook");
                    }

                    waitLogin = false;
                }

                @Override
                public void onCancel() {
                    Log.e(TAG, "facebook login canceled");
                    waitLogin = false;
                }

                @Override
                public void onError(FacebookException e) {
                    showMessage(getString(R.string.kConnectionErrorTitle));
                    waitLogin = false;
                }
            };

            // A new CallbackManager and registration are made on each attempt; onActivityResult
            // feeds whichever manager is current.
            callbackManager = CallbackManager.Factory.create();
            loginManager = LoginManager.getInstance();
            loginManager.registerCallback(callbackManager, facebookCallback);
            // Opens the Facebook login flow; its result returns later through onActivityResult.
            loginManager.logInWithReadPermissions(this, FACEBOOK_PERMISSIONS_READ);
        }
    }

    public void loginGoogle()
    {
        if(!waitLogin)
        {
            waitLogin = true;

            final String AUTH_PROVIDER = "com.google";
            // The scope is oauth2: followed by space-separated scope URLs for profile and email
            // access.
            final String AUTH_TOKEN_TYPE = "oauth2:"+ "https://www.googleapis.com/auth/userinfo.profile"
                    +" https://www.googleapis.com/auth/userinfo.email";

            /*
             * Listar cuentas de google en el dispositivo
             */
            AccountManager accountManager = AccountManager.get(getApplicationContext());
            Account[] accounts  = accountManager.getAccountsByType(AUTH_PROVIDER);

            // With no Google account on the device the flow stops here and clears the flag so
            // either button can be tried again.
            if(accounts.length == 0)
            {
                showMessage(getString(R.string.KNoGoogleAccount));
                waitLogin = false;
                return;
            }

            /*
             * Mostrar barra de progreso
             */
            progressLogin.setVisibility(View.VISIBLE);

            /* Obtener token de acceso */
            accountManager.getAuthToken(accounts[0], AUTH_TOKEN_TYPE, null, this, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    // Runs when the token request for the first listed account finishes; getResult
                    // throws if the user cancelled or the request failed.
                    try {
                        String token = future.getResult()
                                .getString(AccountManager.KEY_AUTHTOKEN);

                        setLogin(token, "google");
                    } catch (OperationCanceledException e) {
                        waitLogin = false;
                        progressLogin.setVisibility(View.GONE);
                    } catch (Exception e) {
                        waitLogin = false;
                        showMessage(getString(R.string.kConnectionErrorTitle));
                        progressLogin.setVisibility(View.GONE);
                    }
                }
            }, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        /*
        * Activar respuesta del login con Facebook
        */
        if(callbackManager != null) {
            // Results from other screens started here are also passed on; the Facebook manager
            // handles only its own request codes.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void setLogin(String accessToken, String provider)
    {
        // These are the keys MainActivity.setDataAuth reads back on start to decide whether to
        // authenticate with the server.
        setShared("auth", true);
        setShared("accessToken", accessToken);
        setShared("provider", provider);

        setIntent(MainActivity.class);
    }
}

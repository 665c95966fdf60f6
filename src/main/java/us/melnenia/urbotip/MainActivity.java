/*
 * Decides where the app starts from the login saved in shared preferences. With a saved login it
 * shows a splash, records the offset between the device and server clocks, and posts the token and
 * provider to the server's mobile auth endpoint. A successful reply stores the user's id, photo,
 * city and name, then opens ExploreActivity at the geocoded city if the terms flag is 1, or
 * TermsActivity otherwise. A missing login, a reply without success, a parse error or a network
 * failure sends the user to LoginActivity.
 */
package us.melnenia.urbotip;

import android.content.Intent;
import android.os.Bundle;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import us.melnenia.urbotip.util.AsyncFindAddress;

public class MainActivity extends BaseActivity {

    /**
     * Filled by setDataAuth from the values LoginActivity.setLogin stored.
     */
    private String accessToken;
    private String provider;
    private boolean auth = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setDataAuth();

        if(auth)
        {
            setContentView(R.layout.activity_splash);

            // Both requests are asynchronous and run at the same time. A failure in either sends
            // the user to login; the first screen opened is the only one.
            getCurrentTime();

            authOnServer();
        }
        else{
            unauthenticated();
        }
    }

    private void authOnServer()
    {
        RequestParams params = new RequestParams();
        // Sends the stored provider token rather than a password; platform comes from a string
        // resource.
        params.put("accessToken", this.accessToken);
        params.put("provider", this.provider);
        params.put("platform", getString(R.string.platform));

        final String urlAuth = getString(R.string.server_api_url)+getString(R.string.server_auth_mobile);

        client.post(urlAuth, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                try
                {
                    // A reply without a success object counts as not logged in.
                    if(response.has("success"))
                    {
                        JSONObject data = response.getJSONObject("success");

                        int terms = data.getInt("termsOfUse");
                        // Built for geocoding: locality Lima and country Peru give "Lima, Peru".
                        String cityString = data.getString("locality")+", "+data.getString("country");

                        setShared("userId", data.getInt("id"));
                        setShared("photoFile", data.getString("photoFile"));
                        setShared("city", data.getString("locality"));
                        setShared("name", data.getString("displayName"));

                        // Only the value 1 means the terms were accepted; any other number opens
                        // TermsActivity.
                        if(terms == 1)
                        {
                            findAddressAndCallExplore(cityString);
                        }
                        else if(!isFinishing()){
                            setIntent(TermsActivity.class);
                        }
                    }
                    else{
                        unauthenticated();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    unauthenticated();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                showMessage(getString(R.string.kConnectionErrorTitle));
                unauthenticated();
            }
        });
    }

    private void findAddressAndCallExplore(String cityString)
    {
        AsyncFindAddress asyncFindAddress = new AsyncFindAddress(getApplicationContext(), cityString) {
            @Override
            protected void onPostExecute(Void result) {
                // The lookup can finish after the activity is already finishing, in which case no
                // new screen is opened.
                if(isFinishing()) return;
                Intent intent = new Intent(MainActivity.this, ExploreActivity.class);
                intent.putExtra("lat", lat);
                intent.putExtra("lng", lng);
                startActivity(intent);
                finish();
            }
        };
        asyncFindAddress.execute();
    }

    /* Diferencia eje de tiempo entre servidor y dispositivo */
    private void getCurrentTime()
    {
        final String urlAuth = getString(R.string.server_api_url)+getString(R.string.server_current_time);

        client.get(urlAuth, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                try
                {
                    // A reply without success leaves diffTime as it was and does not redirect.
                    if(response.has("success"))
                    {
                        long currentServerTime = response.getLong("success");
                        long currentTime = System.currentTimeMillis();

                        // Positive when the device clock is ahead: a device time of 1500 and a
                        // server time of 1000 give 500, stored as diffTime.
                        long diffTime = currentTime - currentServerTime;

                        setShared("diffTime", diffTime);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    unauthenticated();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                showMessage(getString(R.string.kConnectionErrorTitle));
                unauthenticated();
            }
        });
    }

    private void unauthenticated()
    {
        // Both requests can fail, so this check stops a second failure from opening login again
        // once the activity is finishing.
        if(!isFinishing()) setIntent(LoginActivity.class);
    }

    private void setDataAuth()
    {
        this.accessToken = getSharedString("accessToken");
        this.provider = getSharedString("provider");
        this.auth = getSharedBoolean("auth");
    }
}

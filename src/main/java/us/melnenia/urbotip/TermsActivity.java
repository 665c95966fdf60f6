/*
 * Shows the terms screen with accept and deny buttons. Accepting sends a GET to the accept-terms
 * endpoint; a reply with "success" true moves on to ExploreActivity. A reply with "error" is
 * printed, and a failed request shows its response body. Denying goes to LoginActivity.
 */
package us.melnenia.urbotip;

import android.os.Bundle;
import android.view.View;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import us.melnenia.urbotip.widget.CustomButtonView;

public class TermsActivity extends BaseActivity {

	CustomButtonView buttonAccept, buttonDeny;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);

		buttonAccept = (CustomButtonView) findViewById(R.id.buttonAccept);
		buttonDeny = (CustomButtonView) findViewById(R.id.buttonDeny);

		buttonAccept.setOnClickListener(onClickAccept);
		buttonDeny.setOnClickListener(onClickDeny);
	}

	private void acceptTerms() {

		// Empty, so the request carries no query values.
		RequestParams params = new RequestParams();

		String urlAuth = getString(R.string.server_api_url) + getString(R.string.server_accept_terms);

		client.get(urlAuth, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {

				try {

					if (response.has("success")) {

						boolean success = response.getBoolean("success");

						// A false success stays on this screen with no message.
						if (success) {
							setIntent(ExploreActivity.class);
						}

					} else {
						// If neither key is present, getJSONObject throws and the exception is
						// only printed.
						JSONObject data = response.getJSONObject("error");
						System.out.println(data);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(Throwable e, String responseBody) {
				showMessage(responseBody);
			}

		});

	}

	private View.OnClickListener onClickAccept = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			acceptTerms();
		}
	};

	private View.OnClickListener onClickDeny = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			setIntent(LoginActivity.class);
		}
	};

}

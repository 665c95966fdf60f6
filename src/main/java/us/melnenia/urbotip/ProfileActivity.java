/*
 * Shows the signed-in user's profile: name, city and photo from stored values and the server,
 * cause and support counts, an unread-notification badge refreshed by a timer, and one list area
 * that three tabs (notifications, causes, supports) fill page by page. Each tab handler first
 * clears the list and resets the paging cursor. The matching fetch then records the active tab in
 * actualTypeEvent, moves the arrow, and posts the createdAt of the last row received. Replies that
 * arrive after the tab has changed are ignored. Every row stores its cause id in its content
 * description, so one click handler can open any cause. Leaving by back or Explore returns
 * numNotifications in the result intent.
 */
package us.melnenia.urbotip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.melnenia.urbotip.util.LoadImagemProfile;
import us.melnenia.urbotip.widget.CustomButtonView;
import us.melnenia.urbotip.widget.CustomTextView;

public class ProfileActivity extends BaseActivity {

	/**
	 * Which list the shared listEvents area currently holds; replies and the load-more button are
	 * routed by it.
	 */
	enum TypeEvent {NOTIFICATION, CAUSE, SUPPORT};

	CustomTextView textName, textCity;
	CustomTextView textNotification, textNumCauses, textNumSupports;
	ImageView imageUser, imageArrow;
	LinearLayout listEvents, linearLoadMore;
	ProgressBar progressLoad;
	LoadImagemProfile loadImagemProfile; 
	Timer timerNotification;

	long userId = 0;
	/**
	 * Paging cursor holding the createdAt of the last row received, with 0 meaning the first page.
	 * All three tabs share it, so clearListEvents must reset it whenever the tab changes.
	 */
	long lastCreatedAtEvent = 0;
	/**
	 * Unread count shown on the badge and handed back to the caller in the result intent; loading
	 * the notification tab sets it to 0.
	 */
	int numNotifications = 0;
	/**
	 * Totals from getCurrentUser that generateListCauses uses to decide whether more pages remain;
	 * both stay 0 until that reply arrives.
	 */
	int totalCause = 0, totalSupport = 0;
	TypeEvent actualTypeEvent;
	/**
	 * Maps server notification type codes to string resource ids; setNotificationMessage fills it
	 * once in onCreate.
	 */
	SparseIntArray notificationMessage = new SparseIntArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		overridePendingTransition(0, 0);

		listEvents = (LinearLayout) findViewById(R.id.listEvents);
		ImageView imageTabAddCause = (ImageView) findViewById(R.id.imageTabAddCause);

		LinearLayout linearTabExplore = (LinearLayout) findViewById(R.id.linearTabExplore);

		LinearLayout linearNotifications = (LinearLayout) findViewById(R.id.linearNotifications);
		LinearLayout linearCauses = (LinearLayout) findViewById(R.id.linearCauses);
		LinearLayout linearSupports = (LinearLayout) findViewById(R.id.linearSupports);

		CustomButtonView buttonLogout = (CustomButtonView) findViewById(R.id.buttonLogout);

		textNumCauses = (CustomTextView) findViewById(R.id.textNumCauses);
		textNumSupports = (CustomTextView) findViewById(R.id.textNumSupports);
		textNotification = (CustomTextView) findViewById(R.id.textNotification);



		imageUser = (ImageView) findViewById(R.id.imageUser);
		textName = (CustomTextView) findViewById(R.id.textName);
		textCity = (CustomTextView) findViewById(R.id.textCity);

		progressLoad = (ProgressBar) findViewById(R.id.progressLoad);
		linearLoadMore = (LinearLayout) findViewById(R.id.linearLoadMore);

		linearNotifications.setOnClickListener(onClickNotifications);
		linearCauses.setOnClickListener(onClickCauses);
		linearSupports.setOnClickListener(onClickSupports);
		linearLoadMore.setOnClickListener(onClickLoadMore);

		imageTabAddCause.setOnClickListener(OnClickAddCause);
		linearTabExplore.setOnClickListener(OnClickExplore);
		buttonLogout.setOnClickListener(OnClickLogout);
		imageArrow = (ImageView) findViewById(R.id.imageArrow);

		userId = getSharedInt("userId");

		textName.setText(getSharedString("name"));
		textCity.setText(getSharedString("city"));

		loadImagemProfile = new LoadImagemProfile(getApplicationContext());

		timerNotification = new Timer();
		// The timer fires on its own thread, so each tick hops to the UI thread before starting
		// the request. The 0 delay makes the first poll run at once, and polling repeats every 30
		// seconds until onDestroy cancels it.
		timerNotification.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {		

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getUnreadNotification();
					}
				});

			}
		}, 0, 30 * 1000); // poll unread notifications every 30 sec


		// Must run before getListNotifications so the first page's type codes resolve to text.
		setNotificationMessage();

		getUserPhoto();
		getCurrentUser();
		// Notifications are the tab shown on open; lastCreatedAtEvent is still 0, so this asks for
		// the first page.
		getListNotifications();
	}

	@Override
	protected void onDestroy() {
		// Stops the unread-notification polling with the screen.
		timerNotification.cancel();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Reuses the launching intent to carry the current unread count back to the caller.
		Intent i = getIntent();
		i.putExtra("numNotifications", numNotifications);
	    setResult(RESULT_OK, i);
	    finish();
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Reads the unread count from "success". A reply without that key leaves the badge as it is,
	 * and a non-integer value counts as 0 and hides the badge.
	 */
	private void getUnreadNotification() {
		String url = getString(R.string.server_api_url) + getString(R.string.server_notification_unread);

		client.get(url, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {

				if (response.has("success")) {

					numNotifications = 0;
					try {
						numNotifications = response.getInt("success");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (numNotifications > 0) {
						textNotification.setText(String.valueOf(numNotifications));
						textNotification.setVisibility(View.VISIBLE);
					} else {
						textNotification.setVisibility(View.GONE);
					}
				}
			}

		});

	}

	/**
	 * Fills the cause and support totals used for paging; a reply without "success" closes the
	 * screen.
	 */
	private void getCurrentUser() {

		String url = getString(R.string.server_api_url) + getString(R.string.server_user_detail, userId);

		client.get(url,  new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {

				try {

					if (response.has("success")) {						
						JSONObject user = response.getJSONObject("success");						

						totalCause = user.getInt("causes");
						totalSupport = user.getInt("supports");

						textNumCauses.setText(String.valueOf(totalCause));
						textNumSupports.setText(String.valueOf(totalSupport));	
					} else {
						finish();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

	}

	private void getListNotifications() {
		progressLoad.setVisibility(View.VISIBLE);
		actualTypeEvent = TypeEvent.NOTIFICATION;

		// Aligning the arrow's top with the notifications tab points it at the active tab; each
		// list fetch does this for its own tab.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageArrow.getLayoutParams();
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.linearNotifications);
		imageArrow.setLayoutParams(layoutParams);

		RequestParams params = new RequestParams();

		// Left out on the first page; later pages send the cursor so the server continues after
		// the last row shown.
		if (lastCreatedAtEvent != 0) params.put("createdAt", String.valueOf(lastCreatedAtEvent));

		String url = getString(R.string.server_api_url) + getString(R.string.server_notifications, userId);

		client.post(url, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {

				try {

					// A reply that arrives after the user switched tabs is dropped, so its rows
					// never land in another tab's list.
					if (response.has("success") && actualTypeEvent.equals(TypeEvent.NOTIFICATION)) {
						List<Map<String, Object>> notifications = new ArrayList<Map<String, Object>>();

						// Opening the notification list clears the unread badge and count here.
						numNotifications = 0;
						textNotification.setVisibility(View.GONE);
						progressLoad.setVisibility(View.INVISIBLE);

						JSONArray data = response.getJSONArray("success");
						for (int i = 0; i < data.length(); i++) {

							JSONObject notif = data.getJSONObject(i);
							Map<String, Object> notification = new HashMap<String, Object>();

							int type = notif.getInt("type");
							// Overwritten on every row, so after the loop the cursor holds the
							// last row's createdAt.
							lastCreatedAtEvent = notif.getLong("createdAt");

							// A type missing from notificationMessage has no text.
							String typeText = notificationMessage.get(type) != 0 ? getString(notificationMessage.get(type)) : "";

							notification.put("causeId", notif.getInt("causeId"));
							notification.put("userId", notif.getInt("activityUserId"));
							notification.put("photoFile", notif.getString("photo"));
							notification.put("name", notif.getString("name"));
							notification.put("type", typeText);
							notification.put("title", notif.getString("title"));
							notification.put("showed", notif.getInt("showed") == 1);
							notification.put("time", getDiffTime(lastCreatedAtEvent));

							notifications.add(notification);
						}

						generateListNotification(notifications);

					} else if (response.has("error")){
						System.out.println(response);
						progressLoad.setVisibility(View.INVISIBLE);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

	}

	/**
	 * Requests a 170x170 picture named by the stored photoFile; only a 200 reply is decoded into
	 * imageUser.
	 */
	private void getUserPhoto() {
		String photoFile = getSharedString("photoFile");

		String url = getString(R.string.server_url) 
				+ getString(R.string.server_picture, photoFile, 170, 170);

		// Credentials are set on the shared client itself, so they also apply to later requests
		// made through it.
		if (getString(R.string.server_auth).equals("true")) {
			client.setBasicAuth(getString(R.string.server_login), getString(R.string.server_password));
		}

		client.get(url, new BinaryHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, byte[] binaryData) {
				if (statusCode == 200) {
					Bitmap bmp =  BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
					imageUser.setImageBitmap(bmp);
				}
			}
		});

	}

	/**
	 * Same flow as getListNotifications, but for the user's causes, and rows are rendered by
	 * generateListCauses against totalCause.
	 */
	private void getListCauses() {
		progressLoad.setVisibility(View.VISIBLE);
		actualTypeEvent = TypeEvent.CAUSE;

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageArrow.getLayoutParams();
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.linearCauses);
		imageArrow.setLayoutParams(layoutParams);

		RequestParams params = new RequestParams();

		if (lastCreatedAtEvent != 0) params.put("createdAt", String.valueOf(lastCreatedAtEvent));

		String url = getString(R.string.server_api_url) + getString(R.string.server_causes, userId);

		client.post(url, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {

				try {

					if (response.has("success") && actualTypeEvent.equals(TypeEvent.CAUSE)) {
						List<Map<String, Object>> causes = new ArrayList<Map<String, Object>>();

						progressLoad.setVisibility(View.INVISIBLE);

						JSONArray data = response.getJSONArray("success");
						for (int i = 0; i < data.length(); i++) {

							JSONObject causeData = data.getJSONObject(i);

							lastCreatedAtEvent = causeData.getLong("createdAt");
							int category = causeData.getInt("category");

							// Picks the drawable named after the category, e.g. category 3 gives
							// img_cause_type_3; getIdentifier returns 0 when no such drawable
							// exists.
							int resource = getResources().getIdentifier("img_cause_type_" + category, "drawable", "us.melnenia.urbotip");

							Map<String, Object> cause = new HashMap<String, Object>();
							cause.put("causeId", causeData.getInt("id"));
							cause.put("image", resource);
							cause.put("detail", causeData.getString("title"));
							cause.put("time", getDiffTime(lastCreatedAtEvent));
							cause.put("numSupport", causeData.getInt("supports"));
							cause.put("numComment", causeData.getInt("comments"));

							causes.add(cause);
						}

						generateListCauses(causes, totalCause);

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Same as getListCauses, but lists supported causes and pages against totalSupport with the
	 * same row layout.
	 */
	private void getListSupports() {
		progressLoad.setVisibility(View.VISIBLE);
		actualTypeEvent = TypeEvent.SUPPORT;

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageArrow.getLayoutParams();
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.linearSupports);
		imageArrow.setLayoutParams(layoutParams);

		RequestParams params = new RequestParams();

		if (lastCreatedAtEvent != 0) params.put("createdAt", String.valueOf(lastCreatedAtEvent));

		String url = getString(R.string.server_api_url) + getString(R.string.server_supports, userId);

		client.post(url, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {

				try {

					if (response.has("success")  && actualTypeEvent.equals(TypeEvent.SUPPORT)) {
						List<Map<String, Object>> supports = new ArrayList<Map<String, Object>>();

						progressLoad.setVisibility(View.INVISIBLE);

						JSONArray data = response.getJSONArray("success");
						for (int i = 0; i < data.length(); i++) {

							JSONObject supportData = data.getJSONObject(i);

							lastCreatedAtEvent = supportData.getLong("createdAt");
							int category = supportData.getInt("category");

							int resource = getResources().getIdentifier("img_cause_type_" + category, "drawable", "us.melnenia.urbotip");

							Map<String, Object> support = new HashMap<String, Object>();
							support.put("causeId", supportData.getInt("id"));
							support.put("image", resource);
							support.put("detail", supportData.getString("title"));
							support.put("time", getDiffTime(lastCreatedAtEvent));
							support.put("numSupport", supportData.getInt("supports"));
							support.put("numComment", supportData.getInt("comments"));

							supports.add(support);
						}

						generateListCauses(supports, totalSupport);

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Keys 1 to 4 are cause events, 100 a comment, and 101 and 201 user events; any other code
	 * gets empty text.
	 */
	private void setNotificationMessage() {
		notificationMessage.put(1, R.string.kNotificationCauseCreated);
		notificationMessage.put(2, R.string.kNotificationCauseUpdated);
		notificationMessage.put(3, R.string.kNotificationCauseSuported);
		notificationMessage.put(4, R.string.kNotificationCauseSolved);
		notificationMessage.put(100, R.string.kNotificationCauseCommented);
		notificationMessage.put(101, R.string.kNotificationUserRegistered);
		notificationMessage.put(201, R.string.kNotificationUserUpdated);
	}

	/**
	 * Inflates one row per notification and appends it to listEvents, so successive pages
	 * accumulate until clearListEvents runs.
	 */
	private void generateListNotification(List<Map<String, Object>> listNotification) {
		LayoutInflater inflater = getLayoutInflater();

		for (Map<String, Object> notification: listNotification) {

			View vi = inflater.inflate(R.layout.list_notifications, null);

			LinearLayout itemNotification = (LinearLayout) vi.findViewById(R.id.itemNotification);
			ImageView imagePhoto = (ImageView)vi.findViewById(R.id.imagePhoto);
			CustomTextView textDetail = (CustomTextView) vi.findViewById(R.id.textDetail);
			CustomTextView textTime = (CustomTextView) vi.findViewById(R.id.textTime);

			// Id of the user who caused the notification, not the profile owner (it shadows the
			// field); it picks whose photo is loaded.
			int userId = (int) notification.get("userId");
			String photo = (String) notification.get("photoFile");
			boolean showed = (boolean) notification.get("showed");
			String name = "<b>" + notification.get("name").toString() + "</b> ";
			String type = notification.get("type").toString() + " ";
			String title = "<b>" + notification.get("title").toString() + "</b>";

			// Builds bold name, plain type text, then bold title, e.g. "<b>name</b> type
			// <b>title</b>".
			Spanned styledText = Html.fromHtml(name + type + title);

			textDetail.setText(styledText);
			textTime.setText(notification.get("time").toString());
			// The cause id travels in the content description so that onClickItemEvent can read it
			// back.
			itemNotification.setContentDescription(notification.get("causeId").toString());

			// Rows already seen get the muted colour; unseen rows keep the layout default.
			if (showed) {
				textDetail.setTextColor(getResources().getColor(R.color.KNotificationShowed));
			}

			loadImagemProfile.getUserPhoto(userId, imagePhoto, photo);

			itemNotification.setOnClickListener(onClickItemEvent);

			listEvents.addView(vi);
		}

		// Only a page of exactly 8 rows offers load more; a shorter page is taken as the end, e.g.
		// 8 rows shows the button and 5 hides it.
		if (listNotification.size() == 8) {
			linearLoadMore.setVisibility(View.VISIBLE);
		} else {
			linearLoadMore.setVisibility(View.GONE);
		}

	}

	/**
	 * Resets the cursor and empties the list; every tab switch calls it first, so the new tab
	 * starts from its first page.
	 */
	private void clearListEvents() {

		lastCreatedAtEvent = 0;

		listEvents.removeAllViews();
		linearLoadMore.setVisibility(View.GONE);
	}

	/**
	 * Shared renderer for cause and support rows; total is the full count for the active tab.
	 */
	private void generateListCauses(List<Map<String, Object>> listItens, int total) {

		LayoutInflater inflater = getLayoutInflater();

		for (Map<String, Object> item: listItens) {

			View vi = inflater.inflate(R.layout.list_causes, null);

			LinearLayout itemNotification = (LinearLayout) vi.findViewById(R.id.itemNotification);
			ImageView imageCause = (ImageView)vi.findViewById(R.id.imageCause);
			CustomTextView textDetail = (CustomTextView) vi.findViewById(R.id.textDetail);
			CustomTextView textTime = (CustomTextView) vi.findViewById(R.id.textTime);
			CustomTextView textNumSupport = (CustomTextView) vi.findViewById(R.id.textNumSupport);
			CustomTextView textNumComment = (CustomTextView) vi.findViewById(R.id.textNumComment);

			int numSupport = (int) item.get("numSupport");
			int numComment = (int) item.get("numComment");
			int causeId = (int) item.get("causeId");

			imageCause.setImageResource((int)item.get("image"));
			textDetail.setText((String) item.get("detail"));
			textTime.setText((String) item.get("time"));
			textNumSupport.setText(String.valueOf(numSupport));
			textNumComment.setText(String.valueOf(numComment));
			itemNotification.setContentDescription(String.valueOf(causeId));

			itemNotification.setOnClickListener(onClickItemEvent);

			listEvents.addView(vi);
		}


		// Compares all rows now in the list with the total. With a total of 12, the button shows
		// after the first 8 rows and hides after 4 more. While the total is still 0, it stays
		// hidden.
		if (listEvents.getChildCount() < total) {
			linearLoadMore.setVisibility(View.VISIBLE);
		} else {
			linearLoadMore.setVisibility(View.GONE);
		}

	}

	/**
	 * Behaves like onBackPressed: it returns the unread count and closes the screen.
	 */
	private View.OnClickListener OnClickExplore = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Intent i = getIntent();
			i.putExtra("numNotifications", numNotifications);
		    setResult(RESULT_OK, i);
		    finish();
			overridePendingTransition(0, 0);
		}
	};

	private View.OnClickListener OnClickAddCause = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			setIntent(AddCauseActivity.class, false);
		}
	};

	private View.OnClickListener OnClickLogout = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			// Only the positive button logs out; the negative one just dismisses the dialog.
			new AlertDialog.Builder(ProfileActivity.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.kAreYouSure)
			.setPositiveButton(R.string.kAreYouSureYES, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Clears cookies and the stored auth flag, starts LoginActivity, then finishes
					// with exit=true set on the result intent.
					cookie.clear();
					setShared("auth", false);

					setIntent(LoginActivity.class, false);

					Intent i = getIntent();
					i.putExtra("exit", true);
				    setResult(RESULT_OK, i);
				    finish();

				}
			})
			.setNegativeButton(R.string.kAreYouSureNO, null).show();

		}
	};	

	private View.OnClickListener onClickNotifications = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			clearListEvents();
			getListNotifications();
		}
	};

	private View.OnClickListener onClickCauses = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			clearListEvents();
			getListCauses();
		}
	};

	private View.OnClickListener onClickSupports = new View.OnClickListener() {

		@Override
		public void onClick(View v) {	
			clearListEvents();
			getListSupports();
		}
	};

	private View.OnClickListener onClickLoadMore = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Loads the next page of the current tab without clearing it, so rows are appended
			// after the cursor. Hidden until the page arrives, so a second tap cannot ask for the same
			// page again.
			linearLoadMore.setVisibility(View.GONE);
			// actualTypeEvent is set by every list fetch before the button can appear, so it
			// always names the tab to continue.
			switch (actualTypeEvent) {
			case NOTIFICATION:
				getListNotifications();
				break;

			case CAUSE:
				getListCauses();
				break;

			case SUPPORT:
				getListSupports();
				break;

			default:
				break;
			}		
		}
	};

	/**
	 * Opens CauseDetailActivity for the cause id stored in the clicked row's content description.
	 */
	private View.OnClickListener onClickItemEvent = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int causeId = Integer.valueOf(v.getContentDescription().toString());

			Intent intent = new Intent(ProfileActivity.this, CauseDetailActivity.class);
			intent.putExtra("causeId", causeId);
			startActivity(intent);
		}
	};

}

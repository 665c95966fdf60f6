/*
 * Shows one cause in full (author, category icon, age, description), the current user's support
 * toggle and a paged list of comments, all loaded through the inherited client. onCreate fires
 * three requests. The detail request hides the spinner and reveals the scroll view, the support
 * request sets the toggle, and the comments request fills the list three at a time. Comment paging
 * keeps its cursor and counters in fields that clearListComment resets before a fresh load. On
 * close or back the activity returns RESULT_OK with whether a comment was posted and the final
 * support state.
 */
package us.melnenia.urbotip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.ToggleButton;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.melnenia.urbotip.util.LoadImagemProfile;
import us.melnenia.urbotip.widget.CustomTextView;

public class CauseReadMoreActivity extends BaseActivity {

	// Views
	ImageView imageClose;
	ImageView imageCategory;
	CustomTextView textCauseTitle;
	CustomTextView textName;
	CustomTextView textDetail;
	ToggleButton toggleSupport;
	Button buttonComment;
	LinearLayout linearListComments;
	LinearLayout linearLoadMore;
	ScrollView scrollView;
	ProgressBar progressBar;
	CustomTextView textTime;
	
	// Variables used
	LoadImagemProfile loadImagemProfile;
	/**
	 * Becomes true after a comment is posted and is returned to the caller as the "newComment"
	 * extra.
	 */
	boolean newComment = false;
	EditText inputComment;
	SimpleAdapter adapterList;
	/**
	 * Read from the "causeId" extra; 0 when the extra is missing.
	 */
	int causeId;	
	/**
	 * Server's total comment count for the cause, refreshed by every comments page.
	 */
	int totalComments;
	/**
	 * Number of comment rows added so far; compared with totalComments to decide whether the
	 * load-more row shows.
	 */
	int countShowComment;
	/**
	 * Paging cursor: the createdAt of the last comment received, sent as lastCreatedAt so the next
	 * request continues after it; 0 asks for the first page.
	 */
	long lastCreatedAtComment;

	
	// Protected methods
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cause_read_more);
		overridePendingTransition(R.anim.slide_up, R.anim.none);
		causeId = getIntent().getIntExtra("causeId", 0);		
		inputComment = new EditText(this);
		
		// Get views
		imageClose = (ImageView) findViewById(R.id.imageClose);
		scrollView =  (ScrollView) findViewById(R.id.scrollView);					
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		linearListComments = (LinearLayout) findViewById(R.id.linearListComments);
		linearLoadMore = (LinearLayout) findViewById(R.id.linearLoadMore);
		toggleSupport = (ToggleButton) findViewById(R.id.toggleSupport);
		buttonComment = (Button) findViewById(R.id.buttonComment);
		
		textCauseTitle = (CustomTextView) findViewById(R.id.textCauseTitle);
		textName = (CustomTextView) findViewById(R.id.textName);
		textTime = (CustomTextView) findViewById(R.id.textTime);
		textDetail = (CustomTextView) findViewById(R.id.textDetail);
		imageCategory = (ImageView) findViewById(R.id.imageCategory);
		
		// Set click listener
		imageClose.setOnClickListener(onClickClose);
		linearLoadMore.setOnClickListener(onClickLoadMoreComments);
		toggleSupport.setOnClickListener(onClickToogleSupport);
		buttonComment.setOnClickListener(OnClickButtonComment);
			
		// Pre-load
		loadImagemProfile = new LoadImagemProfile(getApplicationContext());
		// Kept hidden until the detail request succeeds, so meanwhile only the progress bar shows.
		scrollView.setVisibility(View.GONE);
		// Resets the paging cursor and counters before the first page is requested.
		clearListComment();
		// The three requests run in parallel; their callbacks touch separate views, so the order
		// in which they arrive does not matter.
		getCauseDetail();
		getSupports();
		getComments();
	}
	
	@Override
	public void onBackPressed() {
		// Hands back the launching intent with two result extras; onClickClose repeats these steps
		// so both ways out report alike.
		Intent i = getIntent();
		i.putExtra("newComment", newComment);
		i.putExtra("support", toggleSupport.isChecked());
		setResult(Activity.RESULT_OK, i);
		finish();
		overridePendingTransition(R.anim.none, R.anim.slide_down);
	}

	// Private Methods
	private void getComments() {
		// Requests at most three comments after the cursor. Each comment in the answer overwrites
		// lastCreatedAtComment, so the last one becomes the cursor for the next load-more tap; a
		// page with createdAt values 900, 850, 800 leaves 800 as the cursor.
		RequestParams params = new RequestParams();
        params.put("options[causeId]", String.valueOf(causeId));
        params.put("options[amount]", "3");
        params.put("options[lastCreatedAt]", String.valueOf(lastCreatedAtComment));        
		String urlFilter = getString(R.string.server_api_url) + getString(R.string.server_comment_filter);
		
		client.post(urlFilter, params, new JsonHttpResponseHandler() {
	        @Override
	        public void onSuccess(JSONObject response) {		        	
				try {
					// A response without "success" adds nothing and leaves the list unchanged.
					if (response.has("success")) {
						ArrayList<Map<String, Object>> commentsArray = new ArrayList<Map<String, Object>>();
						JSONObject data = response.getJSONObject("success");
						JSONArray comments = data.getJSONArray("comments");
						// The total is refreshed on every page, so comments added in the meantime
						// change whether load more stays visible.
						totalComments = data.getInt("total");
												
						for (int i=0; i<comments.length(); i++) {
							JSONObject commentData = comments.getJSONObject(i);
							JSONObject user = commentData.getJSONObject("user");
							JSONObject comment = commentData.getJSONObject("comment");
							long createdAt = comment.getLong("createdAt");
							lastCreatedAtComment = createdAt;
							
							Map<String, Object> cmt = new HashMap<String, Object>();
							cmt.put("userId", user.getInt("id"));
							cmt.put("photoFile", user.getString("photo"));										
							cmt.put("name", user.get("name"));
							// Stored as the text getDiffTime builds from createdAt, not as the raw
							// timestamp.
							cmt.put("time", getDiffTime(createdAt));
							cmt.put("comment", comment.get("comment"));
							commentsArray.add(cmt);
						}
						// Rows are appended, not replaced; only clearListComment empties the list.
						generateListComment(commentsArray);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}					
	        }
	    });		
	}		
	
	/**
	 * Puts paging back at its start: with the cursor at 0 the next getComments returns the first
	 * page and the counters start over. Called before the first load and after posting a comment,
	 * so the list is rebuilt to include the new comment.
	 */
	private void clearListComment() {
		countShowComment = 0;
		totalComments = 0;
		lastCreatedAtComment = 0;
		linearListComments.removeAllViews();
	}
	
	/**
	 * Inflates one list_comments row per map with the name upper-cased, then sets load-more
	 * visibility. Example: with a total of 7, the first page shows 3 rows and the row is visible.
	 * After the third page all 7 are shown and it is hidden.
	 */
	private void generateListComment(List<Map<String, Object>> listComments) {
        LayoutInflater inflater = getLayoutInflater();
        for(Map<String, Object> comment : listComments) {
        	View vi = inflater.inflate(R.layout.list_comments, null);
        
        	ImageView imagePhoto = (ImageView) vi.findViewById(R.id.imagePhoto);
        	CustomTextView textName = (CustomTextView) vi.findViewById(R.id.textName);
        	CustomTextView textComment = (CustomTextView) vi.findViewById(R.id.textComment);
        	CustomTextView textTime = (CustomTextView) vi.findViewById(R.id.textTime);
        	
        	textName.setText(comment.get("name").toString().toUpperCase());
        	textComment.setText(comment.get("comment").toString());
        	textTime.setText(comment.get("time").toString());    	
        	
        	// The casts rely on getComments storing userId as an Integer and photoFile as a
        	// String.
        	int userId = (Integer)comment.get("userId");
        	String photo = (String)comment.get("photoFile");
        	loadImagemProfile.getUserPhoto(userId, imagePhoto, photo);
	        countShowComment++;
        	linearListComments.addView(vi);
        }
        
        if (totalComments > countShowComment) {
        	linearLoadMore.setVisibility(View.VISIBLE);
        } else {
        	linearLoadMore.setVisibility(View.GONE);
        }
	}
		
	/**
	 * Loads title, description, author, category icon and age. A failed request closes the screen,
	 * while a reply without "success" leaves the progress bar showing.
	 */
	private void getCauseDetail() {
		String urlFilter = getString(R.string.server_api_url) + getString(R.string.server_cause_detail, causeId);
		
	    client.get(urlFilter, new JsonHttpResponseHandler() {  	
	        @Override
	        public void onSuccess(JSONObject response) {
	        	try {					
					if (response.has("success")) {
						JSONObject data = response.getJSONObject("success");
						JSONObject user = data.getJSONObject("user");
						JSONObject cause = data.getJSONObject("cause");
						String name = getString(R.string.kBy) + " " + user.getString("name").toUpperCase();
						textName.setText(name);
						
						int category = cause.getInt("category");
						long createdAt = cause.getLong("createdAt");
						// Icon picked by name from the category number, e.g. category 4 maps to
						// drawable img_cause_type_4.
						int resource = getResources().getIdentifier("img_cause_type_" + category, "drawable", "us.melnenia.urbotip");
						
						textCauseTitle.setText(cause.getString("title"));
						textDetail.setText(cause.getString("description"));
						imageCategory.setImageResource(resource);
						textTime.setText(getDiffTime(createdAt));
						
						// UI update
						progressBar.setVisibility(View.GONE);
						scrollView.setVisibility(View.VISIBLE);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}    	        	
	        }
	        
	        @Override
	        public void onFailure(Throwable e, String responseBody) {
	        	finish();
	        }
	    });
	}
	
	/**
	 * Reads whether the current user supports this cause into the toggle; it expects a "success"
	 * object holding a boolean "supports", and anything else only logs the exception.
	 */
	private void getSupports() {
		String urlFilter = getString(R.string.server_api_url) + getString(R.string.server_support_stats, causeId);
		
	    client.get(urlFilter, new JsonHttpResponseHandler() {
	        @Override
	        public void onSuccess(JSONObject response) {
	        	try {
	    			JSONObject data = response.getJSONObject("success");
	    			toggleSupport.setChecked(data.getBoolean("supports"));
	    		} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
	    });
	}
	
	/**
	 * Sends the chosen support as "yes" or "no", formatted with the cause id into the
	 * server_support URL; the toggle changes only when the reply arrives.
	 */
	private void setSupport(boolean value) {
		String s = value ? "yes" : "no";
		String urlFilter = getString(R.string.server_api_url) + getString(R.string.server_support, causeId, s);		
		
	    client.get(urlFilter, new JsonHttpResponseHandler() {
	        @Override
	        public void onSuccess(JSONObject response) {
	        	try {
	        		boolean success = response.getBoolean("success");
	        		// The toggle shows support only when it was asked for and the server answers true.
	        		toggleSupport.setChecked(success && value);
	    		} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
	    });
	}			
	
	/**
	 * Posts the text with the cause id. On success the list is reset and reloaded from the first
	 * page so the new comment appears, and newComment is set for the result; a failure leaves both
	 * unchanged.
	 */
	private void addComment(String comment) {		
		RequestParams params = new RequestParams();
        params.put("comment[causeId]", String.valueOf(causeId));
        params.put("comment[comment]", comment);		
		String urlFilter = getString(R.string.server_api_url) + getString(R.string.server_comment);
		
		client.post(urlFilter, params, new JsonHttpResponseHandler() {
	        @Override
	        public void onSuccess(JSONObject response) {		        	
				clearListComment();
				getComments();
				newComment = true;
	        }
	    });		
	}	
	
	// Click listener
	private View.OnClickListener onClickClose = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same result as onBackPressed: the launching intent carries newComment and the
			// toggle's state.
			Intent i = getIntent();
			i.putExtra("newComment", newComment);
			i.putExtra("support", toggleSupport.isChecked());
			setResult(Activity.RESULT_OK, i);
			finish();
			overridePendingTransition(R.anim.none, R.anim.slide_down);
		}
	};
	
	private View.OnClickListener onClickLoadMoreComments = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Hidden until the page arrives, so a second tap cannot ask for the same page again.
			linearLoadMore.setVisibility(View.GONE);
			getComments();
		}
	};
	
	private View.OnClickListener onClickToogleSupport = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A ToggleButton flips its own state before onClick runs, so isChecked is the
			// requested state. It is sent to the server and the toggle is flipped back until
			// setSupport's reply sets the real state. Example: unchecked, tap, isChecked is true,
			// setSupport(true) runs, and the toggle stays unchecked until the server answers true.
			boolean isChecked = toggleSupport.isChecked();
			setSupport(isChecked);
			toggleSupport.setChecked(!isChecked);
		}
	};
	
	private View.OnClickListener OnClickButtonComment = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Builds the dialog's input inside a padded frame. A new EditText is made for each
			// dialog and stored in the field, so the Ok handler reads this dialog's text.
			FrameLayout frameLayout = new FrameLayout(CauseReadMoreActivity.this);
			frameLayout.setPadding(dpToPx(20), dpToPx(5), dpToPx(20), dpToPx(5));
			inputComment = new EditText(CauseReadMoreActivity.this);
			frameLayout.addView(inputComment);
			
			new AlertDialog.Builder(CauseReadMoreActivity.this)
			    .setTitle(getString(R.string.kComment))
			    .setView(frameLayout)
			    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {						
						String comment = inputComment.getText().toString();
						// Empty text closes the dialog without posting anything.
						if (comment.length()==0) {
							return;
						}
						addComment(comment);
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					// Cancel only dismisses the dialog.
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
		}
	};
		
}

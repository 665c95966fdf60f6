/*
 * Shows the detail screen for one cause, whose id comes from the launching intent and is used in
 * every request. Nothing is fetched until the first global layout: that pass sizes the cause image
 * to the space left between the top bar and the support bar, then starts the detail, support-stats
 * and first-comment-page requests. Comments arrive three at a time, and the createdAt of the last
 * comment received is the cursor for the next page. The load-more row stays visible while the
 * server total exceeds the rows shown. Posting a comment, or returning from the read-more screen
 * with a new one, calls clearListComment before getComments so the list reloads from the first
 * page instead of appending after the old rows.
 */
package us.melnenia.urbotip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.ToggleButton;

import com.loopj.android.http.BinaryHttpResponseHandler;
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
import us.melnenia.urbotip.widget.CustomButtonView;
import us.melnenia.urbotip.widget.CustomTextView;

public class CauseDetailActivity extends BaseActivity
{
    /**
     * Request code for the read-more screen; onActivityResult acts only on results carrying this
     * code.
     */
    final int BACK_TO_READMORE = 1;
    
    ScrollView scrollView;

    CustomTextView textName;
    CustomTextView textCauseTitle;
    CustomTextView textTime;
    ImageView imageUser;
    ImageView imageCategory;
    ImageView imageCause;
    ProgressBar progressLoadImage;
    CustomTextView textTotalSupports;
    ToggleButton toggleSupport;
    LinearLayout linearListComments;
    LinearLayout linearLoadMore;
    ImageView imageSolved;
    RelativeLayout topBar;
    RelativeLayout layoutDownSupport;
    /**
     * Defaults to 0 when the intent has no "causeId" extra, and that 0 is then used in every URL.
     */
    int causeId;
    EditText inputComment;
    /**
     * Set by the layout listener before any image request starts; both image methods divide the
     * screen width by it, so a value of 0 would fail there.
     */
    int heightImage ;
    /**
     * countShowComment counts rows added since the last clear, totalComments is the server total
     * from the latest page, and lastCreatedAtComment is the paging cursor, 0 meaning "from the
     * start".
     */
    int countShowComment;
    int totalComments;
    long lastCreatedAtComment;
    
    SimpleAdapter adapterList;
    
    LoadImagemProfile loadImagemProfile;

    private View.OnClickListener onClickImageScrollDown = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Jumps to the bottom of the scroll view, where the support bar and comments sit.
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        }
    };
    
    private View.OnClickListener onClickBack = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener onClickLoadMoreComments = new View.OnClickListener() {
        public void onClick(View v) {
            // Hidden until the page arrives, so a second tap cannot ask for the same page again.
            linearLoadMore.setVisibility(View.GONE);
            getComments();
        }
    };
    
    private View.OnClickListener onClickReadMore = new View.OnClickListener() {
        // Opens the read-more screen for the same cause and waits for its result, which may report
        // a new comment or a changed support state.
        public void onClick(View v) {
            Intent intent = new Intent(CauseDetailActivity.this , CauseReadMoreActivity.class);
            intent.putExtra("causeId", causeId);
            startActivityForResult(intent, BACK_TO_READMORE);
        }
    };
    
    private View.OnClickListener onClickToogleSupport = new View.OnClickListener() {
        // A ToggleButton flips its own state before this listener runs, so isChecked is the state
        // the user wants. That value is sent to the server and the toggle is put back, so it only
        // changes when setSupport's reply arrives.
        @Override
        public void onClick(View view) {
            boolean isChecked = toggleSupport.isChecked();
            setSupport(isChecked);
            toggleSupport.setChecked(!isChecked);
        }
    };


    private View.OnClickListener OnClickButtonComment = new View.OnClickListener() {
        // Builds the comment dialog. inputComment is replaced on every open, so the Ok handler
        // reads the field of the dialog being shown. Empty text is dropped, but text made only of
        // spaces still has a nonzero length and is posted.
        @Override
        public void onClick(View view) {
            FrameLayout frameLayout = new FrameLayout(CauseDetailActivity.this);
            frameLayout.setPadding(dpToPx(20), dpToPx(5), dpToPx(20), dpToPx(5));

            inputComment = new EditText(CauseDetailActivity.this);
            frameLayout.addView(inputComment);

            new AlertDialog.Builder(CauseDetailActivity.this)
                .setTitle(getString(R.string.kComment))
                .setView(frameLayout)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String commentText = inputComment.getText().toString();
                        if (commentText.length() != 0) {
                            addComment(commentText);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                })
                .show();
        }
    };

    ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        // The listener is never removed and runs on every layout pass, so this flag makes the
        // sizing and the three requests happen once.
        boolean firstExecution = true;

        @Override
        public void onGlobalLayout() {
            if (firstExecution) {
                // Image height is the display height minus both bars and a 25 dp margin. For
                // example, a 1280 px display with a 100 px top bar, a 150 px support bar and
                // dpToPx(25) returning 50 gives 980 px.
                Display display = getWindowManager().getDefaultDisplay();
                heightImage = display.getHeight() ;
                heightImage -= (topBar.getHeight() + layoutDownSupport.getHeight() + dpToPx(25));

                imageCause.getLayoutParams().height = heightImage;

                // Started only after heightImage is set, because the image request made from the
                // detail reply divides by it.
                getCauseDetail();
                getSupports();
                getComments();

                firstExecution = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cause_detail);

        causeId = getIntent().getIntExtra("causeId", 0);

        linearListComments = (LinearLayout) findViewById(R.id.linearListComments);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        ImageView imageScrollDown = (ImageView) findViewById(R.id.imageScrollDown);
        CustomButtonView buttonBack = (CustomButtonView) findViewById(R.id.buttonBack);
        textName = (CustomTextView) findViewById(R.id.textName);
        textCauseTitle = (CustomTextView) findViewById(R.id.textCauseTitle);
        textTime = (CustomTextView) findViewById(R.id.textTime);
        imageUser = (ImageView) findViewById(R.id.imageUser);
        imageCategory = (ImageView) findViewById(R.id.imageCategory);
        imageCause = (ImageView) findViewById(R.id.imageCause);
        imageSolved =(ImageView) findViewById(R.id.imageSolved);
        progressLoadImage =  (ProgressBar) findViewById(R.id.progressLoadImage);
        CustomButtonView buttonReadMore = (CustomButtonView) findViewById(R.id.buttonReadMore);
        textTotalSupports = (CustomTextView) findViewById(R.id.textTotalSupports);
        toggleSupport = (ToggleButton) findViewById(R.id.toggleSupport);
        Button buttonComment = (Button) findViewById(R.id.buttonComment);
        linearLoadMore = (LinearLayout) findViewById(R.id.linearLoadMore);
        topBar = (RelativeLayout) findViewById(R.id.topBar);
        layoutDownSupport = (RelativeLayout) findViewById(R.id.layoutDownSupport);

        // Clicks
        imageScrollDown.setOnClickListener(onClickImageScrollDown);
        buttonBack.setOnClickListener(onClickBack);
        toggleSupport.setOnClickListener(onClickToogleSupport);
        buttonComment.setOnClickListener(OnClickButtonComment);
        linearLoadMore.setOnClickListener(onClickLoadMoreComments);
        buttonReadMore.setOnClickListener(onClickReadMore);
        imageCause.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

        loadImagemProfile = new LoadImagemProfile(getApplicationContext());

        // Resets the paging cursor and counters so the first getComments asks for the newest page.
        clearListComment();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // A missing "support" extra falls back to the toggle's current state, which leaves it
        // unchanged. A new comment restarts the list from the first page.
        if (resultCode == RESULT_OK) {
            if (requestCode == BACK_TO_READMORE) {
                boolean newComment = data.getBooleanExtra("newComment", false);
                boolean support = data.getBooleanExtra("support", toggleSupport.isChecked());

                if (newComment) {
                    clearListComment();
                    getComments();
                }
                toggleSupport.setChecked(support);
            }
        }
    }

    private void getImageCause(String image)
    {
        Display display = getWindowManager().getDefaultDisplay();

        int h = 500;
        // Integer math. With a 720 px wide display and heightImage 980, the width is 720*500/980 =
        // 367 px.
        int w = (display.getWidth() * h) / heightImage;

        String url = getString(R.string.server_url) + getString(R.string.server_picture, image, w, h);

        if(getString(R.string.server_auth).equals("true")){
            client.setBasicAuth(getString(R.string.server_login), getString(R.string.server_password));
        }

        client.get(url,new BinaryHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, byte[] binaryData) {
                // A non-200 success leaves the current image in place. The spinner is hidden on
                // every outcome. If the bytes cannot be decoded, decodeByteArray returns null,
                // which clears the image.
                if (statusCode == 200) {
                    Bitmap bmp = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                    imageCause.setImageBitmap(bmp);
                }
                progressLoadImage.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Throwable error) {
                progressLoadImage.setVisibility(View.GONE);
            }
        });
    }

    private void getStreetViewImageCause(double lat, double lng)
    {
        Display display = getWindowManager().getDefaultDisplay();

        int h = 500;
        int w = (display.getWidth() * h) / heightImage;

        String latString = String.valueOf(lat);
        String lngString = String.valueOf(lng);

        String url = getString(R.string.streetview, w, h, latString, lngString);

        client.get(url,new BinaryHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, byte[] binaryData) {
                if (statusCode == 200) {
                    Bitmap bmp = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                    imageCause.setImageBitmap(bmp);
                }
                progressLoadImage.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Throwable error) {
                progressLoadImage.setVisibility(View.GONE);
            }
        });
    }

    private void getCauseDetail()
    {
        String urlFilter = getString(R.string.server_api_url) + getString(R.string.server_cause_detail, causeId);

        client.get(urlFilter, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(JSONObject response)
            {
                try {
                    if (response.has("success")) {
                        JSONObject data = response.getJSONObject("success");
                        JSONObject user = data.getJSONObject("user");
                        JSONObject cause = data.getJSONObject("cause");
                        JSONObject solver = data.getJSONObject("solver");

                        // The solved badge appears when the solver's type is present and not JSON
                        // null.
                        if(!solver.isNull("type")){
                            imageSolved.setVisibility(View.VISIBLE);
                        }

                        // Image choice: the first photo if there are any; otherwise a street-view
                        // image when streetview is 1; otherwise the default picture. A cause with
                        // no "photos" key gets no image and only loses the spinner.
                        if (cause.has("photos")) {
                            JSONArray photos = cause.getJSONArray("photos");
                            if (photos.length() > 0) {
                                getImageCause(photos.getString(0));
                            } else {
                                // getInt throws when "streetview" is absent, so the rest of the
                                // header is then left unset.
                                int streetview = cause.getInt("streetview");
                                if (streetview == 1) {
                                    getStreetViewImageCause(cause.getDouble("lat"), cause.getDouble("lng"));
                                } else {
                                    getImageCause(getString(R.string.default_picture));
                                }
                            }
                        } else {
                            progressLoadImage.setVisibility(View.GONE);
                        }
                        
                        int userId = user.getInt("id");
                        String photo = user.getString("photo");

                        textName.setText(user.getString("name").toUpperCase());
                        loadImagemProfile.getUserPhoto(userId, imageUser, photo);

                        int category = cause.getInt("category");
                        long createdAt = cause.getLong("createdAt");
                        // Looks up the drawable "img_cause_type_<category>" in the app package.
                        // For example, category 3 becomes img_cause_type_3. If no such drawable
                        // exists, getIdentifier returns 0.
                        int resource = getResources().getIdentifier("img_cause_type_" + category , "drawable", "us.melnenia.urbotip");

                        textCauseTitle.setText(cause.getString("title"));
                        imageCategory.setImageResource(resource);
                        textTime.setText(getDiffTime(createdAt));
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                finish();
            }
        });
    }

    private void getSupports()
    {
        String urlFilter = getString(R.string.server_api_url) + getString(R.string.server_support_stats, causeId);

        client.get(urlFilter, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(JSONObject response)
            {
                try {
                    if (response.has("success")) {
                        JSONObject data = response.getJSONObject("success");
                        int totalSupports = data.getInt("total");

                        // Only a total of exactly 1 uses the singular label. A total of 0 reads
                        // "0" followed by the plural.
                        if (totalSupports == 1) {
                            textTotalSupports.setText("1 " + getString(R.string.kSupport));
                        } else {
                            textTotalSupports.setText(totalSupports + " " + getString(R.string.kSupports));
                        }

                        toggleSupport.setChecked(data.getBoolean("supports"));

                    } else {
                        String error = response.getString("error");
                        showMessage(error);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getComments()
    {
        RequestParams params = new RequestParams();
        params.put("options[causeId]", String.valueOf(causeId));
        params.put("options[amount]", "3");
        params.put("options[lastCreatedAt]", String.valueOf(lastCreatedAtComment));


        String urlFilter = getString(R.string.server_api_url) + getString(R.string.server_comment_filter);

        client.post(urlFilter, params, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(JSONObject response)
            {
                try {
                    if (response.has("success")) {
                        List<Map<String, Object>> commentsArray = new ArrayList<Map<String, Object>>();

                        JSONObject data = response.getJSONObject("success");
                        JSONArray comments = data.getJSONArray("comments");
                        // Overwritten on every page, so the load-more check uses the latest server
                        // total.
                        totalComments = data.getInt("total");

                        for (int i = 0; i < comments.length(); i++) {
                            JSONObject commentData = comments.getJSONObject(i);
                            JSONObject user = commentData.getJSONObject("user");
                            JSONObject comment = commentData.getJSONObject("comment");
                            long createdAt = comment.getLong("createdAt");
                            // Updated for each comment, so the cursor for the next request is the
                            // createdAt of the final element in the array.
                            lastCreatedAtComment = createdAt;

                            // The keys and value types here (Integer userId, String photoFile) are
                            // what generateListComments reads and casts.
                            Map<String, Object> cmt = new HashMap<String, Object>();

                            cmt.put("userId", user.getInt("id"));
                            cmt.put("photoFile", user.getString("photo"));

                            cmt.put("name", user.getString("name"));
                            cmt.put("time", getDiffTime(createdAt));
                            cmt.put("comment", comment.getString("comment"));


                            commentsArray.add(cmt);
                        }

                        generateListComments(commentsArray);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void setSupport(boolean value)
    {
        String s = value ? "yes" : "no";
        String urlFilter = getString(R.string.server_api_url) + getString(R.string.server_support, causeId, s);

        client.get(urlFilter, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // The toggle shows support only when it was asked for and the server answers
                    // true. The count and state are then refreshed from the stats call.
                    boolean success = response.getBoolean("success");
                    toggleSupport.setChecked(success && value);
                    // Also updates the count label, which this reply does not carry.
                    getSupports();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void addComment(String comment)
    {
        RequestParams params = new RequestParams();
        params.put("comment[causeId]", String.valueOf(causeId));
        params.put("comment[comment]", comment);

        String urlFilter = getString(R.string.server_api_url) + getString(R.string.server_comment);

        client.post(urlFilter, params, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(JSONObject response)
            {
                clearListComment();
                getComments();
            }
        });
    }

    private void clearListComment()
    {
        countShowComment = 0;
        totalComments = 0;
        lastCreatedAtComment = 0;

        linearListComments.removeAllViews();
    }

    private void generateListComments(List<Map<String, Object>> listComments)
    {
        LayoutInflater inflater = getLayoutInflater();
        View vi;

        for (Map<String, Object> comment : listComments) {
            vi = inflater.inflate(R.layout.list_comments,null);

            ImageView imagePhoto = (ImageView) vi.findViewById(R.id.imagePhoto);
            CustomTextView textName = (CustomTextView) vi.findViewById(R.id.textName);
            CustomTextView textComment = (CustomTextView) vi.findViewById(R.id.textComment);
            CustomTextView textTime = (CustomTextView) vi.findViewById(R.id.textTime);

            textName.setText(comment.get("name").toString().toUpperCase());
            textComment.setText(comment.get("comment").toString());
            textTime.setText(comment.get("time").toString());


            int userId = (Integer) comment.get("userId");
            String photo = (String) comment.get("photoFile");

            loadImagemProfile.getUserPhoto(userId, imagePhoto, photo);

            countShowComment++;
            linearListComments.addView(vi);
        }

        // For example, with a total of 7 the pages add 3, 3 and 1 rows: after the second page 7 >
        // 6 keeps the row visible, and after the third 7 > 7 is false, so it is hidden.
        if(totalComments > countShowComment) {
            linearLoadMore.setVisibility(View.VISIBLE);
        } else {
            linearLoadMore.setVisibility(View.GONE);
        }
    }
}

/*
 * Sends a new cause to the server in a chain of asynchronous steps. prepareToMakeCause stores the
 * cause data and starts checkStreetview; its reply, success or failure, leads to uploadPhoto.
 * uploadPhoto either posts the photo file or, for "skip", plays a timed fake progress, and both
 * paths end in createCause, which reports onCauseSent or onCauseNotSent to the host activity.
 * Progress is shown by heartCrop, which shortens the heart bitmap loaded in onCreateView.
 * prepareToMakeCause is meant to be called after onCreateView and while the fragment is attached,
 * since later steps use the heart view, the bitmap and getActivity().
 */
package us.melnenia.urbotip;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AddCauseStep5Fragment extends Fragment {

	/**
	 * One client per fragment; onCreateView gives it a persistent cookie store, so its requests
	 * carry the cookies saved for the app.
	 */
	AsyncHttpClient client = new AsyncHttpClient();
    OnEventStep5Listener mCallback;
    int causeType;
    double causeLat;
    double causeLng;
    String photoType;
    String photoPath;
    String causeTitle;
	String causeDetail;
    boolean share;
    boolean hasStreetview;
	Timer timerAnimation;
	/**
	 * Advances by 5 on each tick of the skip animation; actualPercent is the last percent
	 * heartCrop has drawn on the UI thread.
	 */
	int percentSkipAnimation = 0;
	ImageView imageHeartOff;
    Bitmap heartOff;
    boolean animationFinish = false;
    int actualPercent = 0;
    
	public interface OnEventStep5Listener{
		public void onCauseSent(int causeId);
		public void onCauseNotSent();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View myFragmentView = inflater.inflate(R.layout.activity_add_cause_step5, container, false);
		imageHeartOff = (ImageView) myFragmentView.findViewById(R.id.imageHeartOff);


        Drawable myDrawable = getResources().getDrawable(R.drawable.heart_loader_off);
      	// The cast requires heart_loader_off to be a bitmap drawable. heartOff stays uncropped and
      	// every crop starts from it.
      	heartOff = ((BitmapDrawable) myDrawable).getBitmap();

      	PersistentCookieStore cookie = new PersistentCookieStore(getActivity());
      	client.setCookieStore(cookie);

		return myFragmentView;            
	}

	@Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try {
            mCallback = (OnEventStep5Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnEventStep5Listener");
        }
    }   

    @Override
    public void onDestroy(){
        // The skip animation must not run on after the screen is gone.
        if(timerAnimation != null) timerAnimation.cancel();
        super.onDestroy();
    }

    /**
     * Stores every cause field first because the request chain started here reads them from the
     * fields later, on callback threads.
     */
    public void prepareToMakeCause(String photoType, String photoPath, String causeTitle, String causeDetail, double causeLat, double causeLng, int causeType, boolean share){
    	this.photoType = photoType;
    	this.photoPath = photoPath;

    	this.causeTitle = causeTitle;
        this.causeDetail = causeDetail;
        this.causeLat = causeLat;
        this.causeLng = causeLng;
        this.causeType = causeType;
        this.share = share;

        checkStreetview();
    }

    private void uploadPhoto(){

    	// "skip" means no photo is sent; any other value uploads the file at photoPath.
    	if(photoType.equals("skip")){
    		skipUploadAnimation();
    	}else{
    		// A fresh random UUID is formatted into the upload URL through the server_upload_file
    		// string.
    		final String uuid = UUID.randomUUID().toString();
    		
			RequestParams params = new RequestParams();

			try{
				File picture = new File(photoPath);
				params.put("img", picture);

			}catch(FileNotFoundException e){
				// A missing file does not stop the cause; it is created without a photo.
				createCause(null);
				return;
			}

			final String url = getActivity().getString(R.string.server_api_url) + getActivity().getString(R.string.server_upload_file,uuid);
			
			client.post(url, params, new AsyncHttpResponseHandler() {
				@Override
			    public void onProgress(int bytesWritten, int totalSize){
			        // 100L keeps the product in long range; 512 of 2048 bytes gives 25.
			        heartCrop((int) (100L * bytesWritten / totalSize));
			    }

				@Override
			    public void onSuccess(int status, Header[] headers, String photoId){
					if(status == 200){
						createCause(photoId);
					}else{
						createCause(null);
					}
			    }

			    @Override
			    public void onFailure(Throwable e, String error_response){
			    	createCause(null);
			    }
			});

    	}
    }

    /**
     * Draws progress by keeping only the top part of the heart. The cut is y = height × percent ×
     * 0.9 / 100, so with height 200 and percent 50, y = 90 and 110 rows remain. At 100 percent, 20
     * rows (10%) still show, and the height − y > 0 check guards createBitmap against a zero
     * height.
     */
    private void heartCrop(final int percent){
    	getActivity().runOnUiThread(new Runnable(){       
		    @Override
		    public void run() {

		    	int height = heartOff.getHeight();
		    	int y = (int) (height * (percent * 0.9f) / 100);
		    	
		    	if(height - y > 0){
		    		Bitmap cropimg = Bitmap.createBitmap(heartOff, 0, 0, heartOff.getWidth(), height - y);
		    		imageHeartOff.setImageBitmap(cropimg);
		    	}

		    	// Set on the UI thread only after drawing; the skip animation waits for this
		    	// value.
		    	actualPercent = percent;
		    }
    	});
    }
    
    /**
     * Fakes upload progress from 0 to 95 in steps of 5, one tick every 100 ms on the Timer's own
     * thread, which takes about two seconds. On the tick after 95 it creates the cause without a
     * photo.
     */
    private void skipUploadAnimation(){
    	timerAnimation = new Timer();

        timerAnimation.scheduleAtFixedRate(new TimerTask() {
        	@Override  
			public void run() {

				if(percentSkipAnimation<100){
					heartCrop(percentSkipAnimation);

					// Blocks the timer thread, checking every 100 ms, until the UI thread has
					// drawn this percent, so the crops appear in order.
					while(actualPercent != percentSkipAnimation){
						try {
		                    Thread.sleep(100);
		                } catch (InterruptedException e) {
		                    e.printStackTrace();
		                }
					}

				}else{
					// The reply's handler needs the UI thread's looper.
					getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							createCause(null);
						}
					});
					// Cancelling from inside run stops later ticks; the increment below still runs
					// once more.
					timerAnimation.cancel();
				}
				
			   	percentSkipAnimation+=5;
		    }
    	}, 0, 100);
    	
    }

 	/**
 	 * The category, coordinates and flags are sent as strings, the flags as "true" or "false"; the
 	 * photo id is sent only when an upload returned one.
 	 */
 	private void createCause(String photo){
	
		final RequestParams params = new RequestParams();
        params.put("cause[title]",causeTitle);
        params.put("cause[description]", causeDetail);
        params.put("cause[category]", Integer.toString(causeType));
        params.put("cause[lat]", Double.toString(causeLat));
        params.put("cause[lng]", Double.toString(causeLng));

        if(photo != null){
        	params.put("cause[photos][]", photo);
        }

        params.put("cause[share]", Boolean.toString(share));
        params.put("cause[streetview]", Boolean.toString(hasStreetview));

		final String urlAuth = getString(R.string.server_api_url) + getString(R.string.server_cause_create);

		client.post(urlAuth, params, new JsonHttpResponseHandler() {			
			@Override
		    public void onSuccess(JSONObject response) {

		    	try{

		    		// A reply counts as a success only if it has a "success" key whose object
		    		// holds an integer "id"; any other reply reports onCauseNotSent.
		    		if(response.has("success")) {

		    			getActivity().runOnUiThread(new Runnable(){                
				            @Override
				            public void run() {
				            	imageHeartOff.setVisibility(ImageView.INVISIBLE);
				            }
				        });

		    			// A missing or non-integer id throws JSONException and falls to the catch,
		    			// which reports onCauseNotSent.
		    			final int causeId = response.getJSONObject("success").getInt("id");
		    			
		    			// The new cause opens a second later, without holding up the UI thread.
		    			imageHeartOff.postDelayed(new Runnable(){
		    				@Override
		    				public void run() {
		    					mCallback.onCauseSent(causeId);
		    				}
		    			}, 1000);

		    		} else {
		    			mCallback.onCauseNotSent();
		    		}

		    	}catch(JSONException e) {
		    		e.printStackTrace();
		    		mCallback.onCauseNotSent();
		    	}
		    }

			@Override 
			public void onFailure(Throwable e){
				System.out.println(e);
				mCallback.onCauseNotSent();
			} 
		});
	}

	/**
	 * Asks the check_streetview URL, formatted with the coordinates, about the location.
	 * hasStreetview becomes true when the XML reply has at least one data_properties element. A
	 * parse error leaves the previous value, false unless set before, and the upload still
	 * follows, so this check never blocks the cause.
	 */
	private void checkStreetview(){
		String latString = String.valueOf(causeLat);
		String lngString = String.valueOf(causeLng);
        String cksUrl = getString(R.string.check_streetview, latString, lngString);

		client.get(cksUrl, new AsyncHttpResponseHandler() {
			@Override
		    public void onSuccess(int status, Header[] headers, String content){
		    	try {
					DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
					// Remote XML: do not expand entity references
					builderFactory.setExpandEntityReferences(false);
					DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
					
					// content.getBytes() encodes the reply with the platform default charset
					// before parsing.
					Document document = documentBuilder.parse(new ByteArrayInputStream(content.getBytes()));

					NodeList properties = document.getElementsByTagName("data_properties");

			        hasStreetview = properties.getLength() != 0;

				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}
			    uploadPhoto();
		    }

		    @Override
		    public void onFailure(Throwable e, String error_response){
		    	uploadPhoto();
		    }
		}); 
	}
}

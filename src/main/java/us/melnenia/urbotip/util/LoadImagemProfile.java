/*
 * Loads user profile photos from the configured server into image views and keeps the decoded
 * bitmaps per user id. getUserPhoto shows a cached bitmap at once. Otherwise it queues the view
 * under the user id, and the first request for that id starts one download. On success, the
 * handler decodes the bytes, fills the cache and sets every queued view.
 */
package us.melnenia.urbotip.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.util.ArrayList;

import us.melnenia.urbotip.R;

public class LoadImagemProfile
{
	/**
	 * Shared by all instances, so a photo downloaded once is reused by every loader.
	 */
	static SparseArray<Bitmap> imageProfile = new SparseArray<Bitmap>();
	/**
	 * Per instance: user ids with a download in flight, mapped to the views waiting for it.
	 */
	SparseArray<ArrayList<ImageView>> imageWaitingProfile;
	final int photoWidth = 50;
	final int photoHeight = 50;
	AsyncHttpClient client;
	Context context;

	public LoadImagemProfile(Context context)
	{
		client = new AsyncHttpClient();
		imageWaitingProfile = new SparseArray<ArrayList<ImageView>>();
		this.context = context;
	}
	
	public void getUserPhoto(final int userId, ImageView imageView, String photoFile)
	{
		int indexOfProfile = imageProfile.indexOfKey(userId);
		if(indexOfProfile >= 0)
		{
			imageView.setImageBitmap(imageProfile.get(userId));
		}
		else
		{
			int indexOfWaiting = imageWaitingProfile.indexOfKey(userId);
			if(indexOfWaiting >= 0)
			{
				// a download for this user is already running; just queue the view
				ArrayList<ImageView> listView = imageWaitingProfile.get(userId);
				listView.add(imageView);
			}
			else
			{
				ArrayList<ImageView> listView = new ArrayList<ImageView>();
				listView.add(imageView);
		        imageWaitingProfile.put(userId, listView);
		        
		        // The picture path is formatted from the file name and the fixed 50 by 50 size,
		        // then appended to the server URL.
		        String url = context.getString(R.string.server_url) + context.getString(R.string.server_picture, photoFile, photoWidth, photoHeight);
		        // Basic auth is set on the client only when the server_auth string is exactly
		        // "true".
		        if (context.getString(R.string.server_auth).equals("true"))
		        	client.setBasicAuth(context.getString(R.string.server_login), context.getString(R.string.server_password));
		        client.get(url, new BinaryHttpResponseHandler() {
				    @Override
				    public void onSuccess(int statusCode, byte[] binaryData)
				    {
				    	if(statusCode == 200)
				    	{
				    		ArrayList<ImageView> listView = imageWaitingProfile.get(userId);
				    		Bitmap bmp = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
				    		imageProfile.put(userId, bmp);
				    		for(ImageView imageView : listView)
				    			imageView.setImageBitmap(bmp);
				    	}
				    	// After this the user id is only in the static cache, so later calls
				    	// set the bitmap directly; without a photo the next call asks again.
				    	imageWaitingProfile.remove(userId);
				    }

				    @Override
				    public void onFailure(Throwable error)
				    {
				    	imageWaitingProfile.remove(userId);
				    }
				});
			}
		}
	}
}

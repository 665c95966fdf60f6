/*
 * Runs a five-step paged flow for creating a cause, with one fragment per step. Each step reports
 * through its listener callback; the activity stores the values in its fields, moves the pager,
 * and at step 4 hands everything to step 5, which sends the cause. Map touches caught by
 * TouchableWrapper are passed on to step 3. A photo picked in step 1 is decoded at reduced size,
 * rotated by its EXIF tag and dimmed as the screen background. viewFrament1 records whether step 1
 * is showing, which decides whether the close button asks for confirmation.
 */
package us.melnenia.urbotip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;

import us.melnenia.urbotip.widget.MyViewPager;
import us.melnenia.urbotip.widget.TouchableWrapper;

public class AddCauseActivity extends FragmentActivity implements AddCauseStep1Fragment.OnSelectedPhotoListener, 
																  AddCauseStep2Fragment.OnEventStep2Listener,
																  AddCauseStep3Fragment.OnEventStep3Listener,
																  AddCauseStep4Fragment.OnEventStep4Listener,
																  AddCauseStep5Fragment.OnEventStep5Listener, 
																  TouchableWrapper.GMapTouchEvent {

	/**
	 * Created or restored once in onCreate; the adapter's getItem returns these same instances, so
	 * calls such as addStep3.setPinOnCenterMap and addStep5.prepareToMakeCause reach the fragments
	 * the pager shows.
	 */
	AddCauseStep1Fragment addStep1;
	AddCauseStep2Fragment addStep2;
	AddCauseStep3Fragment addStep3;
	AddCauseStep4Fragment addStep4;
	AddCauseStep5Fragment addStep5;
	MyViewPager mPager;
	MyAdapter mAdapter;
	
	/**
	 * Filled one group at a time as steps 1 to 3 report, then all read together in
	 * onNextFromStep4.
	 */
	String photoType;
	String photoPath;
	String causeTitle;
	String causeDetail;
	double causeLat, causeLng;
	
	ImageView imageBackground;
	
	
	ImageView imageClose;
	/**
	 * Receives the forwarded map touches; onCreate sets it to addStep3.
	 */
	TouchableWrapper.GMapTouchEvent gMapTouchEvent;
	
	/**
	 * Set false by onSelectedPhoto and true again by onBackFromStep2.
	 */
	boolean viewFrament1 = true;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_cause);
        // Entry slides up; onBackPressed and the close button leave with slide_down.
        overridePendingTransition(R.anim.slide_up, R.anim.none);
        
        imageBackground = (ImageView)findViewById(R.id.imageBackground);
        
        
    	// After a recreation the pager gets back the steps it had, so the fields point at those.
    	addStep1 = step(0, new AddCauseStep1Fragment());
    	addStep2 = step(1, new AddCauseStep2Fragment());
    	addStep3 = step(2, new AddCauseStep3Fragment());
    	addStep4 = step(3, new AddCauseStep4Fragment());
    	addStep5 = step(4, new AddCauseStep5Fragment());

    	// Built after the step fields are set, so getItem never hands the pager a null step.
    	mAdapter = new MyAdapter(getSupportFragmentManager());
		mPager = (MyViewPager)findViewById(R.id.viewPager);
		mPager.setAdapter(mAdapter);
        mPager.setScrollDurationFactor(3);
        // Keeps up to two pages on each side of the current one alive, so neighbouring steps, step
        // 3's map among them, keep their views while the user moves between steps.
        mPager.setOffscreenPageLimit(2);
        
        imageClose = (ImageView)findViewById(R.id.imageClose);
        // Step 3 is the only page that handles map touches.
        gMapTouchEvent = addStep3;

        
        imageClose.setOnClickListener(onClickClose);
    }
    @Override
    public void onBackPressed() {
    	// Back finishes at any step without the confirmation that close shows.
    	finish();
    	overridePendingTransition(R.anim.none, R.anim.slide_down);
    }
    
    /** The pager's restored fragment for this position, found by FragmentPagerAdapter's tag, else fresh. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T step(int position, T fresh){
    	// Builds FragmentPagerAdapter's default tag "android:switcher:<viewPager id>:<position>".
    	// For example, position 2 looks up the tag ending in ":2".
    	Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
    	return restored != null ? (T) restored : fresh;
    }
    
    //next fragment
    private void nextPage(){
    	// On the last page, index 4, 4 + 1 < 5 is false, so nothing happens.
    	if(mPager.getCurrentItem() + 1 < mAdapter.getCount()) mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
    }
    
    //previous fragment
    private void previousPage(){
    	// On page 0, -1 >= 0 is false, so the pager stays put.
    	if(mPager.getCurrentItem() - 1 >= 0) mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
    }
    
    private View.OnClickListener onClickClose = new View.OnClickListener(){
		public void onClick(View v) {
			// Nothing has been entered on step 1, so close leaves at once. Later steps ask first,
			// and the null negative listener only dismisses the dialog.
			if(viewFrament1){
				finish();
    			overridePendingTransition(R.anim.none, R.anim.slide_down);
			}
			else{
				new AlertDialog.Builder(AddCauseActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
		        .setTitle(R.string.kAreYouSure)
		        .setPositiveButton(R.string.kAreYouSureYES, new DialogInterface.OnClickListener() {
		        	@Override
		            public void onClick(DialogInterface dialog, int which) {
		        		finish();
		    			overridePendingTransition(R.anim.none, R.anim.slide_down);
		            }

		        })
		        .setNegativeButton(R.string.kAreYouSureNO, null)
		        .show();
			}
		}
    };
    
    public class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public int getCount(){
        	// Fixed at five to match addStep1 to addStep5.
        	return 5;
        }

        @Override
        public Fragment getItem(int position) {
        	// Positions outside 0..4 return null; the adapter only asks for 0..getCount()-1.
        	Fragment returnFragment = null;
        	switch (position){
        	case 0:
        		returnFragment = addStep1;
        		break;
        	case 1:
        		returnFragment = addStep2;
        		break;
        	case 2:
        		returnFragment = addStep3;
        		break;
        	case 3:
        		returnFragment = addStep4;
        		break;
        	case 4:
        		returnFragment = addStep5;
        		break;
        	default:
        		;
        	}
            return returnFragment;
        }
    }
    
    /**
     * The fields are stored before setImageBackground, which reads them.
     */
    public void onSelectedPhoto(String photoType, String photoPath){ //step1
    	this.photoType = photoType;
    	this.photoPath = photoPath;
    	nextPage();
    	setImageBackground();
    	viewFrament1 = false;
    }
    
    public void onBackFromStep2(){
    	// Undoes setImageBackground by restoring the default drawable and clearing the dark
    	// filter.
    	imageBackground.setImageResource(R.drawable.background);
    	imageBackground.setColorFilter(null);
    	previousPage();
    	viewFrament1 = true;
    }
    
    public void onNextFromStep2(String causeTitle, String causeDetail){
    	this.causeTitle = causeTitle;
    	this.causeDetail = causeDetail;
    	nextPage();
    	// Centres the pin only on the first arrival at step 3; later arrivals keep the pin where
    	// the user left it.
    	addStep3.setPinOnCenterMap();
    }
    
    public void onBackFromStep3(){

    	previousPage();
    }
    
    public void onNextFromStep3(double lat, double lng){
    	this.causeLat = lat;
    	this.causeLng = lng;
    	nextPage();
    }
    
    public void onBackFromStep4(){
    	previousPage();

    }
    
    public void onNextFromStep4(int causeType, boolean share){
    	nextPage();
    	// Close is hidden while step 5 sends; onCauseNotSent shows it again.
    	imageClose.setVisibility(View.GONE);
    	// causeType and share are not kept in fields; they go straight to step 5 with the stored
    	// values.
    	addStep5.prepareToMakeCause(photoType, photoPath, causeTitle, causeDetail, causeLat, causeLng, causeType, share);
    }
    
    public void onCauseSent(int causeId){
    	
    	// Opens the new cause's detail screen and finishes, so Back from there does not return to
    	// this flow.
    	Intent myIntent = new Intent(AddCauseActivity.this, CauseDetailActivity.class);
		myIntent.putExtra("causeId", causeId);
    	startActivity(myIntent);
    	finish();

    }
    
    public void onCauseNotSent(){
    	// Back on step 4, with close shown again, Next sends the cause once more.
    	Toast.makeText(this, R.string.kConnectionErrorTitle, Toast.LENGTH_LONG).show();
    	imageClose.setVisibility(View.VISIBLE);
    	previousPage();
    }
    
    public void onMapTouchUpEvent(){
    	gMapTouchEvent.onMapTouchUpEvent();
    }
    
    public void onMapTouchDownEvent(int x, int y){
    	gMapTouchEvent.onMapTouchDownEvent(x, y);
    }
    
    /**
     * Step 3's answer goes back to TouchableWrapper unchanged; it is false while the pin is being
     * dragged.
     */
    public boolean onMapMoveEvent(int x, int y){
    	return gMapTouchEvent.onMapMoveEvent(x, y);
    }
    
    private void setImageBackground(){
    	// With photo type "skip" the background is left as it is. Otherwise the decoded photo is
    	// multiplied with dark gray to dim it.
    	if(!photoType.equals("skip")){
        	imageBackground.setImageBitmap(resizeToDisplay(photoPath));
        	imageBackground.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
    	}
    	
    }
    
    /**
     * Reads only the image bounds, then scales a request box so its long side is 512, keeping the
     * aspect ratio. For a 4000x3000 photo the request is 512x384; both ratios round to 8, so the
     * result is 8 and the decode gives 500x375.
     */
    private int calculateInSampleSize(String photoPath){
		int inSampleSize;
		
		// calculate inSampleSize
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photoPath, options);
		
		int imageWidth = options.outWidth;
		int imageHeight = options.outHeight;
		
		int requestWidth, requestHeight;
		if(imageWidth > imageHeight)
		{
			requestWidth = 512;
			requestHeight = requestWidth * imageHeight / imageWidth;
		}
		else
		{
			requestHeight = 512;
			requestWidth = requestHeight * imageWidth / imageHeight;
		}
		
		// Images already within the request box decode at full size, with a sample size of 1.
		if (imageHeight > requestHeight || imageWidth > requestWidth) {
	    	
	    	final int heightRatio = Math.round((float)imageHeight/(float)requestHeight);
	        final int widthRatio = Math.round((float)imageWidth/(float)requestWidth);
	    	
	        // Taking the smaller ratio keeps the decoded image near or above the request size on
	        // both sides.
	        if (heightRatio < widthRatio) {
				inSampleSize = heightRatio;
			} else {
				inSampleSize = widthRatio;
			}
	    }
		else
		{
			inSampleSize = 1;
		}
		
		return inSampleSize;
	}

	private Bitmap resizeToDisplay(String photoPath){
		Bitmap rotateImage = null;
		
		
		
		// If the EXIF tag can't be read, the IOException is swallowed and the image is shown
		// unrotated.
		int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
		
		try {
			ExifInterface exif = new ExifInterface(photoPath);
		    exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
		    
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		// This is the real pixel decode, at the sample size from the bounds-only pass.
		options.inSampleSize = calculateInSampleSize(photoPath);
		
		Matrix m=new Matrix();
		Bitmap bm = BitmapFactory.decodeFile(photoPath, options);
		
		// Only the 90, 180 and 270 degree tags rotate the image; any other orientation value
		// returns the bitmap as decoded.
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
        {
            m.postRotate(180);
            rotateImage = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
        }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
        {
            m.postRotate(90);
            rotateImage = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
        }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
        {
            m.postRotate(270);
            rotateImage = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
        }
        else
        {
            rotateImage = bm;
        }
		
		return rotateImage;
	}
    
    
}

/*
 * Offers three ways to give the new cause a photo and reports the choice to the hosting activity,
 * which must implement OnSelectedPhotoListener or onAttach throws. The camera and gallery buttons
 * start another activity for a result, and onActivityResult turns that result into a kind
 * ("camera" or "gallery") and a file path. Skip reports "skip" with a null path at once. The
 * photoFile field carries the camera's target file from the button click to the result.
 */
package us.melnenia.urbotip;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import us.melnenia.urbotip.widget.CustomButtonView;

/**
 * Step 1: the cause's photo, taken with the camera, picked from the gallery, or skipped.
 */
public class AddCauseStep1Fragment extends Fragment {

	/**
	 * Request codes that let onActivityResult tell a camera result from a gallery result; a result
	 * with any other code is ignored.
	 */
	final int TAKE_PHOTO = 1;
	final int PICK_PHOTO = 2;

	OnSelectedPhotoListener mCallback;
	/**
	 * The file the camera was told to write. Each camera click sets a new timestamped file here,
	 * and a later TAKE_PHOTO result reads it back.
	 */
	File photoFile;

	public interface OnSelectedPhotoListener {
		public void onSelectedPhoto(String photoType, String photoPath);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View myFragmentView = inflater.inflate(R.layout.activity_add_cause_step1, container, false);

		CustomButtonView buttonCamera = (CustomButtonView) myFragmentView.findViewById(R.id.buttonCamera);
		CustomButtonView buttonGallery = (CustomButtonView) myFragmentView.findViewById(R.id.buttonGallery);
		CustomButtonView buttonSkip = (CustomButtonView) myFragmentView.findViewById(R.id.buttonSkip);

		buttonCamera.setOnClickListener(onClickCamera);
		buttonGallery.setOnClickListener(onClickGallery);
		buttonSkip.setOnClickListener(onClickSkip);

		return myFragmentView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The hosting activity receives every choice, so a host without the interface fails
			// here on attach rather than at the first click.
			mCallback = (OnSelectedPhotoListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnSelectedPhotoListener");
		}
	}

	private View.OnClickListener onClickCamera = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The camera writes the photo into this file, through the app's FileProvider.
			File photos = new File(getActivity().getFilesDir(), "photos");
			photos.mkdirs();
			// The millisecond timestamp gives each shot its own name, so a second photo does not
			// overwrite the first.
			photoFile = new File(photos, "cause_" + System.currentTimeMillis() + ".jpg");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera gets a content Uri for photoFile built by FileProvider under this
			// authority, not a raw file path.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					FileProvider.getUriForFile(getActivity(), "us.melnenia.urbotip.photos", photoFile));
			// This grant lets the camera app write to that Uri.
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(intent, TAKE_PHOTO);
		}
	};

	private View.OnClickListener onClickGallery = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, PICK_PHOTO);
		}
	};

	private View.OnClickListener onClickSkip = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Skipping sends no path: the listener gets null as the path.
			mCallback.onSelectedPhoto("skip", null);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed capture or pick reports nothing, so the step stays as it was.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		if (requestCode == TAKE_PHOTO) {
			// The camera has already written the photo to photoFile, so the result Intent itself
			// is not read.
			mCallback.onSelectedPhoto("camera", photoFile.getAbsolutePath());
		} else if (requestCode == PICK_PHOTO) {
			// The gallery answers with a content Uri; the photo's file path is its DATA column.
			String[] projection = {MediaStore.Images.Media.DATA};
			Cursor cursor = getActivity().getContentResolver().query(data.getData(), projection, null, null, null);
			cursor.moveToFirst();
			String photoPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			// The cursor is closed before the callback runs, since only the path string is needed
			// after this.
			cursor.close();
			mCallback.onSelectedPhoto("gallery", photoPath);
		}
	}
}

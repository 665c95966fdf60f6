/*
 * Step 2 of the flow collects a title and detail text and passes them to the host activity through
 * OnEventStep2Listener. The Next button is enabled only while the title is non-empty, and Back
 * returns control to the activity. Tapping the background hides the soft keyboard. setData refills
 * both fields from outside.
 */
package us.melnenia.urbotip;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import us.melnenia.urbotip.widget.CustomButtonView;

public class AddCauseStep2Fragment extends Fragment{

	CustomButtonView buttonRight;
	RelativeLayout baseLayout;
	
	EditText editCauseTitle;
	EditText editCauseDetail;
	
	/**
	 * Set in onAttach to the host activity; both buttons report only through it.
	 */
	OnEventStep2Listener mCallback;
    
    public interface OnEventStep2Listener {
        public void onBackFromStep2();
        public void onNextFromStep2(String causeTitle, String causeDetail);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View myFragmentView = inflater.inflate(R.layout.activity_add_cause_step2, container, false);
		
		CustomButtonView buttonLeft = (CustomButtonView)myFragmentView.findViewById(R.id.buttonLeft);
		baseLayout = (RelativeLayout)myFragmentView.findViewById(R.id.baseLayout);
		buttonRight = (CustomButtonView)myFragmentView.findViewById(R.id.buttonRight);
		
		editCauseTitle = (EditText)myFragmentView.findViewById(R.id.editCauseTitle);
		editCauseDetail = (EditText)myFragmentView.findViewById(R.id.editCauseDetail);
		
		buttonLeft.setOnClickListener(onClickBack);
		buttonRight.setOnClickListener(onClickNext);
		editCauseTitle.addTextChangedListener(onEditTitle);
		baseLayout.setOnClickListener(onClickBase);
		
		// The title starts empty, so Next starts disabled until onEditTitle sees text.
		buttonRight.setEnabled(false);

    	
		return myFragmentView;
    }
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails at attach time, with a clearer message, when the host does not implement the
            // listener.
            mCallback = (OnEventStep2Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnEventStep2Listener");
        }
    }
	
	private OnClickListener onClickBack = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mCallback.onBackFromStep2();
		}
	};
	
	private OnClickListener onClickNext = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the title is gated, so the detail may be passed as an empty string.
			String causeTitle = editCauseTitle.getText().toString();
			String causeDetail = editCauseDetail.getText().toString();
			mCallback.onNextFromStep2(causeTitle, causeDetail);
		}
	};
	
	private OnClickListener onClickBase = new OnClickListener(){
		@Override
		public void onClick(View arg0) {
			InputMethodManager inputManager = (InputMethodManager)
            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
			// getCurrentFocus is null when no view holds focus; the check keeps getWindowToken
			// from being called on null.
			if(getActivity().getCurrentFocus() != null)
				inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
	                   InputMethodManager.HIDE_NOT_ALWAYS); 
		}
	};
	
	private TextWatcher onEditTitle = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence text, int arg1, int arg2, int arg3) {
			
			// text holds the whole current title. For example, deleting the one character of "A"
			// leaves length 0 and disables Next.
			buttonRight.setEnabled(text.length() != 0);
		}
		
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			
		}
		
		@Override
		public void afterTextChanged(Editable arg0) {
			
		}
	};

	/**
	 * Needs onCreateView to have run, since the views are only set there. setText on the title
	 * fires onEditTitle first, and the last line then leaves Next enabled whatever the title's
	 * length.
	 */
	public void setData(String causeTitle, String causeDetail){
		this.editCauseTitle.setText(causeTitle);
		this.editCauseDetail.setText(causeDetail);
		buttonRight.setEnabled(true);
	}
	
}

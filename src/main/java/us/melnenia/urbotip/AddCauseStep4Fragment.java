/*
 * Drives the category step of adding a cause, where the user picks one of twelve category images
 * and sets a share toggle. Back and Next are passed straight to the host activity through
 * OnEventStep4Listener, which onAttach requires the activity to implement. A tap on a category
 * image reads its number, gives the previously selected image its "_over" drawable and the tapped
 * one its plain drawable, and updates the label's text and colour. It then stores the number in
 * causeType, which Next reports together with the toggle state.
 */
package us.melnenia.urbotip;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ToggleButton;

import us.melnenia.urbotip.widget.CustomButtonView;
import us.melnenia.urbotip.widget.CustomTextView;

public class AddCauseStep4Fragment extends Fragment {

	/**
	 * Set in onAttach from the host activity; all three click listeners call it, so they rely on
	 * the fragment being attached.
	 */
	OnEventStep4Listener mCallback;
    View myFragmentView;
    /**
     * Category 1 counts as selected before any tap, so the first tap resets imageType1 to its
     * "_over" drawable.
     */
    int causeType = 1;
    ToggleButton toggleShareFacebook;
    CustomTextView textTypeCause;

	public interface OnEventStep4Listener{
		public void onBackFromStep4();
		public void onNextFromStep4(int causeType, boolean shareFacebook);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept in a field because onClickType later looks up the previously selected image inside
        // this view.
        myFragmentView = inflater.inflate(R.layout.activity_add_cause_step4, container, false);

        CustomButtonView buttonLeft = (CustomButtonView) myFragmentView.findViewById(R.id.buttonLeft);
        CustomButtonView buttonRight = (CustomButtonView) myFragmentView.findViewById(R.id.buttonRight);
        textTypeCause = (CustomTextView) myFragmentView.findViewById(R.id.textTypeCause);
        toggleShareFacebook = (ToggleButton) myFragmentView.findViewById(R.id.toggleShareFacebook);


        // Each of these images must carry its category number as text in its content description
        // (for example "7"), because onClickType parses it from there.
        ImageView imageType1 = (ImageView) myFragmentView.findViewById(R.id.imageType1);
        ImageView imageType2 = (ImageView) myFragmentView.findViewById(R.id.imageType2);
        ImageView imageType3 = (ImageView) myFragmentView.findViewById(R.id.imageType3);
        ImageView imageType4 = (ImageView) myFragmentView.findViewById(R.id.imageType4);
        ImageView imageType5 = (ImageView) myFragmentView.findViewById(R.id.imageType5);
        ImageView imageType6 = (ImageView) myFragmentView.findViewById(R.id.imageType6);
        ImageView imageType7 = (ImageView) myFragmentView.findViewById(R.id.imageType7);
        ImageView imageType8 = (ImageView) myFragmentView.findViewById(R.id.imageType8);
        ImageView imageType9 = (ImageView) myFragmentView.findViewById(R.id.imageType9);
        ImageView imageType10 = (ImageView) myFragmentView.findViewById(R.id.imageType10);
        ImageView imageType11 = (ImageView) myFragmentView.findViewById(R.id.imageType11);
        ImageView imageType12 = (ImageView) myFragmentView.findViewById(R.id.imageType12);

        buttonLeft.setOnClickListener(onClickBack);
        buttonRight.setOnClickListener(onClickNext);

        imageType1.setOnClickListener(onClickType);
        imageType2.setOnClickListener(onClickType);
        imageType3.setOnClickListener(onClickType);
        imageType4.setOnClickListener(onClickType);
        imageType5.setOnClickListener(onClickType);
        imageType6.setOnClickListener(onClickType);
        imageType7.setOnClickListener(onClickType);
        imageType8.setOnClickListener(onClickType);
        imageType9.setOnClickListener(onClickType);
        imageType10.setOnClickListener(onClickType);
        imageType11.setOnClickListener(onClickType);
        imageType12.setOnClickListener(onClickType);
        


        return myFragmentView;            
    }   

    private View.OnClickListener onClickBack = new View.OnClickListener() {
        public void onClick(View v) {
        	mCallback.onBackFromStep4();
        }
    };

    private View.OnClickListener onClickNext = new View.OnClickListener() {
        public void onClick(View v) {
        	mCallback.onNextFromStep4(causeType, toggleShareFacebook.isChecked());
        }
    };

    private View.OnClickListener onClickType = new View.OnClickListener() {
        public void onClick(View v) {
        	ImageView imageType = (ImageView) v;
        	// A missing or non-numeric content description makes Integer.valueOf throw here,
        	// before any image or text has changed.
        	int typeTmp = Integer.valueOf((String) imageType.getContentDescription());

        	// Resource names follow a fixed pattern: tapping category 7 looks up img_cause_type_7,
        	// KCategory7 and KCategoryColor7; getIdentifier returns 0 when a name does not exist.
        	int resource = getResources().getIdentifier("img_cause_type_"+typeTmp, "drawable", "us.melnenia.urbotip");

        	int resourceText = getResources().getIdentifier("KCategory" + typeTmp, "string", "us.melnenia.urbotip");
        	int resourceTextColor = getResources().getIdentifier("KCategoryColor" + typeTmp, "color", "us.melnenia.urbotip");

        	// These use causeType, which still holds the old selection. With causeType 3 they find
        	// view imageType3 and drawable img_cause_type_3_over.
        	int resourceOld = getResources().getIdentifier("img_cause_type_"+causeType+"_over", "drawable", "us.melnenia.urbotip");
        	int imageTypeOldId = getResources().getIdentifier("imageType"+causeType, "id", "us.melnenia.urbotip");

        	ImageView imageTypeOld = (ImageView) myFragmentView.findViewById(imageTypeOldId);
        	// The old image is reset before the new one is set, so tapping the already selected
        	// image ends with its selected drawable, because the second call wins.
        	imageTypeOld.setImageResource(resourceOld);
        	imageType.setImageResource(resource);
        	
        	textTypeCause.setText(getString(resourceText));
        	textTypeCause.setTextColor(getResources().getColor(resourceTextColor));

        	// Updated last because the lookups above need the previous value.
        	causeType = typeTmp;
        }
    };
           
    /**
     * Fails fast with a ClassCastException naming the activity if it does not implement
     * OnEventStep4Listener.
     */
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try {
            mCallback = (OnEventStep4Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnEventStep4Listener");
        }
    }
}

/*
 * A compound view that inflates the tab bar layout into itself and marks one tab as active from an
 * XML attribute. The value Explore or Profile swaps that tab's image for its active drawable.
 */
package us.melnenia.urbotip.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import us.melnenia.urbotip.R;

public class TabBar extends RelativeLayout
{
	ImageView imageExplore;
    ImageView imageProfile;

    public TabBar(final Context context, final AttributeSet attributeSet)
    {
        super(context, attributeSet);
        // Inflation must come first, since the image views looked up below come from that layout.
        initializeLayoutBasics(context);

        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.us_melnenia_urbotip_widget_TabBar);
        String buttonActive = attributes.getString(0);
        // The array is recycled once its only string has been read.
        attributes.recycle();

        imageExplore = (ImageView)findViewById(R.id.imageExplore);
        imageProfile = (ImageView)findViewById(R.id.imageProfile);
        
        // Any other value leaves both images as the layout defines them.
        if(buttonActive.equals("Explore"))
        {
        	imageExplore.setImageResource(R.drawable.bar_btn_explore_active);
        }
        else if(buttonActive.equals("Profile"))
        {
        	imageProfile.setImageResource(R.drawable.bar_btn_profile_active);
        }       
    }

    private void initializeLayoutBasics(final Context context)
    {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.tabbar, this);
    }
}

/*
 * A compound view that inflates a two-button bar into itself and sets the left and right button
 * labels from the first and second attributes of its styleable in XML.
 */
package us.melnenia.urbotip.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;

import us.melnenia.urbotip.R;

public class TabBar2Steps extends RelativeLayout
{
	private String btnLeft;
	private String btnRight;
	
    public TabBar2Steps(final Context context, final AttributeSet attributeSet)
    {
        super(context, attributeSet);
        // Runs before the button lookups, which find views present only in the inflated layout.
        initializeLayoutBasics(context);

        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.us_melnenia_urbotip_widget_TabBar2Steps);
        
        btnLeft = attributes.getString(0);
        btnRight = attributes.getString(1);
        // The strings are copied into fields before the array is recycled, since it must not be
        // read afterwards.
        attributes.recycle();
        
        Button buttonLeft = (Button)findViewById(R.id.buttonLeft);
        buttonLeft.setText(btnLeft);
        
        Button buttonRight = (Button)findViewById(R.id.buttonRight);
        buttonRight.setText(btnRight);
    }

    private void initializeLayoutBasics(final Context context)
    {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.tabbar_2steps, this);
    }
}

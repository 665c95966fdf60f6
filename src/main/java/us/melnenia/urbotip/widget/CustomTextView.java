package us.melnenia.urbotip.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view of every layout.
 */
public class CustomTextView extends TextView
{
    public CustomTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}

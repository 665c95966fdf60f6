/*
 * A plain Button subclass; its one constructor, taking attributes, lets XML layouts inflate it.
 */
package us.melnenia.urbotip.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The button of every layout.
 */
public class CustomButtonView extends Button
{
    public CustomButtonView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}

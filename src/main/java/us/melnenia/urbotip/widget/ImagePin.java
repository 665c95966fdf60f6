/*
 * An image view used as a map pin inside a RelativeLayout and placed through its left and top
 * margins so that its bottom centre marks a point. The getters turn the margins back into that
 * point, and contains hit-tests the pin's box, all using the size from the latest layout.
 */
package us.melnenia.urbotip.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ImagePin extends ImageView
{
	public ImagePin(Context context)
	{
		super(context);
    }

    public ImagePin(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ImagePin (Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    // places the pin so that its bottom centre sits on (x, y)
    public void setPositionPin(int x, int y)
    {
    	int height = getHeight();
        int width = getWidth() / 2;

         RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         // Example: a 40 by 60 pin placed at (100, 200) gets margins 80 and 140.
         params.leftMargin = x - width;
         params.topMargin = y - height;
         setLayoutParams(params);
    }
    public int getXPin()
    {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        int pointX = params.leftMargin;
        int width = getWidth() / 2;
        // Adding half the width back undoes setPositionPin, so the example pin returns 80 + 20 =
        // 100.
        pointX += width;
        return pointX;
    }
    public int getYPin()
    {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        int pointY = params.topMargin;
        int height = getHeight();
        pointY += height;
        return pointY;
    }
    public boolean contains(int x, int y)
    {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        int pX = params.leftMargin;
        int pY = params.topMargin;
        int width = getWidth();
        int height = getHeight();
        // Edges count as inside, so with margins 80 and 140 both (80, 140) and (120, 200) hit.
        if(x >= pX && y >= pY && x <= (pX + width) && y <= (pY + height) )
        	return true;
        else
        	return false;
    }
}

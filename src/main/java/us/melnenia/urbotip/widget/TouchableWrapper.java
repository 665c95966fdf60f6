/*
 * A frame layout wrapped around a map that reports touch down, up and move events to its context,
 * which must implement GMapTouchEvent, before passing them on to its children.
 */
package us.melnenia.urbotip.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout
{	
	public interface GMapTouchEvent
	{
		boolean onMapMoveEvent(int x, int y);
		void onMapTouchUpEvent();
		void onMapTouchDownEvent(int x, int y);
	}
	private GMapTouchEvent gmapTouchEvent;
	
	public TouchableWrapper(Context context)
	{
		super(context);
        try
        {
        	// A context without the interface fails at construction with a message naming that
        	// context.
        	gmapTouchEvent = (GMapTouchEvent) context;
        }
        catch (ClassCastException e)
        {
        	throw new ClassCastException(context.toString() + " must implement GMapTouchEvent");
        }
	}

	@Override
	public boolean dispatchTouchEvent (MotionEvent ev)
	{
		boolean returnValue = true;
	    // getAction is compared unmasked, so only plain down, up and move actions reach the
	    // callbacks; others pass through unchanged.
	    switch (ev.getAction())
	    {
	        case MotionEvent.ACTION_DOWN:
	        	gmapTouchEvent.onMapTouchDownEvent((int)ev.getX(), (int)ev.getY());
	            break;
	        case MotionEvent.ACTION_UP:
	        	gmapTouchEvent.onMapTouchUpEvent();
	            break;
	        case MotionEvent.ACTION_MOVE:
	        	returnValue = gmapTouchEvent.onMapMoveEvent((int)ev.getX(), (int)ev.getY());
	            break;
	        default:
	        	break;
	    }
	    
	    // a move handler returning false keeps the event from reaching the map
	    if(returnValue)
	    	return super.dispatchTouchEvent(ev);
	    else
	    	return false;
	}
}

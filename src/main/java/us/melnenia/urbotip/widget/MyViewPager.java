package us.melnenia.urbotip.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * The wizard's pager. Pages change only through setCurrentItem; swipes are left to the pages'
 * own views (step 3's map and pin).
 */
public class MyViewPager extends ViewPager
{
    private final DurationScroller scroller;

    public MyViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        scroller = new DurationScroller(context);
        try
        {
            // ViewPager has no setter for its scroller.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, scroller);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stretches the page animation: 3 makes it three times as long.
     */
    public void setScrollDurationFactor(double scrollFactor)
    {
        scroller.scrollFactor = scrollFactor;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return false;
    }

    private static class DurationScroller extends Scroller
    {
        double scrollFactor = 1;

        DurationScroller(Context context)
        {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration)
        {
            super.startScroll(startX, startY, dx, dy, (int) (duration * scrollFactor));
        }
    }
}

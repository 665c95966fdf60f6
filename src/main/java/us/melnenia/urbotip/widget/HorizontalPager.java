/*
 * Lays its children side by side, each as wide as the pager, and scrolls between them by touch.
 * While the finger moves, the content follows it. On release, the velocity and the scroll position
 * choose a target screen, and snapToScreen starts a Scroller whose frames snapStep applies one per
 * animation frame. currentScreen changes as soon as a snap starts, but the listener hears of it
 * only when the Scroller has finished. onLayout re-applies currentScreen, so a size change keeps
 * the same screen in view.
 */
package us.melnenia.urbotip.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Side-by-side full-width screens (its children). A horizontal swipe moves to the next or previous
 * screen, snapping to it; the listener hears of each switch once the snap ends.
 */
public class HorizontalPager extends ViewGroup
{
    public interface OnScreenSwitchListener
    {
        void onScreenSwitched(int screen);
    }

    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private OnScreenSwitchListener onScreenSwitchListener;
    /**
     * The index of the screen in view or being snapped to. onLayout and the fling rules both start
     * from it.
     */
    private int currentScreen = 0;
    /**
     * downX is where the gesture began and is used for the slop test. lastX is the previous
     * event's x, so each move scrolls only by its own change.
     */
    private float downX;
    private float lastX;

    /**
     * Moves the scroller one frame at a time and reports the screen when it stops.
     */
    private final Runnable snapStep = new Runnable()
    {
        @Override
        public void run()
        {
            // computeScrollOffset returns false once the scroll has ended. The runnable then stops
            // reposting itself and calls the listener instead.
            if (scroller.computeScrollOffset())
            {
                scrollTo(scroller.getCurrX(), 0);
                postOnAnimation(this);
            }
            else if (onScreenSwitchListener != null)
            {
                onScreenSwitchListener.onScreenSwitched(currentScreen);
            }
        }
    };

    public HorizontalPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener)
    {
        this.onScreenSwitchListener = onScreenSwitchListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each child is measured to exactly the pager's own size, so each screen fills one page.
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++)
        {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++)
        {
            // Child i spans x from i*width to (i+1)*width. With a width of 480, screen 2 sits at
            // 960..1440.
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        // Re-aligns the scroll to the current screen after every layout, for example when the
        // width changes.
        scrollTo(currentScreen * width, 0);
    }

    /**
     * Takes the gesture from a child (such as a tappable image) once it moves sideways past the
     * touch slop.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // The down point is recorded here too, because when a child handles the down event,
        // onTouchEvent never sees it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            downX = lastX = ev.getX();
        }
        // Only a move farther than touchSlop from the down point is taken from the child, so taps
        // and small jitters still reach the child.
        return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // The tracker is obtained lazily and recycled on up or cancel, so each gesture starts with
        // a fresh one.
        if (velocityTracker == null)
        {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any snap in progress, so the finger takes over from the
                // current position.
                scroller.abortAnimation();
                downX = lastX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // The content follows the finger. A finger moving 20 px left gives lastX - x = 20,
                // which scrolls the content 20 px right.
                scrollBy((int) (lastX - ev.getX()), 0);
                lastX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Units of 1000 give pixels per second. A negative x velocity means the finger
                // moved left.
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                velocityTracker.recycle();
                velocityTracker = null;

                // A fling goes one screen in its direction; a slow drag settles on the nearest.
                int screen = (getScrollX() + getWidth() / 2) / getWidth();
                // For example, with width 480 and scrollX 700, (700 + 240) / 480 = 1, so a slow
                // release lands on screen 1. A fast leftward release from screen 1 targets screen
                // 2 instead.
                if (velocity < -minFlingVelocity)
                {
                    screen = currentScreen + 1;
                }
                else if (velocity > minFlingVelocity)
                {
                    screen = currentScreen - 1;
                }
                // The target is clamped to 0..childCount-1, so flinging past the first or last
                // screen snaps back onto it.
                snapToScreen(Math.max(0, Math.min(screen, getChildCount() - 1)));
                break;
            default:
                break;
        }
        return true;
    }

    private void snapToScreen(int screen)
    {
        // currentScreen is set before the scroll starts, so a layout during the snap already aims
        // at the target.
        currentScreen = screen;
        // Scrolls the distance still left to the target. From scrollX 700 to screen 2 at width
        // 480, dx = 960 - 700 = 260, using Scroller's default duration.
        scroller.startScroll(getScrollX(), 0, screen * getWidth() - getScrollX(), 0);
        // Any pending frame is dropped, so only one snapStep chain runs at a time.
        removeCallbacks(snapStep);
        postOnAnimation(snapStep);
    }
}

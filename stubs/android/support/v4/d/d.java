// Stand-in for a renamed copy of the support library's drag helper, handing on to the real
// android.support.v4.widget.ViewDragHelper (customview 28).
package android.support.v4.d;

import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class d
{
    /** ViewDragHelper.Callback under the short names. */
    public static abstract class a extends ViewDragHelper.Callback
    {
        /** tryCaptureView */
        public abstract boolean b( View child, int pointerId );

        /** clampViewPositionHorizontal */
        public int a( View child, int left, int dx )
        {
            return 0;
        }

        /** getViewHorizontalDragRange */
        public int a( View child )
        {
            return 0;
        }

        /** onViewPositionChanged */
        public void a( View changedView, int left, int top, int dx, int dy )
        {
        }

        /** onViewReleased */
        public void a( View releasedChild, float xvel, float yvel )
        {
        }

        @Override
        public final boolean tryCaptureView( View child, int pointerId )
        {
            return b( child, pointerId );
        }

        @Override
        public final int clampViewPositionHorizontal( View child, int left, int dx )
        {
            return a( child, left, dx );
        }

        @Override
        public final int getViewHorizontalDragRange( View child )
        {
            return a( child );
        }

        @Override
        public final void onViewPositionChanged( View changedView, int left, int top, int dx, int dy )
        {
            a( changedView, left, top, dx, dy );
        }

        @Override
        public final void onViewReleased( View releasedChild, float xvel, float yvel )
        {
            a( releasedChild, xvel, yvel );
        }
    }

    private final ViewDragHelper helper;

    private d( ViewDragHelper helper )
    {
        this.helper = helper;
    }

    /** create */
    public static d a( ViewGroup parent, a callback )
    {
        return new d( ViewDragHelper.create( parent, callback ) );
    }

    /** smoothSlideViewTo */
    public boolean a( View child, int finalLeft, int finalTop )
    {
        return helper.smoothSlideViewTo( child, finalLeft, finalTop );
    }

    /** continueSettling */
    public boolean a( boolean deferCallbacks )
    {
        return helper.continueSettling( deferCallbacks );
    }

    /** shouldInterceptTouchEvent */
    public boolean a( MotionEvent ev )
    {
        return helper.shouldInterceptTouchEvent( ev );
    }

    /** processTouchEvent */
    public void b( MotionEvent ev )
    {
        helper.processTouchEvent( ev );
    }

    /** cancel: drops the tracked touch state */
    public void b()
    {
        helper.cancel();
    }
}

// Stand-in for an unpublished animation library's value animator (renamed members), handing on to
// one android.animation.ValueAnimator.
package com.a.a;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

public class m extends a
{
    /** Update listener: a = onAnimationUpdate. */
    public interface b
    {
        void a( m animation );
    }

    final ValueAnimator animator;

    m( ValueAnimator animator )
    {
        this.animator = animator;
    }

    /** setDuration */
    public m a( long duration )
    {
        animator.setDuration( duration );
        return this;
    }

    /** setInterpolator */
    public void a( Interpolator interpolator )
    {
        animator.setInterpolator( interpolator );
    }

    /** addUpdateListener */
    public void a( final b listener )
    {
        animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate( ValueAnimator animation ) {
                listener.a( m.this );
            }
        } );
    }

    /** addListener */
    public void a( final a_2 listener )
    {
        animator.addListener( new AnimatorListenerAdapter() {
            @Override public void onAnimationStart( Animator animation ) { listener.b( m.this ); }
            @Override public void onAnimationEnd( Animator animation ) { listener.a( m.this ); }
            @Override public void onAnimationCancel( Animator animation ) { listener.c( m.this ); }
            @Override public void onAnimationRepeat( Animator animation ) { listener.d( m.this ); }
        } );
    }

    /** start */
    public void a()
    {
        animator.start();
    }

    /** cancel */
    public void b()
    {
        animator.cancel();
    }

    /** getAnimatedValue */
    public Object h()
    {
        return animator.getAnimatedValue();
    }

    /** getAnimatedFraction */
    public float i()
    {
        return animator.getAnimatedFraction();
    }
}

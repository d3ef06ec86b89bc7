// Stand-in for an unpublished animation library's base animator (renamed members), handing on to
// android.animation: see m, which holds the real ValueAnimator.
package com.a.a;

public abstract class a
{
    /** Animator listener: a = end, b = start, c = cancel, d = repeat (as the callers use a). */
    public interface a_2
    {
        void a( a animation );

        void b( a animation );

        void c( a animation );

        void d( a animation );
    }
}

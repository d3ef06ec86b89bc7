// Stand-in for an unpublished animation library's object animator (renamed members), handing on to
// android.animation.ValueAnimator. Callers pass "" as target and property, so only the value is used.
package com.a.a;

import android.animation.ValueAnimator;

public class i extends m
{
    private i( ValueAnimator animator )
    {
        super( animator );
    }

    /** ofFloat */
    public static i a( Object target, String property, float[] values )
    {
        return new i( ValueAnimator.ofFloat( values ) );
    }
}

// Stand-in for an unpublished view-property helper (renamed members), handing on to the View
// setters.
package com.a.c;

import android.view.View;

public final class a_2
{
    /** setAlpha */
    public static void a( View view, float alpha )
    {
        view.setAlpha( alpha );
    }

    /** setTranslationX */
    public static void b( View view, float x )
    {
        view.setTranslationX( x );
    }

    /** setTranslationY */
    public static void c( View view, float y )
    {
        view.setTranslationY( y );
    }
}

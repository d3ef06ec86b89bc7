// Stand-in for an unpublished chart library's data point (only what the app calls).
package com.github.mikephil.charting.data;

public class Entry
{
    private final float x;
    private final float y;

    /** The attached object only serves touch lookups, which the plain charts do not have. */
    public Entry( float x, float y, Object data )
    {
        this.x = x;
        this.y = y;
    }

    public float getX()
    {
        return x;
    }

    public float getY()
    {
        return y;
    }
}

// Stand-in for an unpublished chart library's limit line (only what the app calls): a line drawn
// across the chart at one axis value.
package com.github.mikephil.charting.components;

public class LimitLine
{
    private final float limit;

    public LimitLine( float limit )
    {
        this.limit = limit;
    }

    public float getLimit()
    {
        return limit;
    }
}

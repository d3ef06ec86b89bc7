// Stand-in for an unpublished chart library's y axis (only what the app calls).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase
{
    private boolean inverted;

    /** The plain charts draw only the range set with setAxisMinimum/Maximum, so no top space. */
    public void setSpaceTop( float percent )
    {
    }

    public void setInverted( boolean inverted )
    {
        this.inverted = inverted;
    }

    public boolean isInverted()
    {
        return inverted;
    }
}

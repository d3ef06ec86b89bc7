// Stand-in for an unpublished chart library's component base (only what the app calls): the shown
// flag and text color that axes and the legend share.
package com.github.mikephil.charting.components;

public class ComponentBase
{
    private boolean enabled = true;
    private int textColor = 0xff000000;

    public void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setTextColor( int color )
    {
        textColor = color;
    }

    public int getTextColor()
    {
        return textColor;
    }
}

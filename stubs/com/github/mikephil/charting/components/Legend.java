// Stand-in for an unpublished chart library's legend (only what the app calls). The plain legend is
// always one row of circles and labels, centred below the chart, left to right, so the layout
// setters (which the app calls with exactly that) and the row spacing and wrapping need nothing
// stored.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase
{
    public enum LegendVerticalAlignment { BOTTOM }
    public enum LegendHorizontalAlignment { CENTER }
    public enum LegendOrientation { HORIZONTAL }
    public enum LegendDirection { LEFT_TO_RIGHT }
    public enum LegendForm { CIRCLE }

    private float textSize = 10;
    private float xEntrySpace = 6;
    private float yOffset = 5;

    public void setTextSize( float size )
    {
        textSize = size;
    }

    public float getTextSize()
    {
        return textSize;
    }

    public void setXEntrySpace( float space )
    {
        xEntrySpace = space;
    }

    public float getXEntrySpace()
    {
        return xEntrySpace;
    }

    public void setYOffset( float offset )
    {
        yOffset = offset;
    }

    public float getYOffset()
    {
        return yOffset;
    }

    public void setVerticalAlignment( LegendVerticalAlignment alignment ) { }

    public void setHorizontalAlignment( LegendHorizontalAlignment alignment ) { }

    public void setOrientation( LegendOrientation orientation ) { }

    public void setDirection( LegendDirection direction ) { }

    public void setForm( LegendForm form ) { }

    public void setDrawInside( boolean inside ) { }

    public void setYEntrySpace( float space ) { }

    public void setWordWrapEnabled( boolean wrap ) { }
}

// Stand-in for an unpublished chart library's axis base (only what the app calls): range, label
// count, text color and label formatter for the plain charts.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisBase extends ComponentBase
{
    private float minimum = 0;
    private float maximum = 1;
    private int labelCount = 6;
    private IAxisValueFormatter formatter;

    public void setAxisMinimum( float min )
    {
        minimum = min;
    }

    public float getAxisMinimum()
    {
        return minimum;
    }

    public void setAxisMaximum( float max )
    {
        maximum = max;
    }

    public float getAxisMaximum()
    {
        return maximum;
    }

    /** The plain charts always place labels at round steps, so force is not used. */
    public void setLabelCount( int count, boolean force )
    {
        labelCount = count;
    }

    public int getLabelCount()
    {
        return labelCount;
    }

    public void setValueFormatter( IAxisValueFormatter formatter )
    {
        this.formatter = formatter;
    }

    public String getFormattedLabel( float value )
    {
        if( formatter != null )
            return formatter.getFormattedValue( value, this );
        return value == (int) value ? String.valueOf( (int) value ) : String.valueOf( value );
    }
}

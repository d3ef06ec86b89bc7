// Stand-in for an unpublished chart library's pie chart data (only what the app calls): one data
// set and how its values are written.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.PercentFormatter;

public class PieData
{
    private final PieDataSet dataSet;
    private PercentFormatter formatter;
    private float valueTextSize = 13;
    private int valueTextColor = 0xffffffff;

    public PieData( PieDataSet dataSet )
    {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet()
    {
        return dataSet;
    }

    public void setValueFormatter( PercentFormatter formatter )
    {
        this.formatter = formatter;
    }

    public PercentFormatter getValueFormatter()
    {
        return formatter;
    }

    public void setValueTextSize( float size )
    {
        valueTextSize = size;
    }

    public float getValueTextSize()
    {
        return valueTextSize;
    }

    public void setValueTextColor( int color )
    {
        valueTextColor = color;
    }

    public int getValueTextColor()
    {
        return valueTextColor;
    }
}

// Stand-in for an unpublished chart library's scatter data set (only what the app calls): the
// points of one series with their color and circle size.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

import java.util.List;

public class ScatterDataSet implements IScatterDataSet
{
    private final List<Entry> entries;
    private float shapeSize = 15;
    private int color = 0xff888888;

    public ScatterDataSet( List<Entry> entries, String label )
    {
        this.entries = entries;
    }

    public void setScatterShapeSize( float size )
    {
        shapeSize = size;
    }

    public void setColor( int color )
    {
        this.color = color;
    }

    /** The plain scatter chart draws no value texts. */
    public void setDrawValues( boolean enabled )
    {
    }

    /** The plain scatter chart has no touch, so nothing is highlighted. */
    public void setHighlightEnabled( boolean enabled )
    {
    }

    /** Circles are the only shape. */
    public void setScatterShape( ScatterChart.ScatterShape shape )
    {
    }

    @Override
    public List<Entry> getEntries()
    {
        return entries;
    }

    @Override
    public int getColor()
    {
        return color;
    }

    @Override
    public float getScatterShapeSize()
    {
        return shapeSize;
    }
}

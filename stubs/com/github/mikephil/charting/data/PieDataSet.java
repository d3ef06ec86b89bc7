// Stand-in for an unpublished chart library's pie data set (only what the app calls): the slices
// with their colors and the gap between them.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet
{
    private final List<PieEntry> entries;
    private float sliceSpace;
    private List<Integer> colors = new ArrayList<>();

    public PieDataSet( List<PieEntry> entries, String label )
    {
        this.entries = entries;
    }

    public List<PieEntry> getEntries()
    {
        return entries;
    }

    public void setSliceSpace( float space )
    {
        sliceSpace = space;
    }

    public float getSliceSpace()
    {
        return sliceSpace;
    }

    /** Nothing is highlighted in the plain pie, so no slice shifts out. */
    public void setSelectionShift( float shift )
    {
    }

    public void setColors( List<Integer> colors )
    {
        this.colors = colors;
    }

    public List<Integer> getColors()
    {
        return colors;
    }
}

// Stand-in for an unpublished chart library's scatter data set interface: what the plain scatter
// chart reads to draw one series.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface IScatterDataSet
{
    List<Entry> getEntries();

    int getColor();

    float getScatterShapeSize();
}

// Stand-in for an unpublished chart library's x axis (only what the app calls): label position
// and vertical limit lines.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class XAxis extends AxisBase
{
    public enum XAxisPosition { TOP, BOTTOM, BOTH_SIDED }

    /**
     * Defaults to BOTTOM in this stub, whereas the library's x axis starts at TOP.
     */
    private XAxisPosition position = XAxisPosition.BOTTOM;
    private boolean limitLinesBehindData;
    private final List<LimitLine> limitLines = new ArrayList<>();

    public void setPosition( XAxisPosition position )
    {
        this.position = position;
    }

    public XAxisPosition getPosition()
    {
        return position;
    }

    public void setDrawLimitLinesBehindData( boolean behind )
    {
        limitLinesBehindData = behind;
    }

    public boolean isDrawLimitLinesBehindData()
    {
        return limitLinesBehindData;
    }

    public void addLimitLine( LimitLine line )
    {
        limitLines.add( line );
    }

    public List<LimitLine> getLimitLines()
    {
        return limitLines;
    }
}

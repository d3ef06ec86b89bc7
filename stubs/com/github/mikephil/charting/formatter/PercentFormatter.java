// Stand-in for an unpublished chart library's percent value formatter (only what the app calls).
package com.github.mikephil.charting.formatter;

public class PercentFormatter
{
    public String getFormattedValue( float value )
    {
        return String.format( "%.1f %%", value );
    }
}

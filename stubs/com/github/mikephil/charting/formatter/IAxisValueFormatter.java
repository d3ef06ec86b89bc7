// Stand-in for an unpublished chart library's axis label formatter (only what the app implements).
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter
{
    String getFormattedValue( float value, AxisBase axis );

    int getDecimalDigits();
}

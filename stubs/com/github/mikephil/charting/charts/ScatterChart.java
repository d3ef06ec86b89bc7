// Stand-in for an unpublished chart library's scatter chart (only what the app calls): a plain view
// that draws the points of each data set as circles inside a frame, with x limit lines and axis
// labels. No touch handling.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

public class ScatterChart extends Chart<ScatterData>
{
    /** Points are always drawn as circles. */
    public enum ScatterShape { CIRCLE }

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private float left, top, right, bottom;

    public ScatterChart( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public XAxis getXAxis()
    {
        return xAxis;
    }

    public YAxis getAxisLeft()
    {
        return axisLeft;
    }

    public YAxis getAxisRight()
    {
        return axisRight;
    }

    /** The plain chart has no touch handling, so there is no scaling to switch. */
    public void setScaleEnabled( boolean enabled )
    {
    }

    private float toX( float x )
    {
        // Axis ranges come only from setAxisMinimum/Maximum in this stub (0 to 1 unless set),
        // whereas the library derives any range left unset from the data.
        return left + ( x - xAxis.getAxisMinimum() ) / range( xAxis ) * ( right - left );
    }

    private float toY( float y )
    {
        float f = ( y - axisLeft.getAxisMinimum() ) / range( axisLeft );
        return axisLeft.isInverted() ? top + f * ( bottom - top ) : bottom - f * ( bottom - top );
    }

    private static float range( AxisBase axis )
    {
        float r = axis.getAxisMaximum() - axis.getAxisMinimum();
        return r == 0 ? 1 : r;
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        super.onDraw( canvas );
        // The frame uses fixed dp margins here rather than offsets measured from label widths as
        // in the library, so a long right-aligned y label can run past the view's left edge.
        left = dp( 30 );
        right = getWidth() - dp( axisRight.isEnabled() ? 30 : 10 );
        top = dp( 20 );
        bottom = getHeight() - dp( 20 );
        paint.setTextSize( dp( 10 ) );
        paint.setStyle( Paint.Style.STROKE );
        paint.setStrokeWidth( dp( 1 ) );
        paint.setColor( 0xff888888 );
        canvas.drawRect( left, top, right, bottom, paint );

        if( xAxis.isDrawLimitLinesBehindData() )
            drawLimitLines( canvas );
        if( data != null )
        {
            paint.setStyle( Paint.Style.FILL );
            for( IScatterDataSet set : data.getDataSets() )
            {
                paint.setColor( set.getColor() );
                for( Entry e : set.getEntries() )
                    canvas.drawCircle( toX( e.getX() ), toY( e.getY() ), dp( set.getScatterShapeSize() ) / 2, paint );
            }
        }
        if( !xAxis.isDrawLimitLinesBehindData() )
            drawLimitLines( canvas );

        paint.setStyle( Paint.Style.FILL );
        paint.setTextAlign( Paint.Align.CENTER );
        if( xAxis.isEnabled() )
        {
            if( xAxis.getPosition() != XAxis.XAxisPosition.BOTTOM )
                drawLabels( canvas, xAxis, true, top - dp( 5 ) );
            if( xAxis.getPosition() != XAxis.XAxisPosition.TOP )
                drawLabels( canvas, xAxis, true, bottom + dp( 14 ) );
        }
        if( axisLeft.isEnabled() )
        {
            paint.setTextAlign( Paint.Align.RIGHT );
            drawLabels( canvas, axisLeft, false, left - dp( 4 ) );
        }
        if( axisRight.isEnabled() )
        {
            paint.setTextAlign( Paint.Align.LEFT );
            drawLabels( canvas, axisRight, false, right + dp( 4 ) );
        }
    }

    private void drawLimitLines( Canvas canvas )
    {
        paint.setStyle( Paint.Style.STROKE );
        paint.setColor( 0xffcc4444 );
        for( LimitLine line : xAxis.getLimitLines() )
            canvas.drawLine( toX( line.getLimit() ), top, toX( line.getLimit() ), bottom, paint );
    }

    /** Labels at round steps of about range / label count, skipping any that would overlap. */
    private void drawLabels( Canvas canvas, AxisBase axis, boolean horizontal, float at )
    {
        paint.setColor( axis.getTextColor() );
        float raw = range( axis ) / Math.max( 1, axis.getLabelCount() );
        double mag = Math.pow( 10, Math.floor( Math.log10( raw ) ) );
        float step = (float) ( Math.ceil( raw / mag ) * mag );
        float last = Float.NaN;
        for( long k = (long) Math.ceil( axis.getAxisMinimum() / step ); k * step <= axis.getAxisMaximum() + step / 1000; k++ )
        {
            String text = axis.getFormattedLabel( k * step );
            // Labels of either y axis are placed through toY, by the left axis's range and
            // inversion, so the right axis's own range only picks which values get labels; in the
            // library each axis has its own scale.
            float pos = horizontal ? toX( k * step ) : toY( k * step );
            if( text.length() == 0 || Math.abs( pos - last ) < paint.getTextSize() * ( horizontal ? text.length() * 0.6f : 1 ) )
                continue;
            last = pos;
            if( horizontal )
                canvas.drawText( text, pos, at, paint );
            else
                canvas.drawText( text, at, pos + paint.getTextSize() / 3, paint );
        }
    }
}

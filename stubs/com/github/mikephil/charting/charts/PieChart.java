// Stand-in for an unpublished chart library's pie chart (only what the app calls): a plain view
// that draws the slices with their values and labels, and a legend row below. No touch handling,
// no highlighting.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

public class PieChart extends Chart<PieData>
{
    private boolean usePercentValues;
    private final float[] extraOffsets = new float[4];
    private float rotationAngle = 270;
    private int entryLabelColor = 0xffffffff;
    private float entryLabelTextSize = 13;

    public PieChart( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public void setUsePercentValues( boolean enabled )
    {
        usePercentValues = enabled;
    }

    public void setExtraOffsets( float left, float top, float right, float bottom )
    {
        extraOffsets[0] = left;
        extraOffsets[1] = top;
        extraOffsets[2] = right;
        extraOffsets[3] = bottom;
    }

    /** No touch handling, so no fling to slow down. */
    public void setDragDecelerationFrictionCoef( float coef )
    {
    }

    /** The plain pie is always drawn full, without a hole. */
    public void setDrawHoleEnabled( boolean enabled )
    {
    }

    /** The plain pie has no center text. */
    public void setDrawCenterText( boolean enabled )
    {
    }

    public void setRotationAngle( float angle )
    {
        rotationAngle = angle;
    }

    public void setEntryLabelColor( int color )
    {
        entryLabelColor = color;
    }

    public void setEntryLabelTextSize( float size )
    {
        entryLabelTextSize = size;
    }

    /** Nothing is ever highlighted here. */
    public void highlightValues( Object highlights )
    {
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        super.onDraw( canvas );
        if( data == null )
            return;
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getEntries();
        List<Integer> colors = set.getColors();
        float legendHeight = legend.isEnabled() ? dp( legend.getTextSize() + legend.getYOffset() ) : 0;
        float l = dp( extraOffsets[0] ), t = dp( extraOffsets[1] );
        float r = getWidth() - dp( extraOffsets[2] ), b = getHeight() - dp( extraOffsets[3] ) - legendHeight;
        float radius = Math.max( 0, Math.min( r - l, b - t ) / 2 );
        float cx = ( l + r ) / 2, cy = ( t + b ) / 2;
        RectF oval = new RectF( cx - radius, cy - radius, cx + radius, cy + radius );

        float total = 0;
        for( PieEntry e : entries )
            total += e.getValue();
        float angle = rotationAngle;
        paint.setTextAlign( Paint.Align.CENTER );
        for( int n = 0; n < entries.size(); n++ )
        {
            PieEntry e = entries.get( n );
            float sweep = total > 0 ? e.getValue() / total * 360 : 0;
            paint.setStyle( Paint.Style.FILL );
            paint.setColor( colors.isEmpty() ? 0xff888888 : colors.get( n % colors.size() ) );
            canvas.drawArc( oval, angle, sweep, true, paint );
            // In this stub, slice space is painted as a white outline of that width over every
            // slice edge, whereas the library shrinks the slices so that the gap shows whatever is
            // behind the chart.
            paint.setStyle( Paint.Style.STROKE );
            paint.setStrokeWidth( dp( set.getSliceSpace() ) );
            paint.setColor( 0xffffffff );
            canvas.drawArc( oval, angle, sweep, true, paint );
            if( sweep > 0 )
            {
                double mid = Math.toRadians( angle + sweep / 2 );
                float x = cx + (float) Math.cos( mid ) * radius * 0.6f;
                float y = cy + (float) Math.sin( mid ) * radius * 0.6f;
                float value = usePercentValues ? e.getValue() / total * 100 : e.getValue();
                paint.setStyle( Paint.Style.FILL );
                paint.setColor( data.getValueTextColor() );
                paint.setTextSize( dp( data.getValueTextSize() ) );
                // With no formatter set, the value's plain float text is drawn with its fraction
                // in full, whereas the library falls back to its default value formatter.
                canvas.drawText( data.getValueFormatter() != null ? data.getValueFormatter().getFormattedValue( value ) : String.valueOf( value ), x, y, paint );
                paint.setColor( entryLabelColor );
                paint.setTextSize( dp( entryLabelTextSize ) );
                canvas.drawText( e.getLabel(), x, y + paint.getTextSize(), paint );
            }
            angle += sweep;
        }
        if( legend.isEnabled() )
            drawLegend( canvas, entries, colors );
    }

    /** One centred row: a colored circle, then the entry's label. */
    private void drawLegend( Canvas canvas, List<PieEntry> entries, List<Integer> colors )
    {
        paint.setStyle( Paint.Style.FILL );
        paint.setTextSize( dp( legend.getTextSize() ) );
        paint.setTextAlign( Paint.Align.LEFT );
        float form = dp( 8 ), gap = dp( 4 ), space = dp( legend.getXEntrySpace() );
        float width = 0;
        for( PieEntry e : entries )
            width += form + gap + paint.measureText( e.getLabel() ) + space;
        // The row is centred and never wrapped here, even if word wrap was asked for, so entries
        // wider than the view run past both edges; the library wraps them onto further rows.
        float x = ( getWidth() - width + space ) / 2;
        float y = getHeight() - dp( legend.getYOffset() );
        for( int n = 0; n < entries.size(); n++ )
        {
            paint.setColor( colors.isEmpty() ? 0xff888888 : colors.get( n % colors.size() ) );
            canvas.drawCircle( x + form / 2, y - paint.getTextSize() / 3, form / 2, paint );
            x += form + gap;
            paint.setColor( legend.getTextColor() );
            canvas.drawText( entries.get( n ).getLabel(), x, y, paint );
            x += paint.measureText( entries.get( n ).getLabel() ) + space;
        }
    }
}

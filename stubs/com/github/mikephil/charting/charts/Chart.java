// Stand-in for an unpublished chart library's base chart view (only what the app calls): holds
// the data, description and legend, and draws the description text.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;

/**
 * Holds data, description and legend; setData and clear redraw, and onDraw draws only an enabled
 * nonempty description, as 8 dp black text right-aligned 5 dp from the lower right.
 */
public abstract class Chart<T> extends View
{
    protected T data;
    protected final Description description = new Description();
    protected final Legend legend = new Legend();
    protected final Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );

    public Chart( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public Description getDescription()
    {
        return description;
    }

    public Legend getLegend()
    {
        return legend;
    }

    public void setData( T data )
    {
        this.data = data;
        invalidate();
    }

    public void clear()
    {
        data = null;
        invalidate();
    }

    protected float dp( float value )
    {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        if( description.isEnabled() && description.getText().length() > 0 )
        {
            paint.setStyle( Paint.Style.FILL );
            paint.setColor( 0xff000000 );
            paint.setTextSize( dp( 8 ) );
            paint.setTextAlign( Paint.Align.RIGHT );
            canvas.drawText( description.getText(), getWidth() - dp( 5 ), getHeight() - dp( 5 ), paint );
        }
    }
}

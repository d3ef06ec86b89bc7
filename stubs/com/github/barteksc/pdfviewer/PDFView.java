// Stand-in for android-pdf-viewer's view: a plain viewer that opens the file with iText's
// PdfReader, counts its pages, fires the load and page change callbacks and draws one plain frame per
// page, stacked with the line height between them, each with "page n / count". It renders no page
// content and has no touch handling.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.io.IOException;

public class PDFView extends View
{
    private final Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
    private int lineHeight;
    private int pageCount;
    private float pageRatio = 1.414f;

    public PDFView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    /** Space between pages, in pixels. */
    public void setLineHeight( int px )
    {
        lineHeight = px;
    }

    public Configurator fromFile( File file )
    {
        return new Configurator( file );
    }

    public class Configurator
    {
        private final File file;
        private int defaultPage;
        private OnPageChangeListener onPageChange;
        private OnLoadCompleteListener onLoad;

        private Configurator( File file )
        {
            this.file = file;
        }

        public Configurator defaultPage( int page )
        {
            defaultPage = page;
            return this;
        }

        public Configurator onPageChange( OnPageChangeListener listener )
        {
            onPageChange = listener;
            return this;
        }

        /** The plain viewer renders no page content at all. */
        public Configurator enableAnnotationRendering( boolean enable )
        {
            return this;
        }

        public Configurator onLoad( OnLoadCompleteListener listener )
        {
            onLoad = listener;
            return this;
        }

        /** The plain viewer writes the page numbers itself. */
        public Configurator scrollHandle( ScrollHandle handle )
        {
            return this;
        }

        /** Opens the file, counts its pages and fires onLoad, then onPageChange. */
        public void load() throws IOException
        {
            PdfReader reader = new PdfReader( file.getAbsolutePath() );
            try
            {
                pageCount = reader.getNumberOfPages();
                Rectangle size = reader.getPageSize( 1 );
                pageRatio = size.getHeight() / size.getWidth();
            }
            finally
            {
                reader.close();
            }
            invalidate();
            if( onLoad != null )
                onLoad.loadComplete( pageCount );
            if( onPageChange != null )
                onPageChange.onPageChanged( defaultPage, pageCount );
        }
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        float width = getWidth() - 2 * lineHeight;
        float height = width * pageRatio;
        paint.setTextAlign( Paint.Align.CENTER );
        paint.setTextSize( 14 * getResources().getDisplayMetrics().density );
        for( int n = 0; n < pageCount; n++ )
        {
            float top = lineHeight + n * ( height + lineHeight );
            if( top > getHeight() )
                break;
            paint.setStyle( Paint.Style.FILL );
            paint.setColor( 0xffffffff );
            canvas.drawRect( lineHeight, top, lineHeight + width, top + height, paint );
            paint.setStyle( Paint.Style.STROKE );
            paint.setColor( 0xff888888 );
            canvas.drawRect( lineHeight, top, lineHeight + width, top + height, paint );
            paint.setStyle( Paint.Style.FILL );
            paint.setColor( 0xff000000 );
            canvas.drawText( "page " + ( n + 1 ) + " / " + pageCount, getWidth() / 2f, top + height / 2, paint );
        }
    }
}

// Stand-in for a renamed PDF viewer library's default scroll handle. The plain PDFView has no
// scrolling and writes the page numbers itself, so this only carries the context it is made with.
package com.pdfView.barteksc.pdfviewer.c;

import android.content.Context;

public class c
{
    public c( Context context )
    {
    }
}

// Stand-in for android-pdf-viewer's default scroll handle. The plain PDFView has no
// scrolling and writes the page numbers itself, so this only carries the context it is made with.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

public class DefaultScrollHandle implements ScrollHandle
{
    public DefaultScrollHandle( Context context )
    {
    }
}

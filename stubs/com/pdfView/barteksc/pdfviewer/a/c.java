// Stand-in for a renamed PDF viewer library's load listener (onLoad): gets the page count.
package com.pdfView.barteksc.pdfviewer.a;

public interface c
{
    void a( int pageCount );
}

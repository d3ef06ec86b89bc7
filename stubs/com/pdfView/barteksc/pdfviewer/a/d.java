// Stand-in for a renamed PDF viewer library's page change listener (onPageChange).
package com.pdfView.barteksc.pdfviewer.a;

public interface d
{
    void a( int page, int pageCount );
}

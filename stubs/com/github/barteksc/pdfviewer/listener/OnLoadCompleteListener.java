// Stand-in for android-pdf-viewer's load listener (onLoad): gets the page count.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener
{
    void loadComplete( int pageCount );
}

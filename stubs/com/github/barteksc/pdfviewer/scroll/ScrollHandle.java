// Stand-in for android-pdf-viewer's scroll handle type, which Configurator.scrollHandle takes. The
// plain PDFView has no scrolling, so it declares nothing.
package com.github.barteksc.pdfviewer.scroll;

public interface ScrollHandle
{
}

/*
 * Shows a PDF manual bundled in the app's assets inside a PDFView, set up when the fragment's view
 * is inflated. The fragment registers itself as the viewer's load and page-error listener, so
 * loadComplete logs the document metadata once loading finishes and onPageError shows a dialog
 * naming the failing page. updateUI only sets the screen title, and clicks are ignored.
 */
package com.draverel.RMU1ERconfig;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfDocument;

public class ManualViewer extends ViewContainer implements OnLoadCompleteListener, OnPageErrorListener {

    private static final String TAG = ManualViewer.class.getSimpleName();

    @Override
    public final String getTAG() {
        return TAG;
    }

    // The PDF view showing the manual.
    private PDFView     pdfView;

    /**
     * Returns a new viewer with no arguments; the manual itself is chosen in onCreateView.
     */
    static public ManualViewer newInstance() {
        return new ManualViewer();
    }

    // CTOR
    public ManualViewer() {
        Log.d(TAG, "New Manual Viewer View");
    }

    // -----------------------------------------------------------------------------------------

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // Inflate the view for this fragment into our main holding container.
        mRootView = inflater.inflate(R.layout.manual_viewer_view, container, false);

        // Get the various views we care about...
        pdfView = mRootView.findViewById(R.id.pdfView);

        // Page numbers are zero-based, so defaultPage(0) opens the first page; nothing is rendered
        // until load() ends the chain, after both listeners are attached.
        pdfView.fromAsset(MBP_STRUCTS.MANUAL_NAME)
                .defaultPage(0)
                .enableAnnotationRendering(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(getContext()))
                .spacing(10)    // in dp
                .onPageError(this)
                .load();

        // Return the mRootView object.
        return mRootView;
    }

    @Override
    public void loadComplete(int nbPages) {
        // Metadata is read only here, after the document has loaded; nbPages is not used.
        PdfDocument.Meta meta = pdfView.getDocumentMeta();
        Log.i(TAG, "title = " + meta.getTitle());
        Log.i(TAG, "author = " + meta.getAuthor());
        Log.i(TAG, "subject = " + meta.getSubject());
        Log.i(TAG, "keywords = " + meta.getKeywords());
        Log.i(TAG, "creator = " + meta.getCreator());
        Log.i(TAG, "producer = " + meta.getProducer());
        Log.i(TAG, "creationDate = " + meta.getCreationDate());
        Log.i(TAG, "modDate = " + meta.getModDate());
    }

    @Override
    public void updateUI() {
        setTitle(R.string.title_manual);

        if (mBTService == null) return;
    }

    @Override
    public void onClick(View v) {
        // Nothing to do here because this view has no interactive items
    }

    @Override
    public void onPageError(int page, Throwable t) {
        // Only the page number reaches the user; the Throwable is neither shown nor logged.
        okayScreen.start("Error", "Cannot load page " + page);
    }
}

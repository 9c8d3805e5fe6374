package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for pdfium's native renderer, whose libraries exist only for Android devices: the
 * members PDFView calls, handed on to PDFBox to open the document, count and measure its pages,
 * read its metadata and render a page into the Android Bitmap. It sits on the test class path in
 * front of the real class.
 */
public class PdfiumCore {
    private static final Map<PdfDocument, PDDocument> documents = Collections.synchronizedMap(new HashMap<>());

    public PdfiumCore(Context context) {
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        try (InputStream in = new FileInputStream(fd.getFileDescriptor())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
            PdfDocument document = newDocument(out.toByteArray(), password);
            document.parcelFileDescriptor = fd;
            return document;
        }
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        PDDocument pdf = Loader.loadPDF(data, password == null ? "" : password);
        PdfDocument document = new PdfDocument();
        documents.put(document, pdf);
        return document;
    }

    private static PDDocument pdf(PdfDocument document) {
        return documents.get(document);
    }

    public int getPageCount(PdfDocument document) {
        return pdf(document).getNumberOfPages();
    }

    /** Loads the page, as pdfium does: a page the document lacks or can't read fails here. */
    public long openPage(PdfDocument document, int pageIndex) {
        pdf(document).getPage(pageIndex);
        document.mNativePagesPtr.put(pageIndex, (long) pageIndex);
        return pageIndex;
    }

    private static PDRectangle box(PdfDocument document, int pageIndex) {
        return pdf(document).getPage(pageIndex).getMediaBox();
    }

    /** The page size in points. */
    public Size getPageSize(PdfDocument document, int pageIndex) {
        try {
            PDRectangle box = box(document, pageIndex);
            return new Size((int) box.getWidth(), (int) box.getHeight());
        } catch (RuntimeException e) {
            return new Size(0, 0);      // a page that can't be read has no size; opening it fails
        }
    }

    /** Draws the page, scaled to sizeX by sizeY and placed at startX, startY, into the bitmap. */
    public void renderPageBitmap(PdfDocument document, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int sizeX, int sizeY, boolean renderAnnot) {
        PDRectangle box = box(document, pageIndex);
        BufferedImage page;
        try {
            page = new PDFRenderer(pdf(document)).renderImage(pageIndex, sizeX / box.getWidth());
        } catch (IOException e) {
            throw new IllegalStateException("Page " + pageIndex + " cannot be rendered", e);
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int px = x - startX, py = y - startY;
                if (px >= 0 && py >= 0 && px < page.getWidth() && py < page.getHeight())
                    pixels[y * width + x] = page.getRGB(px, py);
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public PdfDocument.Meta getDocumentMeta(PdfDocument document) {
        PDDocumentInformation info = pdf(document).getDocumentInformation();
        PdfDocument.Meta meta = new PdfDocument.Meta();
        meta.title = info.getTitle();
        meta.author = info.getAuthor();
        meta.subject = info.getSubject();
        meta.keywords = info.getKeywords();
        meta.creator = info.getCreator();
        meta.producer = info.getProducer();
        return meta;
    }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument document) {
        return new ArrayList<>();
    }

    public List<PdfDocument.Link> getPageLinks(PdfDocument document, int pageIndex) {
        return new ArrayList<>();
    }

    /** Page coordinates (points, origin bottom left) to the device rectangle the page is drawn in. */
    public RectF mapRectToDevice(PdfDocument document, int pageIndex, int startX, int startY, int sizeX, int sizeY,
                                 int rotate, RectF coords) {
        PDRectangle box = box(document, pageIndex);
        float sx = sizeX / box.getWidth(), sy = sizeY / box.getHeight();
        return new RectF(startX + coords.left * sx, startY + (box.getHeight() - coords.top) * sy,
                startX + coords.right * sx, startY + (box.getHeight() - coords.bottom) * sy);
    }

    public void closeDocument(PdfDocument document) {
        PDDocument pdf = documents.remove(document);
        try {
            if (pdf != null) pdf.close();
        } catch (IOException ignored) {
        }
    }
}

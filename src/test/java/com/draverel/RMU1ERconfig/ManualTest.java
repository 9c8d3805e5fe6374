/*
 * Checks that launching with permissions copies the manual PDF to external storage, and that the
 * Manual screen opens it in a PDFView and draws it. Without storage permission the file is not
 * written and the app asks for WRITE_EXTERNAL_STORAGE. Native graphics mode is used so that
 * drawing the view yields real pixels to inspect.
 */
package com.draverel.RMU1ERconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManualTest {

    /**
     * Path of the copied manual in external storage; both tests look for the file there.
     */
    static File manual() {
        return new File(new File(Environment.getExternalStorageDirectory(), "Draverel Data"), "RMU1ER-MAN-001-201.pdf");
    }

    @Test
    public void manualShowsItsFirstPageAndIsCopiedToStorage() {
        Phone.grantPermissions();
        NavMenu navMenu = Phone.launch().get();
        assertTrue(manual().exists());
        assertTrue(manual().length() > 0);

        assertEquals("Manual", NavMenuTest.openFromDrawer(navMenu, R.id.menu_manual));
        PDFView pdfView = navMenu.findViewById(R.id.pdfView);
        // Waits until the document has pages and the view is not recycled, then expects exactly
        // one page and the title from the PDF's metadata.
        assertTrue(Phone.idleUntil(() -> pdfView.getPageCount() > 0 && !pdfView.isRecycled(), 20000));
        assertEquals(1, pdfView.getPageCount());
        assertEquals("RMU1ER Manual", pdfView.getDocumentMeta().getTitle());

        // the page is drawn: the placeholder's blue block shows among white paper
        Phone.idle(1500);
        Bitmap screen = Bitmap.createBitmap(pdfView.getWidth(), pdfView.getHeight(), Bitmap.Config.ARGB_8888);
        pdfView.draw(new Canvas(screen));
        // Samples every second pixel on every second row and stops at the first exact Color.BLUE
        // match.
        boolean blue = false;
        for (int y = 0; y < screen.getHeight() && !blue; y += 2)
            for (int x = 0; x < screen.getWidth() && !blue; x += 2)
                blue = screen.getPixel(x, y) == Color.BLUE;
        assertTrue(blue);
    }

    @Test
    public void withoutStoragePermissionTheAppAsksForIt() {
        // Grants only the location and Bluetooth permissions, leaving storage out.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        NavMenu navMenu = Phone.launch().get();
        assertFalse(manual().exists());
        assertTrue(java.util.Arrays.asList(shadowOf(navMenu).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }
}

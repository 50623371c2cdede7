/*
 * Prints a 400 × 200 red PNG through the printing plugin with the print service and PDF renderer
 * shadowed: the job PrintImage hands over is captured in static fields, then tests check the
 * chosen paper size or drive the captured adapter's layout and write by hand, reading the drawn
 * page back from a bitmap. The static fields hold whatever the last PrintImage passed, so each
 * test reads them right after its own call.
 */
package com.welrobex.androidtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PrintingTest.ShadowPrintManager.class, PrintingTest.ShadowPdfDocument.class})
public class PrintingTest {
    /** Android's print framework, which Robolectric lacks: holds the job it is handed. */
    @Implements(PrintManager.class)
    public static class ShadowPrintManager {
        /**
         * Static so tests can read them without reaching the shadow instance; each print call
         * overwrites all three.
         */
        static String jobName;
        static PrintDocumentAdapter adapter;
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes printAttributes) {
            jobName = printJobName;
            adapter = documentAdapter;
            attributes = printAttributes;
            return null;
        }
    }

    /** Android's PDF renderer, which Robolectric lacks: each page is a canvas on a bitmap of the page's size. */
    @Implements(PdfDocument.class)
    public static class ShadowPdfDocument {
        /**
         * The last page started; a later startPage replaces it.
         */
        static Bitmap page;

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) throws ReflectiveOperationException {
            page = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888);
            // Page's constructor taking a canvas and page info is reached reflectively, so
            // whatever the plugin draws on the page's canvas paints the bitmap above.
            Constructor<PdfDocument.Page> constructor =
                    PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            constructor.setAccessible(true);
            return constructor.newInstance(new Canvas(page), pageInfo);
        }

        /**
         * Nothing to close or encode: pages are only kept as bitmaps.
         */
        @Implementation
        protected void finishPage(PdfDocument.Page page) {
        }

        /**
         * Writes no bytes, so the output file stays empty.
         */
        @Implementation
        protected void writeTo(OutputStream out) {
        }
    }

    private Activity game;
    private String imagePath;

    @Before
    public void startGame() throws Exception {
        game = UnityGame.start();
        // DeviceInfo, which reports the network country, is initiated as well, with debug off.
        DeviceInfo.InitiatePlugin("MonkeyTools", false);
        Printing.InitiatePlugin("MonkeyTools", true);
        ShadowLooper.idleMainLooper();
        Bitmap image = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        // Opaque red on every pixel, so any page pixel the image covers reads exactly Color.RED.
        image.eraseColor(Color.RED);
        File file = new File(game.getFilesDir(), "print.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        imagePath = file.getAbsolutePath();
    }

    private PrintAttributes.MediaSize printedMediaSize(String paperSize, String networkCountry, Locale locale) {
        // Set before printing so PrintImage sees this network country and default locale.
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(networkCountry);
        Locale.setDefault(locale);
        Printing.instance.PrintImage(imagePath, "Job", paperSize);
        assertEquals("Job", ShadowPrintManager.jobName);
        return ShadowPrintManager.attributes.getMediaSize();
    }

    @Test
    public void paperSizeIsAskedOrFollowsTheCountry() {
        // An explicit size wins over the place: a4 in the US gives A4, and letter in Germany gives
        // Letter.
        assertEquals(PrintAttributes.MediaSize.ISO_A4, printedMediaSize("a4", "us", Locale.US));
        assertEquals(PrintAttributes.MediaSize.NA_LETTER, printedMediaSize("letter", "de", Locale.GERMANY));
        // auto with network country us gives Letter though the locale is German, so here the
        // network country comes before the locale.
        assertEquals(PrintAttributes.MediaSize.NA_LETTER, printedMediaSize("auto", "us", Locale.GERMANY));
        // null with no network country gives Letter from the Canadian locale.
        assertEquals(PrintAttributes.MediaSize.NA_LETTER, printedMediaSize(null, "", Locale.CANADA));
        assertEquals(PrintAttributes.MediaSize.ISO_A4, printedMediaSize("auto", "fr", Locale.FRANCE));
    }

    @Test
    public void adapterLaysOutOnePageAndWritesTheImageFittedAndCentred() throws Exception {
        Printing.instance.PrintImage(imagePath, "Job", "A4");
        PrintDocumentAdapter adapter = ShadowPrintManager.adapter;
        assertTrue(adapter instanceof Printing.ImagePrintAdapter);

        // Holds the PrintDocumentInfo, or the text cancelled, from whichever callback method runs.
        final Object[] layout = new Object[1];
        PrintDocumentAdapter.LayoutResultCallback layoutCallback = new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                layout[0] = info;
            }

            @Override
            public void onLayoutCancelled() {
                layout[0] = "cancelled";
            }
        };
        CancellationSignal cancelled = new CancellationSignal();
        cancelled.cancel();
        // An already-cancelled signal must end layout through onLayoutCancelled; the old
        // attributes are null as for a first layout.
        adapter.onLayout(null, ShadowPrintManager.attributes, cancelled, layoutCallback, new Bundle());
        assertEquals("cancelled", layout[0]);
        adapter.onLayout(null, ShadowPrintManager.attributes, new CancellationSignal(), layoutCallback, new Bundle());
        assertEquals(1, ((PrintDocumentInfo) layout[0]).getPageCount());

        final PageRange[][] written = new PageRange[1][];
        File pdf = new File(game.getCacheDir(), "print.pdf");
        // Writes to a real file descriptor; the range reported back must be page 0 alone.
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES},
                ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE),
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        written[0] = pages;
                    }
                });
        assertArrayEquals(new PageRange[]{new PageRange(0, 0)}, written[0]);

        // A4 is 595 x 842 points: the 400 x 200 image fills the width, 297 high, centred from 272 to 570.
        Bitmap page = ShadowPdfDocument.page;
        assertEquals(595, page.getWidth());
        // x 1 and 593 sit inside both side edges at the middle height 421; y 274 and 568 sit 2 px
        // inside the image's top and bottom and y 268 and 574 sit 4 px outside, clear of any
        // rounding of the 297.5-point height.
        assertEquals(Color.RED, page.getPixel(1, 421));
        assertEquals(Color.RED, page.getPixel(593, 421));
        assertEquals(Color.RED, page.getPixel(297, 274));
        assertEquals(Color.RED, page.getPixel(297, 568));
        // 0 is a fully transparent pixel: the page bitmap starts blank and the margins stay
        // unpainted.
        assertEquals(0, page.getPixel(297, 268));
        assertEquals(0, page.getPixel(297, 574));
    }

    @Test
    public void missingImageFailsTheWrite() throws Exception {
        Printing.instance.PrintImage(new File(game.getFilesDir(), "missing.png").getAbsolutePath(), "Job", "A4");
        PrintDocumentAdapter adapter = ShadowPrintManager.adapter;
        // The layout callback's methods all have empty defaults, so this empty subclass ignores
        // the layout result.
        adapter.onLayout(null, ShadowPrintManager.attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
        }, new Bundle());

        final String[] failed = new String[1];
        // A null descriptor is passed, so the failure must be reported before the output is
        // touched, because no image exists at the path.
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, null, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFailed(CharSequence error) {
                        failed[0] = error.toString();
                    }
                });
        assertEquals("Print onWrite Bitmap empty", failed[0]);
    }
}

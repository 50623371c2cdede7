/*
 * Prints one image file from the Unity app as a single-page PDF through the Android print
 * framework. InitiatePlugin adds a retained headless fragment to Unity's current activity. That
 * fragment's onCreate stores the activity in the static context that the print adapter later draws
 * with, so printing works only once the fragment exists. PrintImage decodes the file into a
 * mutable bitmap, picks a paper size, and hands a job to PrintManager. The framework then calls
 * the adapter's onLayout, which creates the PDF, and onWrite, which scales and centers the bitmap
 * on one page and writes it out.
 */
package com.welrobex.androidtools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class Printing extends android.app.Fragment {

    /**
     * Chooses Letter for the US and Canada and A4 for everywhere else. The network provider
     * country from DeviceInfo is checked first. Only if that is neither code is the default
     * locale's country checked, upper-cased, both as letters and as numeric codes. Example:
     * network "DE" with locale "us" gives "US" and so Letter, while network "FR" with locale "fr"
     * fails every check and returns A4.
     */
    private PrintAttributes.MediaSize GetUserPaperSize(){
        String userCountry = DeviceInfo.instance.GetTelephoneNetworkProviderCountry();
        if(!"US".equals(userCountry) && !"CA".equals(userCountry)){
            userCountry = Locale.getDefault().getCountry();
            if (userCountry != null) {
                userCountry = userCountry.toUpperCase();
            }
            if(!"US".equals(userCountry) && !"CA".equals(userCountry)){
                // Numeric (UN M.49) codes for US and Canada
                if(!"840".equals(userCountry) && !"124".equals(userCountry)){
                    return PrintAttributes.MediaSize.ISO_A4;
                }
            }
            return PrintAttributes.MediaSize.NA_LETTER;
        } else {
            return PrintAttributes.MediaSize.NA_LETTER;
        }
    }

    /**
     * This is the static entry point called from Unity. It sets the logging switch, replaces the
     * shared instance and records the game object that SendUnityMessage targets. The transaction
     * commits asynchronously, so onCreate and the static context it sets come some time after this
     * returns.
     */
    public static void InitiatePlugin(String gameObjectName, boolean debug) {
        Printing.debug = debug;
        PrintLog("Start printing activity (fragment)");
        Printing.instance = new Printing();
        Printing.instance.gameObjectName = gameObjectName;
        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(Printing.instance, Printing.TAG).commit();
    }

    /**
     * Builds attributes with the chosen media size and no minimum margins, then starts the job. A
     * null size means no recognised size was requested, so the country-based default applies.
     */
    private void PrintImageToPrinter(Activity context, Bitmap bm, String printJobName, PrintAttributes.MediaSize mediaSize) {
        PrintLog("Initialize printmanager");
        final PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        PrintLog("Determine media (paper) size");
        if(mediaSize == null) mediaSize = GetUserPaperSize();
        PrintLog("Media/papersize set to: " + mediaSize.toString());
        PrintAttributes.Builder printBuilder = new PrintAttributes.Builder();
        printBuilder.setMediaSize(mediaSize);
        printBuilder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);

        PrintLog("Initiate printing the bitmap");
        printManager.print(printJobName, new ImagePrintAdapter(Printing.context, bm), printBuilder.build());
    }

    /**
     * Supplies a one-page document to the print framework. mDocument is created in onLayout and is
     * written, closed and cleared in onWrite, so each write depends on a preceding layout.
     */
    public class ImagePrintAdapter extends PrintDocumentAdapter {
        private Context mContext;
        private PrintedPdfDocument mDocument;
        private Bitmap mBitmap;

        public ImagePrintAdapter(Context context, Bitmap bm) {
            PrintLog("ImagePrintAdapter initalized");
            mContext = context;
            mBitmap = bm;
        }

        /**
         * Rebuilds the PDF for the newest attributes on every layout pass, so a paper change in
         * the print dialog reaches onWrite. It always reports one page and passes true for
         * changed, which makes the framework ask for a fresh write.
         */
        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
            PrintLog("ImagePrintAdapter setup layout and create PDF");
            // Create a new PdfDocument with the requested page attributes
            mDocument = new PrintedPdfDocument(mContext, newAttributes);
            // Respond to cancellation request
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }

            // Return print information to print framework
            PrintDocumentInfo info = new PrintDocumentInfo.Builder("print_output.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build();

            callback.onLayoutFinished(info, true);
        }

        @Override
        public void onWrite(final PageRange[] pages, final ParcelFileDescriptor destination,
                            final CancellationSignal cancellationSignal, final WriteResultCallback callback) {
            // Start page to write
            PrintLog("ImagePrintAdapter add PDF page");
            // Only page 0 is ever written, and the requested page ranges are not consulted.
            PdfDocument.Page page = mDocument.startPage(0);
            // Print info
            PrintLog("Page Height: " + page.getInfo().getPageHeight());
            PrintLog("Page Width: " + page.getInfo().getPageWidth());
            // This branch catches a bitmap that is missing, which is the case when decodeFile
            // could not read the file, or one with zero size. The size checks also keep the scale
            // division below from dividing by zero.
            if(mBitmap != null && mBitmap.getWidth() != 0 && mBitmap.getHeight() != 0){
                Canvas pcanvas = new Canvas(mBitmap);
                Rect origin = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
                Canvas canvas = page.getCanvas();
                canvas.setDensity(150);
                float pagecanvaswidth = canvas.getWidth();
                float pagecanvasheight = canvas.getHeight();
                // Scale origin to fit well in the page display
                float scale = Math.min(pagecanvaswidth / origin.width(), pagecanvasheight / origin.height());
                PrintLog("Page scale: " + scale);
                // Taking the smaller ratio fits the whole image with its aspect ratio kept, and
                // the rectangle centers it. Example: a 612 x 792 page and a 1000 x 500 bitmap give
                // scale min(0.612, 1.584) = 0.612, a 612 x 306 image, left 0, right 612, top 243,
                // bottom 549.
                RectF margins = new RectF(
                        pagecanvaswidth/2 - origin.width()*scale/2, // left
                        pagecanvasheight/2 - origin.height()*scale/2, // Top
                        pagecanvaswidth/2 + origin.width()*scale/2, // Right
                        pagecanvasheight/2 + origin.height()*scale/2 // Bottom
                );
                PrintLog("Page margins: " + margins);
                PrintLog("Add bitmap to PDF");
                canvas.drawBitmap(mBitmap, origin, margins, null);
                // The page must be finished first, because PdfDocument.writeTo throws while a page
                // is still open.
                mDocument.finishPage(page);

                try {
                    mDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                } catch (IOException e) {
                    callback.onWriteFailed(e.toString());
                    return;
                } finally {
                    // Runs on success and on failure, so the document is released and any later
                    // write needs a new onLayout.
                    mDocument.close();
                    mDocument = null;
                }
                callback.onWriteFinished(new PageRange[]{new PageRange(0, 0)});
            } else {
                Log.e(TAG, LOGGINGPREFIX + "Print onWrite Bitmap empty");
                mDocument.finishPage(page);
                callback.onWriteFailed("Print onWrite Bitmap empty");
            }
        }
    }

    private static void PrintLog(String message){
        if(debug){
            Log.d(TAG, LOGGINGPREFIX + message);
        }
    }
    private void ShowToast(String message){
        Context context = UnityPlayer.currentActivity;
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    /**
     * This is the public call made from Unity. Below API 23 it only logs and shows a toast. A null
     * or empty job name gets a fixed default. The paper size is matched case-insensitively: "a4"
     * gives ISO A4, "letter" gives NA Letter, and "auto", null or any other text leave mediaSize
     * null.
     */
    public void PrintImage(String filepath, String printjobname, String paperSize)
    {
        if(DeviceInfo.DeviceSDK() < 23){
            PrintLog("SDK 23 or higher needed for printing (Android 6)");
            ShowToast("SDK 23 or higher needed for printing (Android 6)");
            return;
        }

        PrintLog(String.format("Printing filepath: %s", filepath));

        if(printjobname == null || printjobname.isEmpty()) printjobname = "PrintJob_UnityMonkeysPrinting";
        if(paperSize == null) paperSize = "auto";
        paperSize = paperSize.toUpperCase();
        PrintAttributes.MediaSize mediaSize = null;
        switch(paperSize){
            case "A4": mediaSize = PrintAttributes.MediaSize.ISO_A4;
                break;
            case "LETTER": mediaSize = PrintAttributes.MediaSize.NA_LETTER;
                break;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bitmap is decoded as mutable. A file that cannot be decoded yields null, which is
        // passed on for onWrite to report as a failure.
        options.inMutable = true;
        Bitmap myBitmap = BitmapFactory.decodeFile(filepath, options);

        PrintImageToPrinter(UnityPlayer.currentActivity, myBitmap, printjobname, mediaSize);

    }

    public static final String TAG = "UnityMonkeysPrinting";
    public static final String LOGGINGPREFIX = "Printing: ";
    public static boolean debug = false;
    public static Printing instance;
    /**
     * Set to the host activity in onCreate and given to the print adapter to build the PDF.
     */
    public static Context context;

    String gameObjectName;

    /**
     * Forwards a call to the named method on the Unity game object recorded by InitiatePlugin.
     */
    void SendUnityMessage(String methodName, String parameter)
    {
        Log.i(TAG, TAG + "SendUnityMessage(`" + methodName + "`, `" + parameter + "`)");
        UnityPlayer.UnitySendMessage(this.gameObjectName, methodName, parameter);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps this headless fragment, and the game object name it holds, across
        // activity re-creation such as rotation.
        setRetainInstance(true);
        context = getActivity();
        PrintLog("Printing activity created");
    }

}

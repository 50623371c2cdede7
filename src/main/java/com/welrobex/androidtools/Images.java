/*
 * Lets a Unity game pick an image from the gallery or take one with the camera, shrink it to a
 * maximum side length, save it as a JPEG at a path the caller gives, and report that path back to
 * a Unity object. InitiatePlugin attaches one headless fragment to the Unity activity, and its
 * onCreate stores the activity and context that the other methods rely on. GetImageFromGallery and
 * GetImageFromCamera store the target path and size in instance fields and start another activity.
 * onActivityResult reads those fields back, processes the bitmap and calls StartUnityWithMessage,
 * which brings the app forward and, from a background thread, sends OnImageReceived once Unity is
 * ready. When the camera permission is missing, it is requested first, and a grant in
 * onRequestPermissionsResult replays GetImageFromCamera.
 */
package com.welrobex.androidtools;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Images extends Fragment
{
    public static final String TAG = "UnityMonkeysImages";
    public static final String LOGGINGPREFIX = "Images: ";
    /**
     * Controls PrintLog only; the waiting thread and SendUnityMessage always log through Log.i
     * regardless of this flag.
     */
    public static boolean debug = false;
    /**
     * InitiatePlugin sets this and nothing in this class clears it; the waiting thread in
     * StartUnityWithMessage polls it before sending to Unity.
     */
    public static boolean isInitialized;

    /**
     * These request codes let onActivityResult and onRequestPermissionsResult tell the gallery
     * pick, the camera capture and the camera permission request apart, so the three values only
     * need to differ from each other.
     */
    private static final int GALLERY_REQUEST_CODE = 123;
    private static final int CAMERA_REQUEST_CODE = 234;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 456;

    /**
     * Assigned in onCreate only on API 23 and later; the permission check and the FileProvider
     * authority in GetImageFromCamera both read it, so they depend on the fragment having been
     * created.
     */
    public static Context context;

    /**
     * Host activity captured in onCreate; it is used to read picked images and to relaunch the app
     * after a result arrives.
     */
    private Activity globalContext;
    static public Images instance;

    String gameObjectName;
    /**
     * The Get methods hand the destination path and size limit to onActivityResult through these
     * fields. If a second request starts before the first result arrives, it overwrites them, and
     * the first result is then written to the newer path.
     */
    private String filePath;
    private int maxImageSize;

    /**
     * Each call replaces instance with a new fragment. commit is asynchronous, so onCreate, and
     * with it context and globalContext, runs after this method returns, while isInitialized is
     * set at once.
     */
    public static void InitiatePlugin(final String gameObjectName, boolean showDebugLogs) {
        debug = showDebugLogs;
        PrintLog("Start images activity (fragment)");
        PrintLog("Start images activity Set plugin name: " + gameObjectName);

        // Attach this headless fragment to the Unity activity
        instance = new Images();
        instance.gameObjectName = gameObjectName;
        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, TAG).commit();
        isInitialized = true;
    }

    public static void PrintLog(String message) {
        if(debug) {
            Log.i(TAG, LOGGINGPREFIX+ message);
        }
    }

    // Resize bitmap to max size
    private static Bitmap ResizeToMaxSize(final Bitmap bitmap, final int maxSize) {
        // A new scaled bitmap is returned only when maxSize is positive, the input is non-null
        // with positive sides, and at least one side exceeds maxSize. In every other case,
        // including null input, the same object that was passed in comes back.
        Bitmap resizedBitmap = null;
        int newSize;
        int newWidth = 1;
        int newHeight = 1;
        float imageScale;

        PrintLog("Start resizing");
        if((maxSize > 0) && bitmap != null) {
            PrintLog("Get image data");
            int srcWidth = bitmap.getWidth();
            int srcHeight = bitmap.getHeight();

            if((srcWidth > 0) && (srcHeight > 0)) {
                PrintLog("Minimum widht/height are ok");

                if((srcWidth > maxSize) || (srcHeight > maxSize)) {
                    PrintLog("Too large, let's resize it...");
                    if(srcWidth > srcHeight) {
                        newSize = srcWidth;
                    } else {
                        newSize = srcHeight;
                    }

                    // The longer side is scaled to land on maxSize so the aspect ratio is kept:
                    // 4000x3000 with maxSize 1000 gives a factor of 4.0 and a 1000x750 result.
                    // Flooring can leave the shorter side a pixel under the exact ratio.
                    imageScale = (float) newSize / maxSize;
                    PrintLog("Resizefactor: " + imageScale);

                    newWidth = (int) Math.floor(srcWidth / imageScale);
                    newHeight = (int) Math.floor(srcHeight / imageScale);

                    resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                }
            }
        }
        if(resizedBitmap == null) {
            PrintLog("Nothing to do... no resizing..");
            resizedBitmap = bitmap;
        }
        return resizedBitmap;
    }

    // Rotate bitmap
    public static Bitmap RotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // The filtered matrix copy swaps width and height for 90 or 270 degrees, so a 1000x750
        // bitmap rotated by 90 becomes 750x1000; the source bitmap is left as is.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    // Show a long toast at the bottom of the screen
    private void ShowToast(String message) {
        Toast toast = Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    // Start Unity and send message
    private void StartUnityWithMessage(final String gameObjectName, final String gameObjectMethod, final String messageToSend) {
        PrintLog("***** Start UNITY.....");
        PrintLog("***** Message to send....." + messageToSend);

        // The app's own launch intent is used to bring its activity back to the front after the
        // picker or camera activity.
        String packageName = globalContext.getPackageName();
        Intent launchIntent = globalContext.getPackageManager().getLaunchIntentForPackage(packageName); //start main activity (hopefully Unity player)

        startActivity(launchIntent);


        // wait
        Thread t = new Thread( new Runnable() {
            public void run() {
                String logMessage = "Waiting till unity player is ready..";
                while(true) {
                    Log.i(TAG, logMessage);
                    if ((UnityPlayer.currentActivity != null) && (isInitialized == true)) {
                        globalContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(TAG, "Unity is ready, sending event: " + gameObjectName + "." + gameObjectMethod + "(" + messageToSend + ")");
                                // Nothing is sent when any of the object name, the method name or
                                // the message is null or empty.
                                if ((gameObjectName != null && !gameObjectName.isEmpty()) && (gameObjectMethod != null && !gameObjectMethod.isEmpty()) && (messageToSend != null && !messageToSend.isEmpty())) {
                                    // Check if UnityPlayer.currentActivity is null due to memory issues. Return if it is.
                                    if (UnityPlayer.currentActivity == null) {
                                        return;
                                    }

                                    try {
                                        UnityPlayer.UnitySendMessage(gameObjectName, gameObjectMethod, messageToSend);
                                    } catch (Exception e) {
                                        Log.i(TAG, "Error starting Unity. " + e.getMessage());
                                    }
                                }
                            }
                        });
                        break;

                    } else {
                        try {
                            Thread.sleep(1000);
                            Log.i(TAG, "Unity player is still NOT ready.......");
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                    // From the second pass on, the top-of-loop log line shows this progress text
                    // instead of the initial waiting text.
                    logMessage = "Unity player is ready....";
                }
            }
        });
        t.start();
    }

    /**
     * Creates an empty file at the given path for the camera to write into, and leaves an existing
     * file in place. A failure is only logged, so the returned File can name a file that does not
     * exist; null comes back only when constructing the File itself throws.
     */
    private File createImageFile(String filename) {
        File newImage = null;

        PrintLog("Creating Temp Image: " + filename);
        try {
            // Create a file using the filename received
            newImage = new File(filename);
            newImage.createNewFile();
        } catch (Exception ex) {
            PrintLog("ERROR CREATING FILE: " + filePath);
        }

        if(newImage != null) {
            PrintLog("File created: " + newImage.getAbsolutePath());
        }
        return newImage;
    }

    /**
     * Reads the MediaStore orientation column for the picked image and returns -1 when the query
     * finds no row or throws. The caller treats 0 and -1 alike and skips rotation for both, and
     * the cursor is closed in finally on every path.
     */
    private int getRotationFromGallery(Uri imageUri) {
        int rotation = -1;
        String[] columns = { MediaStore.Images.Media.ORIENTATION };

        Cursor cursor = null;

        try {
            cursor = UnityPlayer.currentActivity.getContentResolver().query(
                    imageUri,
                    columns,
                    null,
                    null,
                    null
            );

            if (cursor != null && cursor.moveToFirst()) {
                int orientationColumnIndex = cursor.getColumnIndex(columns[0]);
                rotation = cursor.getInt(orientationColumnIndex);
            }
        } catch (Exception ex) {
            PrintLog("Error getRotationFromGallery: " + ex.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return rotation;
    }

    private boolean permissionAvailable(String permission) {
        // use ContextCompat if you don't want to create a reference to the context
        boolean result = PermissionChecker.checkSelfPermission(context, Manifest.permission.CAMERA) == PermissionChecker.PERMISSION_GRANTED;

        return result;
    }

    /**
     * The permission is requested through the fragment, so the system delivers the answer to this
     * fragment's onRequestPermissionsResult with the given request code.
     */
    private void requestPermission(String permission, int requestCode) {
        PrintLog("Request Permission " + permission);
        String[] permissions = new String[1];
        permissions[0] = permission;

        requestPermissions(permissions, requestCode);
    }

    /**
     * Writes the bitmap as JPEG at quality 90 and replaces any file already at the path, so a PNG
     * picked from the gallery is stored as JPEG. Errors are printed and swallowed, and callers
     * report the path to Unity either way.
     */
    private void saveToInternalStorage(Bitmap bitmapImage, String filename){
        if(bitmapImage==null || filename == null || filename.isEmpty()) {
            PrintLog("Saving ERROR: Bitmap is NULL or filePath is empty");
        } else {
            PrintLog("saving.... file...." + filename);
            PrintLog("HEIGHT: " + bitmapImage.getHeight());
            PrintLog("WIDTH: " + bitmapImage.getWidth());

            FileOutputStream fos = null;
            try {
                File newImage = new File(filename);
                fos = new FileOutputStream(newImage);

                // Use the compress method on the BitMap object to write image to the OutputStream
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The camera app writes the photo straight to filePath through a FileProvider content URI
     * whose authority is the package name plus .provider, and the grant flags let it write there.
     * If no camera app resolves or no file is made, nothing starts and Unity gets no message.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void GetImageFromCamera(String filePath, int maxSize) {
        if(Build.VERSION.SDK_INT >= 23) {
            PrintLog("Get image from Camera: Path: " + filePath);
            PrintLog("Get image from Camera: MaxWidth: " + maxSize);
            this.filePath = filePath;
            this.maxImageSize = maxSize;

            if ( permissionAvailable(Manifest.permission.CAMERA)) {
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (captureIntent.resolveActivity(UnityPlayer.currentActivity.getApplication().getBaseContext().getPackageManager()) != null) {

                    PrintLog("Image yes, packagemanager ready..");
                    File photoFile = null;
                    try {
                        photoFile = createImageFile(filePath);
                    } catch (Exception ex) {
                        PrintLog("Image temp file not created!..");
                        return;
                    }
                    PrintLog("Image temp file created?.." + (photoFile != null));
                    if (photoFile != null) {
                        PrintLog("Image.. start the CAMERA!");
                        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(UnityPlayer.currentActivity, context.getPackageName() + ".provider", photoFile));
                        captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(captureIntent, CAMERA_REQUEST_CODE);
                    }
                }
            }
            else {
                PrintLog("No permission. Let's try to get the permission");
                requestPermission(Manifest.permission.CAMERA,CAMERA_PERMISSION_REQUEST_CODE);
            }
        }
        else{
            ShowToast("You will need SDK 23 or higher...");
        }

    }

    /**
     * The picker is limited to JPEG and PNG, and the chosen image comes back to onActivityResult
     * as a content URI under GALLERY_REQUEST_CODE.
     */
    public void GetImageFromGallery(String filePath, int maxSize) {
        PrintLog("Get image from Gallery: Path: " + filePath);
        PrintLog("Get image from Gallery: MaxWidth: " + maxSize);
        this.filePath = filePath;
        this.maxImageSize = maxSize;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");

        String[] mimeTypes = {"image/jpeg", "image/png"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        startActivityForResult(intent, GALLERY_REQUEST_CODE);
    }

    // send message to unity with messagetype and value
    void SendUnityMessage(String messageType, String messageValue) {
        // Sends right away without waiting for Unity, unlike StartUnityWithMessage, using the
        // object name stored by InitiatePlugin.
        Log.i(TAG, TAG + "SendUnityMessage(`" + gameObjectName + "`,`" + messageType + "`, `" + messageValue + "`)");
        UnityPlayer.UnitySendMessage(gameObjectName, messageType, messageValue);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PrintLog("Received activityresult.. " + resultCode);
        // Any result other than RESULT_OK, such as a cancelled pick, is ignored, and Unity
        // receives no message.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case GALLERY_REQUEST_CODE:
                    PrintLog("Received image from gallery... ready for processing.");

                    try {
                        Uri uri = data.getData();
                        if(uri == null) {
                            return;
                        }
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(globalContext.getContentResolver(), uri);
                        if(bitmap == null) {
                            return;
                        }

                        // Resizing comes before rotation so the rotation works on the smaller
                        // bitmap; rotation only swaps the sides, so the size limit still holds
                        // afterwards.
                        Bitmap usedBitmap = ResizeToMaxSize(bitmap, maxImageSize);

                        int rotation = getRotationFromGallery(uri);
                        PrintLog("Image orientation contentresolver: " + rotation);
                        if(rotation > 0) {
                            usedBitmap = RotateBitmap(usedBitmap, rotation);
                        }
                        saveToInternalStorage(usedBitmap, filePath);

                        StartUnityWithMessage(gameObjectName, "OnImageReceived", filePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    break;
                case CAMERA_REQUEST_CODE:
                    PrintLog("Received image from camera... ready for processing.");
                    try {
                        Bitmap bitmap = null;

                        PrintLog("Received image from camera... try to get image: " + filePath);

                        // The camera wrote to the path set up in GetImageFromCamera, so the photo
                        // is read back from disk and then overwritten with the resized JPEG; no
                        // orientation correction is applied on this path.
                        bitmap = BitmapFactory.decodeFile(filePath);
                        if (bitmap != null) {
                            PrintLog("HEIGHT: " + bitmap.getHeight());
                            PrintLog("WIDTH: " + bitmap.getWidth());

                            // Save resized bitmap
                            PrintLog("Saving bitmap to gallery");
                            saveToInternalStorage(ResizeToMaxSize(bitmap, maxImageSize), filePath);
                            StartUnityWithMessage(gameObjectName, "OnImageReceived", filePath);
                        }
                        else{
                            PrintLog("Received image from camera... ERROR. No Bitmap received!");
                            // When the file could not be decoded, a marker string goes to the same
                            // Unity method in place of a path.
                            StartUnityWithMessage(gameObjectName, "OnImageReceived", "NOBITMAPRECEIVED");
                        }
                    } catch (Exception ex) {
                        PrintLog("ERROR PROCESSING IMAGE: " + ex.getMessage());
                    }

                    break;
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the fragment across configuration changes keeps filePath and maxImageSize
        // alive while the camera or gallery activity is in front.
        setRetainInstance(true);
        globalContext = getActivity();
        if(Build.VERSION.SDK_INT >= 23) {
           context = getContext();
        }
        PrintLog("Images activity created");
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int permsCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(permsCode, permissions, results);
        switch(permsCode) {

            case CAMERA_PERMISSION_REQUEST_CODE:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
                    // Replays the original camera request with the path and size saved before the
                    // permission prompt.
                    GetImageFromCamera(filePath, maxImageSize);

                } else {
                    Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }
}

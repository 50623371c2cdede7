/*
 * Activity that handles an ACTION_SEND share whose type starts with "image/" and passes the result
 * to the Unity game. onCreate reads the shared stream, checks its bounds first, decodes it, scales
 * it down to fit a square limit based on screen size and rotates it by the MediaStore orientation.
 * The bitmap is then saved as a JPEG in the app's files directory. StartUnityWithMessage launches
 * the app's launcher activity and polls from a background thread until Unity is ready, then sends
 * the file path, an error string or messageFailed to the object named by
 * Images.instance.gameObjectName through OnImageReceived.
 */
package com.welrobex.androidtools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.app.ShareCompat;
import androidx.loader.content.CursorLoader;

import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;
import java.io.InputStream;

public class ImageIntentReceiver extends Activity {


    private Bitmap bitmap;
    private Uri imageUri;

    final String methodName = "OnImageReceived";
    private int maxSize = 2048;
    private int minSize = 1024;
    private String filename = "SharedImage.jpg";
    /**
     * Sent to Unity in place of a path when no bitmap could be decoded from the share.
     */
    private final String messageFailed = "NOVALIDIMAGERECEIVED";

    private static final String LOG_TAG = "UnityMonkeyTools";




    /**
     * Picks the square limit from the display: if either side is over 1023 pixels the limit is
     * 2048, otherwise 1024. For example, a 720x1280 screen gives 2048.
     */
    private int GetMaxSize() {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Logger("Display width: " + metrics.widthPixels);
        Logger("Display height: " + metrics.heightPixels);

        if (metrics.heightPixels > 1023 || metrics.widthPixels > 1023) {

            return maxSize;
        } else {

            return minSize;
        }
    }

    private static void Logger(String message) {
        if (Images.debug == true) {
            Log.i(LOG_TAG, message);
        }
    }

    /**
     * Returns null when the stream cannot be opened, has no size or is not an image. Any exception
     * inside the try is logged and ends the work, and the method returns whatever bitmap has been
     * built up to that point, which may be null.
     */
    private Bitmap ReceiveIntentViaContentResolver(Intent intent) {

        Logger("ReceiveIntentViaContentResolver");

        Bitmap bitmap= null;

        try {
          Uri uri = ShareCompat.IntentReader.from(this).getStream();
          InputStream inputStream = getContentResolver().openInputStream(uri);

          if (inputStream==null) {
              Logger("inputstream == null");
              return null;
          }

          BitmapFactory.Options bmOptions = new BitmapFactory.Options();

          // Read only the dimensions and mime type first
          bmOptions.inJustDecodeBounds = true;

          BitmapFactory.decodeStream(inputStream, null, bmOptions);


          Logger("IMAGE OUTWIDTH: "+bmOptions.outWidth);
          Logger("IMAGE OUTHEIGHT: "+bmOptions.outHeight);
          Logger("IMAGE MIMETYPE: "+bmOptions.outMimeType);


          // outMimeType must contain "image/"; a stream that could not be decoded reports zero
          // width or height and is rejected here.
          if (bmOptions.outHeight==0 || bmOptions.outWidth==0 || !bmOptions.outMimeType.contains("image/")) {
              Logger("IMAGE HAS NO WIDTH OR HEIGHT");
              return null;
          }

          // The stream is opened again because the bounds-only pass has already read through the
          // first one.
          uri = ShareCompat.IntentReader.from(this).getStream();
          bitmap=BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));

          if (bitmap==null) {
              Logger("bitmap == null");
              return bitmap;
          }

          Logger("INTENT IMAGE HEIGHT: "+bitmap.getHeight());
          Logger("INTENT WIDTH: "+bitmap.getWidth());


          bitmap = ResizeToFitSquareTexture(bitmap,GetMaxSize());

          // The orientation is looked up with the stream's own URI; -1 (not found) and 0 both
          // leave the bitmap unrotated.
          int rotation = getRotationFromGallery(uri);

          Logger("Image orientation contentresolver: "+rotation);

          if (rotation >0) {
              bitmap = Images.RotateBitmap(bitmap,rotation);

          }
      }
      catch (Exception e) {

          Logger("IT WENT WRONG USING SHARECOMPAT: "+e.getMessage());


      }

        return bitmap;
    }

    /**
     * Scales so that the longest edge equals maxSize and keeps the aspect ratio. Bitmaps that
     * already fit, a null bitmap and a non-positive maxSize are returned unchanged.
     */
    public static Bitmap ResizeToFitSquareTexture(Bitmap bitmap, int maxSize){
        Logger( "Start resizing");
        if(maxSize <= 0 || bitmap == null){
            Logger("Nothing to do... no resizing..");
            return bitmap;
        }
        Logger( "Get image data");
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        if(bitmapWidth <= 0 || bitmapHeight <= 0){
            Logger( "Nothing to do... no resizing..");
            return bitmap;
        }
        Logger( "Minimum widht/height are ok");
        if(bitmapWidth > maxSize || bitmapHeight > maxSize){
            Logger( "Too large, let's resize it...");

            // scale to the appropriate size
            float decodeWidth = bitmapWidth;
            float decodeHeight = bitmapHeight;

            float longestEdge;
            if (decodeWidth > decodeHeight) {
                //width is longest
                longestEdge = decodeWidth;
            } else {
                //height is longest
                longestEdge = decodeHeight;
            }

            // Example: 4000x3000 with maxSize 2048 gives a factor of 1.953125, so w = 2048 and h =
            // 1536.
            float resize = longestEdge / maxSize;
            Logger("Resizefactor: " + resize);

            int w = (int) Math.floor(decodeWidth / resize);
            int h = (int) Math.floor(decodeHeight / resize);

            return Bitmap.createScaledBitmap(bitmap, w, h, true);

        }
        else {
            Logger( "Nothing to do... no resizing..");
        }


        return bitmap;
    }


    /**
     * Unity may not be running yet when a share opens this activity, so the app is launched first
     * and the message is sent only once it can be delivered.
     */
    private void StartUnityWithMessage(final String messageToSend) {
        Logger("Start UNITY.....");
        Logger("Message to send....." + messageToSend);

        //now start Unity with this package
        final String packageName = getApplicationContext().getPackageName();
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        startActivity(intent);

        Thread checkWaitingforUnityPlayer = new Thread(new Runnable() {
            @Override
            public void run() {
               String msg = "Waiting till unity player is ready..";
                while (true) {
                    Log.i(LOG_TAG, msg);
                    // The loop ends only when both the Unity activity and Images.isInitialized are
                    // set. Until then it checks about once a second, and an interrupted sleep is
                    // just printed and the loop continues.
                    if (UnityPlayer.currentActivity != null && Images.isInitialized) {
                        // UnitySendMessage is posted to this activity's UI thread instead of being
                        // called from the polling thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(LOG_TAG, "Unity is ready, sending event: " + Images.instance.gameObjectName + "." + methodName + "(" + messageToSend + ")");
                                UnityPlayer.UnitySendMessage(Images.instance.gameObjectName, methodName, messageToSend);
                            }
                        });


                        break;
                    } else {
                        try {
                            Thread.sleep(1000);
                            Log.i(LOG_TAG, "Unity player is still NOT ready.......");

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        msg = "Unity player is ready....";
                    }

                }
            }
        });

        checkWaitingforUnityPlayer.start();
    }

    /**
     * Reads the "_data" column of the first row for the URI through a CursorLoader. It returns
     * null when there is no cursor or when any exception occurs.
     */
    private String getDataColumn(Context context, Uri uri, String selection,
                                 String[] selectionArgs) {

        Cursor cursor = null;
        String column = "_data";
        String[] projection = {
                column
        };

        try {
            cursor = (new CursorLoader(context, uri, projection, null, null, null)).loadInBackground();
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                cursor.moveToFirst();
                return cursor.getString(column_index);
            }
        } catch (Exception e) {
            Log.e("IMAGERECEIVER", "ERROR GETTING REALPATH");
            return null;
        }

        return null;
    }

    private int getRotationFromGallery(Uri imageUri) {

        int result = -1;
        String[] columns = {MediaStore.Images.Media.ORIENTATION};
        Cursor cursor = null;
        try {
            // The cursor is always closed in finally; if there is no row, or the query throws, the
            // result stays -1.
            cursor = getContentResolver().query(imageUri, columns, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int orientationColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                result = cursor.getInt(orientationColumnIndex);

            }
        } catch (Exception e) {
            Logger("Error getRotationFromGallery: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }



    /**
     * Writes the bitmap as a JPEG at quality 90 to a single private file name, so each share
     * overwrites the previous one. It returns the absolute path, or "ERROR-SAVING" for a null
     * bitmap or a write failure; onCreate forwards that string to Unity unchanged.
     */
    private String saveToInternalStorage(Bitmap photo) {
        if (photo != null) {
            Logger("saving.... file...." + getFilesDir().getAbsolutePath());
            Logger("HEIGHT: " + photo.getHeight());
            Logger("WIDTH: " + photo.getWidth());

            try {
                FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE);
                photo.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();
                return getFilesDir().getAbsolutePath() + "/" + filename;
            } catch (Exception e) {
                e.printStackTrace();
                Logger("Saving " + filename + " file failed...");
                return "ERROR-SAVING";
            }

        } else {
            return "ERROR-SAVING";
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Logger("Starting Receiving Intent OnCreate");
        Logger("CYCLE: OnCreate");

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Only a single-item send with a declared type is handled; for any other intent nothing is
        // sent to Unity.
        if (Intent.ACTION_SEND.equals(action) && type != null) {

            Logger("ACTION SEND INITIATED");

            if (type.startsWith("image/")) {

                Logger("Image is being shared via intent");

                // Handle single image being sent

                // Cache the image and pass its path on to the game


                bitmap = ReceiveIntentViaContentResolver(intent);

                String messageString = "";
                if (bitmap != null) {
                    messageString = saveToInternalStorage(bitmap);
                } else {
                    messageString = messageFailed;
                }

                StartUnityWithMessage(messageString);


            }


        }
    }

    @Override
    protected void onStart() {

        super.onStart();

        Logger("CYCLE: OnStart");
        // Makes the activity's window visible each time the activity starts.
        ImageIntentReceiver.this.setVisible(true);

    }


}

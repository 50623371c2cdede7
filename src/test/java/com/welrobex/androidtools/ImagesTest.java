/*
 * Tests the image plugin's three ways an image reaches the game: picking from the gallery, taking
 * a photo after a camera permission prompt, and receiving an image shared from another app. In
 * each, a JPEG is handed over as a FileProvider content Uri, and the test checks the resized file
 * saved at the requested path, that the game activity is started again, and that the path reaches
 * Unity as an OnImageReceived message. Messages to Unity are read from the log under the tag
 * Unity; native graphics mode lets real bitmaps be encoded and decoded.
 */
package com.welrobex.androidtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ImagesTest.ShadowMediaStoreImages.class)
public class ImagesTest {
    private Application app;

    /** The gallery app's image as Android reads it: Robolectric's own MediaStore shadow gives a blank 100x100 bitmap. */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowMediaStoreImages {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) {
            return reflector(MediaReflector.class).getBitmap(resolver, uri);
        }

        @ForType(MediaStore.Images.Media.class)
        interface MediaReflector {
            @Static
            @Direct
            Bitmap getBitmap(ContentResolver resolver, Uri uri);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Initiates the plugin under the name ImagePicker, which prefixes the messages the tests
     * expect, then idles the main looper so posted setup has run.
     */
    private Activity startGameWithImages() throws Exception {
        Activity game = UnityGame.start();
        Images.InitiatePlugin("ImagePicker", true);
        ShadowLooper.idleMainLooper();
        return game;
    }

    /**
     * Takes ownership of the stream and closes it even if compression fails; the bitmap is blank
     * because only the dimensions and the JPEG type are checked.
     */
    private static void writeJpeg(OutputStream out, int width, int height) throws Exception {
        try (OutputStream stream = out) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
    }

    /**
     * The authority is the package name plus ".provider"; getUriForFile throws
     * IllegalArgumentException if no provider with that authority covers the file.
     */
    private Uri offered(File file) {
        return FileProvider.getUriForFile(app, app.getPackageName() + ".provider", file);
    }

    /** What Unity gets, waiting with a bound while the main looper runs. */
    private static String awaitUnityMessage() throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 seconds, idling the main looper each time so work
        // posted from background threads can finish.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("Unity").isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Returns only the first message under the tag, so a test must clear the log before
        // waiting for a second one; null means nothing arrived in time.
        return ShadowLog.getLogsForTag("Unity").isEmpty() ? null : ShadowLog.getLogsForTag("Unity").get(0).msg;
    }

    private static void assertJpeg(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header: decodeFile then returns null but fills in the type and size, so
        // no pixels are decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(width, options.outWidth);
        assertEquals(height, options.outHeight);
    }

    private void assertGameBroughtBack(Activity activity) {
        // Takes the next started activity from the shadow's queue, so each call consumes one; an
        // empty queue gives null and a NullPointerException here.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void galleryImageIsResizedSavedAndSentToUnity() throws Exception {
        Activity game = startGameWithImages();
        File picked = new File(app.getFilesDir(), "picked.jpg");
        writeJpeg(new FileOutputStream(picked), 1600, 1200);
        String path = new File(app.getFilesDir(), "fromGallery.jpg").getAbsolutePath();

        Images.instance.GetImageFromGallery(path, 800);
        // The pick is launched for a result and must ask for images limited to JPEG and PNG.
        Intent pick = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertArrayEquals(new String[]{"image/jpeg", "image/png"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        Images.instance.onActivityResult(123, Activity.RESULT_CANCELED, null);
        assertFalse(new File(path).exists());

        // The picked image comes back as a content Uri in the result data.
        Images.instance.onActivityResult(123, Activity.RESULT_OK, new Intent().setData(offered(picked)));
        // With 800 asked, the 1600 × 1200 pick is expected back as 800 × 600, keeping its 4:3
        // shape.
        assertJpeg(path, 800, 600);
        assertGameBroughtBack(game);
        assertEquals("ImagePicker.OnImageReceived(" + path + ")", awaitUnityMessage());
    }

    @Test
    public void cameraAsksPermissionThenPhotoIsResizedAndSentToUnity() throws Exception {
        Activity game = startGameWithImages();
        // A camera activity that answers ACTION_IMAGE_CAPTURE; CATEGORY_DEFAULT is needed because
        // implicit activity intents resolve only to filters that include it.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        String path = new File(app.getFilesDir(), "photo.jpg").getAbsolutePath();
        String[] permissions = {Manifest.permission.CAMERA};

        Images.instance.GetImageFromCamera(path, 1024);
        // Without the permission, Robolectric records the runtime permission request as a started
        // activity carrying the requested names.
        Intent permissionRequest = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, permissionRequest.getAction());
        assertArrayEquals(permissions, permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // A denial must show a toast and start no capture.
        Images.instance.onRequestPermissionsResult(456, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getNextStartedActivityForResult());

        // Granted on the application shadow before the granted result is delivered, so a
        // permission check made at that point passes.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Images.instance.onRequestPermissionsResult(456, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent captureIntent = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, captureIntent.getAction());
        Uri output = captureIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(offered(new File(path)), output);

        // Acts as the camera: writes the photo through the content resolver into the output Uri,
        // then reports OK with no data.
        writeJpeg(app.getContentResolver().openOutputStream(output), 1600, 1200);
        Images.instance.onActivityResult(234, Activity.RESULT_OK, null);
        // 1024 asked: 1600 × 1200 is expected as 1024 × 768.
        assertJpeg(path, 1024, 768);
        assertGameBroughtBack(game);
        assertEquals("ImagePicker.OnImageReceived(" + path + ")", awaitUnityMessage());

        ShadowLog.clear();
        Images.instance.GetImageFromCamera(new File(app.getFilesDir(), "none.jpg").getAbsolutePath(), 1024);
        // Nothing was written to none.jpg, so the plugin must report NOBITMAPRECEIVED in place of
        // a path.
        Images.instance.onActivityResult(234, Activity.RESULT_OK, null);
        assertEquals("ImagePicker.OnImageReceived(NOBITMAPRECEIVED)", awaitUnityMessage());
    }

    @Test
    public void imageSharedToTheGameIsSavedAndSentToUnity() throws Exception {
        UnityGame.install();
        File shared = new File(app.getFilesDir(), "shared.jpg");
        writeJpeg(new FileOutputStream(shared), 1600, 1200);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, offered(shared));

        // Builds the receiving activity with the ACTION_SEND intent carrying the image Uri in
        // EXTRA_STREAM; setup takes it through create, start and resume.
        ImageIntentReceiver receiver = Robolectric.buildActivity(ImageIntentReceiver.class, send).setup().get();
        // Shared images are saved as SharedImage.jpg in the files directory, and 1600 × 1200 comes
        // out as 1024 × 768.
        String path = new File(app.getFilesDir(), "SharedImage.jpg").getAbsolutePath();
        assertJpeg(path, 1024, 768);
        assertGameBroughtBack(receiver);
        // The message is awaited only after the game and plugin are started again.
        startGameWithImages();
        assertEquals("ImagePicker.OnImageReceived(" + path + ")", awaitUnityMessage());

        ShadowLog.clear();
        File text = new File(app.getFilesDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("no image".getBytes());
        }
        // Same intent, with EXTRA_STREAM replaced by a text file that decodes to no image.
        send.putExtra(Intent.EXTRA_STREAM, offered(text));
        Robolectric.buildActivity(ImageIntentReceiver.class, send).setup();
        assertEquals("ImagePicker.OnImageReceived(NOVALIDIMAGERECEIVED)", awaitUnityMessage());
    }
}

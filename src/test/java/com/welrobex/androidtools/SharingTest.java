package com.welrobex.androidtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * The started game activity: its shadow records the intents the plug-in starts, and its files
     * directory holds the images to share.
     */
    private Activity game;

    @Before
    public void startGame() throws Exception {
        // start reinstalls the game and clears UnityPlayer's current activity, Images' initialized
        // flag and FileProvider's cache, so no test sees another test's state.
        game = UnityGame.start();
        Sharing.InitiatePlugin("MonkeyTools", true);
        // Runs any tasks still queued on the main looper, so work posted while the plug-in
        // initiates finishes before a test shares.
        ShadowLooper.idleMainLooper();
    }

    private String writeImage(String name) throws Exception {
        File file = new File(game.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        }
        return file.getAbsolutePath();
    }

    /**
     * getNextStartedActivity removes the oldest unread intent, so each share call that starts an
     * activity needs exactly one call here.
     */
    private Intent chosen(String title) {
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private String read(Uri uri) throws Exception {
        try (InputStream in = game.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString();
        }
    }

    @Test
    public void shareImageSendsItsContentUriThroughAChooserOrToThePackage() throws Exception {
        Sharing.instance.ShareImage(writeImage("photo.jpg"), "look", "Share with", null);
        Intent share = chosen("Share with");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals("look", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("photo.jpg", read(uri));

        Sharing.instance.ShareImage(writeImage("photo.png"), null, "Share with", null);
        assertEquals("image/png", chosen("Share with").getType());
        Sharing.instance.ShareImage(writeImage("photo.gif"), null, "Share with", null);
        assertEquals("image/*", chosen("Share with").getType());

        // With a package name given, no chooser is started; the send intent itself is started and
        // addressed to that package.
        Sharing.instance.ShareImage(writeImage("photo.jpg"), null, "Share with", "com.whatsapp");
        Intent direct = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, direct.getAction());
        assertEquals("com.whatsapp", direct.getPackage());

        // Every earlier intent has been taken, so a null here shows that an empty path starts
        // nothing.
        Sharing.instance.ShareImage("", "look", "Share with", null);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void shareTextStartsChooserOfPlainText() {
        Sharing.instance.ShareText("hello", "Share with", null);

        Intent share = chosen("Share with");
        assertEquals("text/plain", share.getType());
        assertEquals("hello", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareToEmailSendsTheImageToMailApps() throws Exception {
        Sharing.instance.ShareToEmail("a@example.com", "Score", "My score", writeImage("score.jpg"), "Send mail");

        Intent email = chosen("Send mail");
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        // A mailto: selector leaves only mail apps in the chooser, while the send intent still
        // carries the attachment.
        assertEquals("mailto:", email.getSelector().getDataString());
        assertArrayEquals(new String[]{"a@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Score", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("My score", email.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("score.jpg", read(stream));
        // What the chooser's read grant covers: the stream, in the intent's clip data
        assertEquals(stream, email.getClipData().getItemAt(0).getUri());
    }
}

package com.welrobex.androidtools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    private Activity game;

    @Before
    public void startGame() throws Exception {
        game = UnityGame.start();
        Sharing.InitiatePlugin("MonkeyTools", true);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void shareTextStartsChooserOfPlainText() {
        Sharing.instance.ShareText("hello", "Share with", null);

        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("hello", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}

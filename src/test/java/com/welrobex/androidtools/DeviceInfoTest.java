/*
 * Drives the device-information plugin inside a started game under Robolectric: each test starts
 * the game, initiates the plugin with a debug flag, shapes the emulated device through Robolectric
 * shadows and checks what the plugin reports, logs or shows. Log output is read back from
 * ShadowLog under the plugin's tag.
 */
package com.welrobex.androidtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    /**
     * Idling the main looper after initiating lets anything the plugin posted to the main thread
     * run before the test checks results.
     */
    private Activity startGameWithDeviceInfo(boolean debug) throws Exception {
        Activity game = UnityGame.start();
        DeviceInfo.InitiatePlugin("MonkeyTools", debug);
        ShadowLooper.idleMainLooper();
        return game;
    }

    /**
     * Collects only the message texts logged under the plugin's tag, in logging order.
     */
    private static List<String> log() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DeviceInfo.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void deviceReportIsLoggedOnlyWithDebug() throws Exception {
        ShadowBuild.setBrand("samsung");
        ShadowBuild.setModel("SM-G991B");
        ShadowBuild.setManufacturer("Samsung");
        Locale.setDefault(Locale.GERMANY);

        // With debug off the device report must leave nothing under the tag; this check has to
        // come before the debug run adds its lines.
        startGameWithDeviceInfo(false);
        assertTrue(log().isEmpty());

        startGameWithDeviceInfo(true);
        List<String> report = log();
        assertTrue(report.contains("Info: Device: brand: samsung"));
        assertTrue(report.contains("Info: Device: model: SM-G991B"));
        assertTrue(report.contains("Info: Device: manufacturer: Samsung"));
        // The SDK line expects 35, the API level the test environment must report.
        assertTrue(report.contains("Info: Device: SDK: 35"));
        // Locale.GERMANY gives the two-letter language code de.
        assertTrue(report.contains("Info: Device: Language: de"));
    }

    @Test
    public void networkCountryVolumeCameraAppsAndDiskSpaceAreTheDevices() throws Exception {
        Activity game = startGameWithDeviceInfo(false);
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("nl");
        // The plugin reports the network country "nl" upper-cased.
        assertEquals("NL", DeviceInfo.instance.GetTelephoneNetworkProviderCountry());

        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setStreamMaxVolume(15);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        // 10 of a maximum of 15 is 66.7 percent of the music stream; the plugin is expected to
        // report 67.
        assertEquals(67, DeviceInfo.instance.GetDeviceAudioVolume());

        // No camera feature is declared by default, so this reads false until FEATURE_CAMERA_ANY
        // is set.
        assertFalse(DeviceInfo.instance.HasCamera());
        shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        assertTrue(DeviceInfo.instance.HasCamera());

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(game.getPackageManager()).installPackage(whatsApp);
        // Only packages installed on the shadow package manager count; the second name was never
        // installed.
        assertTrue(DeviceInfo.instance.IsAppInstalled("com.whatsapp"));
        assertFalse(DeviceInfo.instance.IsAppInstalled("com.facebook.katana"));

        // 3 MB free, in Robolectric's 4096-byte blocks
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 768, 768);
        // 768 available blocks × 4096 bytes = 3,145,728 bytes, exactly 3 × 1024 × 1024; a request
        // for 2 must pass and a request for 3 must fail.
        assertTrue(DeviceInfo.instance.FreeDiskSpaceAvailable(2));
        assertFalse(DeviceInfo.instance.FreeDiskSpaceAvailable(3));
    }

    @Test
    public void toastIsLongAtTheBottom() throws Exception {
        startGameWithDeviceInfo(false);
        DeviceInfo.ShowToast("Saved");

        // ShadowToast keeps the last toast shown, so this reads the one ShowToast just made.
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        assertEquals(Gravity.BOTTOM, toast.getGravity());
    }
}

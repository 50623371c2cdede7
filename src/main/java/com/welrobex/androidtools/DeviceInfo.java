/*
 * Unity plugin that Unity code starts through InitiatePlugin. InitiatePlugin stores the debug flag
 * in a static, creates the single DeviceInfo instance, and attaches it to the current Unity
 * activity as a fragment with no view. When the fragment's onCreate runs, it stores the activity
 * in globalContext and, in debug mode, logs a summary of the device. The query methods read
 * device, locale, audio, package and storage state through UnityPlayer.currentActivity or system
 * properties, so the instance methods need that activity to exist.
 */
package com.welrobex.androidtools;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class DeviceInfo extends Fragment {
    public static final String TAG = "UnityMonkeysDeviceInfo";
    public static final String LOGGINGPREFIX = "Info: ";
    public static Context globalContext;
    public static DeviceInfo instance;
    /**
     * Set by InitiatePlugin; PrintLog writes nothing unless it is true.
     */
    public static boolean debug;
    String gameObjectName;


    public static void InitiatePlugin(String gameobject, boolean debuginfo) {
        debug = debuginfo;
        PrintLog("Start DeviceInfo activity (fragment)");
        instance = new DeviceInfo();
        instance.gameObjectName = gameobject;

        // commit only schedules the transaction, so onCreate, and with it globalContext, runs
        // after this method has returned.
        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, DeviceInfo.TAG).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the fragment keeps this same object across activity configuration changes such
        // as rotation.
        setRetainInstance(true);

        globalContext = getActivity();

        PrintLog("DeviceInfo activity created");

        // Every call here goes through PrintLog, which also checks debug, so this guard only skips
        // the queries themselves when debug is off.
        if (DeviceInfo.debug == true) {
            PrintLog("Device: brand: " + DeviceBrand());
            PrintLog("Device: model: " + DeviceModel());
            PrintLog("Device: manufacturer: " + DeviceManufacturer());
            PrintLog("Device: SDK: " + DeviceSDK());
            PrintLog("Device: Language: " + DeviceLanguageISO());
            PrintLog("Device: Telecom Language: " + instance.GetTelephoneNetworkProviderCountry());
            PrintLog("Device: Facebook installed? " + instance.IsAppInstalled("com.facebook.katana"));
            PrintLog("Device: WhatsApp installed? " + instance.IsAppInstalled("com.whatsapp"));
            PrintLog("Device: Has camera? " + instance.HasCamera());
            PrintLog("Device: 2 MB Free Diskspace? " + instance.FreeDiskSpaceAvailable(2));
        }


    }


    public String GetTelephoneNetworkProviderCountry() {
        TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephonyManager.getNetworkCountryIso();
        // The ISO code is upper-cased, so "us" becomes "US".
        if (country != null) {
            country = country.toUpperCase();
        }

        return country;
    }

    private static void PrintLog(String message) {

        if (DeviceInfo.debug == true) {
            Log.i(TAG, LOGGINGPREFIX + message);
        }
    }

    /** The device brand (or manufacturer), such as "Samsung". */
    public static String DeviceBrand() {
        return android.os.Build.BRAND;
    }

    /** The end-user-visible device model. */
    public static String DeviceModel() {
        return android.os.Build.MODEL;
    }

    public static String DeviceManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    public static int DeviceSDK() {
        return Build.VERSION.SDK_INT;

    }

    public static String DeviceLanguageISO() {
        return Locale.getDefault().getLanguage(); // ISO
        // Will return en, de etc.
    }

    public int GetDeviceAudioVolume() {

        AudioManager audioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float currentVolumePercentage = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVolume;

        return Math.round(currentVolumePercentage * 100);
    }

    public static void ShowToast(String message) {
        // Show a toast message
        Toast toast = Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }


    public boolean HasCamera() {
        return UnityPlayer.currentActivity.getApplication().getBaseContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_ANY);
    }


    /**
     * Returns true only when the package manager finds the package; a missing package, or any
     * other exception (logged in debug mode), gives false.
     */
    public boolean IsAppInstalled(String bundleName) {
        try {
            PackageManager pm = UnityPlayer.currentActivity.getApplication().getBaseContext().getPackageManager();
            pm.getPackageInfo(bundleName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            PrintLog("Exception thrown while checking if app installed: " + e.getMessage());
            return false;
        }

    }


    public boolean FreeDiskSpaceAvailable(int minimumMB) {

        long freeBytes;
        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());

        freeBytes = stat.getFreeBytes();

        PrintLog("Free Disk Bytes Available: " + freeBytes);


        // The limit is computed as a long so a large minimumMB cannot overflow int; e.g. 2 MB
        // needs more than 2097152 free bytes, and exactly that many gives false.
        return freeBytes > (minimumMB * 1048576L);
    }


}

/*
 * Opens Android share and email pickers from Unity for an image file or plain text. InitiatePlugin
 * adds a retained headless fragment to Unity's current activity. Every share method launches
 * through that fragment's startActivity, so calls work only once the fragment is attached. Image
 * paths become content URIs from a FileProvider whose authority is the app's package name plus
 * ".provider" on API 21 and above, and plain file URIs below that. An optional package name aims
 * the intent at one app; without it the user picks from a chooser.
 */
package com.welrobex.androidtools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

public class Sharing extends android.app.Fragment {

    public static final String TAG = "UnityMonkeysSharing";
    public static final String LOGGINGPREFIX = "Sharing: ";
    public static boolean debug = false;
    public static Sharing instance;
    public static Context context;
    /**
     * Holds the host activity captured in onCreate; it is read only by the debug logging in the
     * share methods.
     */
    private Activity globalContext;

    private String GetImageIntentType(String path){
        String temp = Uri.fromFile(new File(path.toLowerCase())).toString();
        String suffix = MimeTypeMap.getFileExtensionFromUrl(temp);
        switch(suffix){
            case "jpg": suffix = "jpeg";
                break;
            case "png": suffix = "png";
                break;
            default: suffix = "*";
                break;
        }
        return "image/" + suffix;
    }

    /**
     * This is the static entry point from Unity. It sets the logging switch, replaces the shared
     * instance and records the game object for SendUnityMessage. The fragment is attached only
     * after the asynchronous commit runs, and the share methods need that attachment.
     */
    public static void InitiatePlugin(String gameObjectName, boolean debug) {
        Sharing.debug = debug;
        PrintLog("Start sharing activity (fragment)");
        Sharing.instance = new Sharing();
        Sharing.instance.gameObjectName = gameObjectName;
        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(Sharing.instance, Sharing.TAG).commit();
    }

    /**
     * Logs only when debug was enabled by InitiatePlugin; because it is public and static, other
     * classes can use the same switch.
     */
    public static void PrintLog(String message){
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

    String gameObjectName;

    /**
     * Forwards a call to the named method on the Unity game object recorded at InitiatePlugin.
     */
    void SendUnityMessage(String methodName, String parameter)
    {
        Log.i(TAG, TAG + "SendUnityMessage(`" + methodName + "`, `" + parameter + "`)");
        UnityPlayer.UnitySendMessage(this.gameObjectName, methodName, parameter);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps the fragment and its game object name across activity re-creation.
        setRetainInstance(true);
        globalContext = this.getActivity();
        PrintLog("Sharing activity created");
    }

    /**
     * Shares one image, optionally with text, either directly to packageName or through a chooser
     * titled chooseHeader. An empty imagePath returns before any intent is built.
     */
    public void ShareImage(String imagePath, String msg, String chooseHeader, String packageName){
        PrintLog("Start Sharing Image");

        if (TextUtils.isEmpty(imagePath)) {
            PrintLog("Empty imagePath. Please provide a full path to the image");
            return;
        }

        if(debug){
            PrintLog("Parameter imagePath: " + imagePath);
            PrintLog("Parameter msg: " + msg);
            PrintLog("Parameter chooseHeader: " + chooseHeader);
            PrintLog("Parameter packageName: " + packageName);
            PrintLog("Authority: " + UnityPlayer.currentActivity.getApplication().getBaseContext().getPackageManager());
            PrintLog("PackageName according to Android: " + UnityPlayer.currentActivity.getApplication().getPackageName());
            PrintLog("Contextglobal: " + globalContext.toString());
            PrintLog("Get base context:" + UnityPlayer.currentActivity.getBaseContext().toString());
            PrintLog("Unity activity: " + UnityPlayer.currentActivity.toString());
            PrintLog("Unity activity basecontext: " + UnityPlayer.currentActivity.getBaseContext().toString());
            PrintLog("imagePath: " + imagePath);
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        String type = GetImageIntentType(imagePath);
        shareIntent.setType(type);

        if (!TextUtils.isEmpty(msg)) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
        }

        if (!TextUtils.isEmpty(packageName)) {
            shareIntent.setPackage(packageName);
        }

        // Android API at least 21 (Lollipop)
        // Share image via FileProvider
        if(Build.VERSION.SDK_INT >= 21){
            PrintLog("Send image via FileProvider");

            // This read grant covers the app that receives the intent directly when a package name
            // is set.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            File media = new File(imagePath);
            // getUriForFile resolves only files under the paths configured for this authority and
            // throws an IllegalArgumentException for any other file.
            Uri uri = FileProvider.getUriForFile(UnityPlayer.currentActivity,  UnityPlayer.currentActivity.getApplication().getPackageName() + ".provider", media);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

            if (TextUtils.isEmpty(packageName)) {
                Intent chooser = Intent.createChooser(shareIntent, chooseHeader);

                // The chooser wraps the share intent, so the read flag is added again. Read and
                // write access to the URI is also granted explicitly to each package whose
                // activity resolves the chooser query.
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                List<ResolveInfo> resInfoList = UnityPlayer.currentActivity.getPackageManager()
                        .queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    UnityPlayer.currentActivity.grantUriPermission(
                            resolveInfo.activityInfo.packageName,
                            uri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                startActivity(chooser);
            } else {
                startActivity(shareIntent);
            }
        } else {
            // Below API 21 the raw path is sent as a file URI with no permission grant, and the
            // receiver opens the file itself.
            PrintLog("Send image without Fileprovider");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imagePath));

            if (TextUtils.isEmpty(packageName)) {
                startActivity(Intent.createChooser(shareIntent, chooseHeader));
            } else {
                startActivity(shareIntent);
            }
        }
    }

    /**
     * Shares plain text. Unlike ShareImage, it always uses the chooser, and a non-empty
     * packageName narrows the inner intent to that app.
     */
    public void ShareText(String msg, String chooseHeader, String packageName){
        PrintLog("Start Sharing Image");

        if(debug){
            PrintLog("Parameter msg: " + msg);
            PrintLog("Parameter packageName: " + packageName);
            PrintLog("Authority: " + UnityPlayer.currentActivity.getApplication().getBaseContext().getPackageManager());
            PrintLog("PackageName according to Android: " + UnityPlayer.currentActivity.getApplication().getPackageName());
            PrintLog("Contextglobal: " + globalContext.toString());
            PrintLog("Get base context:" + UnityPlayer.currentActivity.getBaseContext().toString());
            PrintLog("Unity activity: " + UnityPlayer.currentActivity.toString());
            PrintLog("Unity activity basecontext: " + UnityPlayer.currentActivity.getBaseContext().toString());
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        if (!TextUtils.isEmpty(msg)) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
        }
        if (!TextUtils.isEmpty(packageName)) {
            shareIntent.setPackage(packageName);
        }

        startActivity(Intent.createChooser(shareIntent, chooseHeader));
    }

    /**
     * Opens an email composer; below API 21 it does nothing. Address, subject, body and attachment
     * are each added only when non-empty.
     */
    public void ShareToEmail(String address, String subject, String body, String imagePath, String title){

        PrintLog("Starting sharing image via email: " + imagePath);
        if(Build.VERSION.SDK_INT >= 21){
            if (debug) {
                PrintLog("Authority: " + UnityPlayer.currentActivity.getApplication().getBaseContext().getPackageManager());
                PrintLog("PackageName: " + UnityPlayer.currentActivity.getApplication().getPackageName());
                PrintLog("Contextglobal: " + globalContext.toString());
                PrintLog("Get base context:" + UnityPlayer.currentActivity.getBaseContext().toString());
                PrintLog("Unity activity: " + UnityPlayer.currentActivity.toString());
                PrintLog("Unity activity basecontext: " + UnityPlayer.currentActivity.getBaseContext().toString());
                PrintLog("imagePath: " + imagePath);
            }

            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            emailIntent.setType("message/rfc822");
            // The mailto selector limits matching to apps that handle email addresses, while the
            // outer ACTION_SEND still carries the extras and attachment.
            emailIntent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));

            if(!TextUtils.isEmpty(address)){
                // EXTRA_EMAIL takes an array of recipients, so the single address is wrapped in
                // one.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
            }

            if(!TextUtils.isEmpty(subject)){
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            if(!TextUtils.isEmpty(body)){
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            }

            if(!TextUtils.isEmpty(imagePath)){
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                File media = new File(imagePath);
                // This uses the same provider authority as ShareImage, so the attachment must lie
                // under the same configured paths or getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(UnityPlayer.currentActivity,  UnityPlayer.currentActivity.getApplication().getPackageName() + ".provider", media);
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            }

            // The title becomes the chooser header; a null or empty title is passed through
            // unchanged.
            startActivity(Intent.createChooser(emailIntent, title));
        }
    }
}

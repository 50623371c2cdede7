/*
 * Lets Unity schedule, cancel and read back local notifications. InitiatePlugin attaches a
 * headless fragment, and its onCreate stores the application context in globalContext. Scheduling
 * and cancelling go through WorkManager with that context and are skipped, with only a log line,
 * until it is set. SetScheduledLocalNotification packs every field under the KEY_ constants into
 * Data for LocalNotificationWorker. A tap is recorded in static fields through
 * SetLocalNotificationClickResult; Unity reads them with the getters and resets them with
 * ClearReceivedNotificationData.
 */
package com.welrobex.androidtools;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;

public class LocalNotifications extends Fragment {
    public static final String TAG = "UnityMonkeysNotif";
    public static final String LOGGINGPREFIX = "Notification: ";
    public static boolean debug = false;

    static public LocalNotifications instance;
    String gameObjectName;

    /**
     * These keys are shared by the Data built here, the worker that reads it and the broadcast
     * intent extras, so all three stay in step through these constants.
     */
    public static final String KEY_NOTIFICATION_CHANNEL_ID = "ChannelId";
    public static final String KEY_NOTIFICATION_CHANNEL_NAME = "ChannelName";
    public static final String KEY_NOTIFICATION_CHANNEL_DESCRIPTION = "ChannelDesc";

    public static final String KEY_NOTIFICATION_TYPE = "NotificationType";
    public static final String KEY_NOTIFICATION_RETURN_VALUE = "NotificationTypeValue";
    public static final String KEY_NOTIFICATION_TITLE = "NotificationTitle";
    public static final String KEY_NOTIFICATION_DESC = "NotificationDesc";
    public static final String KEY_NOTIFICATION_LONGDESC = "NotificationLongDesc";
    public static final String KEY_NOTIFICATION_IMPORTANCE = "NotificationImportance";
    public static final String KEY_NOTIFICATION_ID = "NotificationId";
    public static final String KEY_NOTIFICATION_LARGEICON = "NotificationLargeIcon";

    /**
     * Hold the last tapped notification as written by the receiver, with -1 and null meaning no
     * tap since start or since the last clear. A later tap overwrites one Unity has not read yet.
     */
    public static String notificationReturnValue = null;
    public static int notificationId = -1;
    /**
     * Static so the static remove methods can reach WorkManager without the fragment instance.
     */
    public static Context globalContext = null;

    public static void InitiatePlugin(final String gameObjectName, boolean showDebugLogs) {
        debug = showDebugLogs;

        PrintLog("Start LocalNotification activity (fragment)");

        // Attach this headless fragment to the Unity activity
        instance = new LocalNotifications();
        instance.gameObjectName = gameObjectName;
        // commit is asynchronous, so globalContext stays null until this fragment's onCreate runs,
        // and scheduling or removal calls made before then are skipped.
        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, TAG).commit();
    }

    public static int GetNotificationId() {
        return notificationId;
    }

    public static String GetNotificationReturnValue() {
        return notificationReturnValue;
    }

    public static void ClearReceivedNotificationData() {
        notificationReturnValue = null;
        notificationId = -1;
    }

    private static void PrintLog(String message) {
        if(debug) {
            Log.d(TAG, LOGGINGPREFIX + message);
        }
    }

    /**
     * notificationDelaytime is in seconds. notificationName becomes the work tag used by
     * RemoveNotificationsWithTag, so several requests can share a tag and are then cancelled
     * together.
     */
    public void SetScheduledLocalNotification(int notificationDelaytime, int notificationId, String notificationName,
                                              String notificationReturnValue, String notificationType,
                                              String notificationChannelId, String notificationChannelName,
                                              String notificationChannelDesc, String notificationTitle,
                                              String notificationDesc, String notificationLongDesc,
                                              String notificationLargeIcon, int notificationImportance
    ) {
        if(debug) {
            PrintLog("Input CHANNEL_ID: " + notificationChannelId);
            PrintLog("Delay in seconds: " + notificationDelaytime);
            PrintLog("Notification TAG: " + notificationName);
            PrintLog("Notification ID: " + notificationId);
            PrintLog("Notification Title: " + notificationTitle);
            PrintLog("Notification Desc: " + notificationLongDesc);
            PrintLog("Notification ReturnValue: " + notificationReturnValue);
            PrintLog("Notification Importance: " + notificationImportance);
        }

        // Create the input data using an instance of the builder
        Data inputData = new Data.Builder()
                .putString(KEY_NOTIFICATION_CHANNEL_ID, notificationChannelId)
                .putString(KEY_NOTIFICATION_CHANNEL_NAME, notificationChannelName)
                .putString(KEY_NOTIFICATION_CHANNEL_DESCRIPTION, notificationChannelDesc)
                .putString(KEY_NOTIFICATION_TYPE, notificationType)
                .putString(KEY_NOTIFICATION_RETURN_VALUE, notificationReturnValue)
                .putString(KEY_NOTIFICATION_TITLE, notificationTitle)
                .putString(KEY_NOTIFICATION_DESC, notificationDesc)
                .putString(KEY_NOTIFICATION_LONGDESC, notificationLongDesc)
                .putInt(KEY_NOTIFICATION_ID, notificationId)
                .putString(KEY_NOTIFICATION_LARGEICON, notificationLargeIcon)
                .putInt(KEY_NOTIFICATION_IMPORTANCE, notificationImportance)
                .build();

        // Create a work request using an instance of the builder.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LocalNotificationWorker.class)
                .setInputData(inputData)
                .setInitialDelay(notificationDelaytime, TimeUnit.SECONDS)
                .addTag(notificationName)
                .build();

        // Enqueue the work.
        if(globalContext == null) {
            PrintLog("globalContext null: notifications not set");
        }
        else {
            // Each call enqueues separate work, so scheduling the same id twice posts twice, and
            // the later notification replaces the earlier one on screen.
            WorkManager.getInstance(globalContext).enqueue(request);
        }
    }


    public static void SetLocalNotificationClickResult(int clickId, String returnValue) {
        Log.d(TAG, "Set Click result: returnValue: " + returnValue);
        notificationId = clickId;
        notificationReturnValue = returnValue;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        if(UnityPlayer.currentActivity != null) {
            // The application context is kept instead of the activity, so it stays usable after
            // the Unity activity goes away.
            globalContext = UnityPlayer.currentActivity.getApplicationContext();
        }
        PrintLog("LocalNotification activity created");
    }

    public static void RemoveAllNotifications() {
        if(globalContext == null) {
            PrintLog("globalContext null: not removed all notifications");
        }
        else {
            // Cancels work that has not yet run; notifications already on screen stay.
            WorkManager.getInstance(globalContext).cancelAllWork();
        }
    }

    public static void RemoveNotificationsWithTag(String tagName) {
        if(globalContext == null) {
            PrintLog("globalContext null: not removed:" + tagName);
        }
        else {
            WorkManager.getInstance(globalContext).cancelAllWorkByTag(tagName);
        }
    }
}

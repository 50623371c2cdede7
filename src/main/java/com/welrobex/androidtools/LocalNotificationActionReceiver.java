/*
 * Handles taps on notifications posted by LocalNotificationWorker. It copies the notification id
 * and return value from the intent into static fields of LocalNotifications, where Unity can poll
 * them, then brings the app's launch activity to the front.
 */
package com.welrobex.androidtools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LocalNotificationActionReceiver extends BroadcastReceiver {

    /**
     * Start main activity.
     */
    private void StartUnity(Context context) {
        String packageName = context.getApplicationContext().getPackageName();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        // NEW_TASK is required when starting an activity from a receiver's context, and
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }

    /**
     * Directly called by the triggered intent.
     */
    public void onReceive(Context context, Intent intent) {
        int notificationId = intent.getIntExtra(LocalNotifications.KEY_NOTIFICATION_ID, 0);
        String notificationReturnValue = intent.getStringExtra(LocalNotifications.KEY_NOTIFICATION_RETURN_VALUE);
        String notificationType = intent.getStringExtra(LocalNotifications.KEY_NOTIFICATION_TYPE);

        Log.d(LocalNotifications.TAG, "Received a click ID: " + notificationId);
        Log.d(LocalNotifications.TAG, "Received a click: TypeValue: " + notificationReturnValue);
        Log.d(LocalNotifications.TAG, "Received a click: Type: " + notificationType);

        // The id defaults to 0 here when the extra is missing.
        LocalNotifications.SetLocalNotificationClickResult(notificationId, notificationReturnValue);
        StartUnity(context);
    }

}

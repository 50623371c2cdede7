/*
 * Runs as delayed WorkManager work to post one local notification built entirely from the input
 * Data that LocalNotifications writes. It clears the app's existing notifications, creates the
 * channel on API 26 and later, and attaches a broadcast PendingIntent that routes a tap to
 * LocalNotificationActionReceiver with the id, type and return value. Below API 26 the channel
 * importance is mapped onto the older per-notification priority instead. doWork always reports
 * success.
 */
package com.welrobex.androidtools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.Data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class LocalNotificationWorker extends Worker {
    public static String TAG = "NotifyWorker";

    public LocalNotificationWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    private void DisplayNotification(Data data) {
        // Receives the input from WorkData
        if(getApplicationContext() != null) {
            Context context = getApplicationContext();

            Log.d(TAG, "Remove previous notifications");

            // cancelAll removes every earlier notification from this app before the new one is
            // posted, so at most one of them is visible at a time.
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            //Remove existing (previous) notifications
            notificationManager.cancelAll();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "Create notificationChannel");
                // Creating a channel with an id that already exists updates its name and
                // description, but the system keeps the importance the channel had when it was
                // first created.
                NotificationChannel serviceChannel = new NotificationChannel(
                        data.getString(LocalNotifications.KEY_NOTIFICATION_CHANNEL_ID),
                        data.getString(LocalNotifications.KEY_NOTIFICATION_CHANNEL_NAME),
                        data.getInt(LocalNotifications.KEY_NOTIFICATION_IMPORTANCE,NotificationManager.IMPORTANCE_DEFAULT)
                );

                serviceChannel.setDescription(data.getString(LocalNotifications.KEY_NOTIFICATION_CHANNEL_DESCRIPTION));

                notificationManager.createNotificationChannel(serviceChannel);
            }

            Intent broadcastIntent;

            Log.d(TAG, "Add notification: " + LocalNotifications.KEY_NOTIFICATION_ID);
            broadcastIntent = new Intent(context, LocalNotificationActionReceiver.class);

            broadcastIntent.putExtra(LocalNotifications.KEY_NOTIFICATION_TYPE,data.getString(LocalNotifications.KEY_NOTIFICATION_TYPE));
            broadcastIntent.putExtra(LocalNotifications.KEY_NOTIFICATION_RETURN_VALUE,data.getString(LocalNotifications.KEY_NOTIFICATION_RETURN_VALUE));
            // If the id key is absent this extra is -1, while notify below falls back to 0 for the
            // same missing key.
            broadcastIntent.putExtra(LocalNotifications.KEY_NOTIFICATION_ID,data.getInt(LocalNotifications.KEY_NOTIFICATION_ID,-1));

            int intentFlags;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intentFlags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            }
            else {
                intentFlags = PendingIntent.FLAG_CANCEL_CURRENT;
            }

            // With request code 0, each new intent differs from the last only in its extras, so it
            // matches the previous PendingIntent. FLAG_CANCEL_CURRENT then replaces that one, and
            // a tap carries this notification's extras. FLAG_IMMUTABLE is added only on API 23 and
            // later.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0,broadcastIntent,intentFlags);


            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, data.getString(LocalNotifications.KEY_NOTIFICATION_CHANNEL_ID))
                            .setSmallIcon(R.drawable.notificationpalettewhite)
                            .setContentTitle(data.getString(LocalNotifications.KEY_NOTIFICATION_TITLE))
                            .setContentText(data.getString(LocalNotifications.KEY_NOTIFICATION_DESC))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(data.getString(LocalNotifications.KEY_NOTIFICATION_LONGDESC)))
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true);//autoCancel

            // For example, IMPORTANCE_NONE or IMPORTANCE_UNSPECIFIED falls through to
            // PRIORITY_MIN, so the notification still shows on older versions; an unknown value
            // leaves the builder's default priority.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { // Below API level 26
                int notificationImportance = data.getInt(LocalNotifications.KEY_NOTIFICATION_IMPORTANCE,NotificationManager.IMPORTANCE_DEFAULT);

                switch (notificationImportance) {
                    case NotificationManager.IMPORTANCE_UNSPECIFIED: //This value is for user preference value, not for developer
                    case NotificationManager.IMPORTANCE_NONE: //This value is for user preference value, not for developer
                        //This is not valid for API < 26 (this will result of not displaying notification) so go down
                    case NotificationManager.IMPORTANCE_MIN:
                        builder.setPriority(Notification.PRIORITY_MIN);
                        break;
                    case NotificationManager.IMPORTANCE_LOW:
                        builder.setPriority(Notification.PRIORITY_LOW);
                        break;
                    case NotificationManager.IMPORTANCE_DEFAULT:
                        builder.setPriority(Notification.PRIORITY_DEFAULT);
                        break;
                    case NotificationManager.IMPORTANCE_HIGH:
                        builder.setPriority(Notification.PRIORITY_HIGH);
                        break;
                    case NotificationManager.IMPORTANCE_MAX:
                        builder.setPriority(Notification.PRIORITY_MAX);
                        break;
                    default:
                }
            }

            // The large icon is given as a file path; a missing or undecodable file leaves the
            // notification without a large icon and does not stop it from being posted.
            String notificationLargeIcon = data.getString(LocalNotifications.KEY_NOTIFICATION_LARGEICON);
            if (notificationLargeIcon != null && !notificationLargeIcon.isEmpty()) {
                File bmpFile = new File(notificationLargeIcon);

                Bitmap bmp = null;
                BitmapFactory.Options options = new BitmapFactory.Options();

                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                try {
                    bmp = BitmapFactory.decodeStream(new FileInputStream(bmpFile), null, options);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                if (bmp != null) {
                    builder.setLargeIcon(bmp);
                }
            }


            // Posting with the id of a notification still on screen replaces it.
            NotificationManagerCompat.from(context).notify(data.getInt(LocalNotifications.KEY_NOTIFICATION_ID,0), builder.build());

            Log.d(TAG, "Notication activated: " + data.getString(LocalNotifications.KEY_NOTIFICATION_RETURN_VALUE));
        }
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Success is returned even when there was no application context and nothing was shown.
        DisplayNotification(getInputData());

        // Return an appropriate ListenableWorker result, depending on the result
        // of the operation
        return ListenableWorker.Result.success();
    }
}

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

import androidx.core.app.f;
import androidx.core.app.i;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.e;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class LocalNotificationWorker extends Worker {
    public static String TAG = "NotifyWorker";

    public LocalNotificationWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    private void DisplayNotification(e data) {
        // Receives the input from WorkData
        if(UnityPlayer.currentActivity != null && UnityPlayer.currentActivity.getApplicationContext() != null) {
            Context context = UnityPlayer.currentActivity.getApplicationContext();

            Log.d(TAG, "Remove previous notifications");

            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            //Remove existing (previous) notifications
            notificationManager.cancelAll();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "Create notificationChannel");
                NotificationChannel serviceChannel = new NotificationChannel(
                        data.a(LocalNotifications.KEY_NOTIFICATION_CHANNEL_ID),
                        data.a(LocalNotifications.KEY_NOTIFICATION_CHANNEL_NAME),
                        data.a(LocalNotifications.KEY_NOTIFICATION_IMPORTANCE,3)
                );

                serviceChannel.setDescription(data.a(LocalNotifications.KEY_NOTIFICATION_CHANNEL_DESCRIPTION));

                notificationManager.createNotificationChannel(serviceChannel);
            }

            Intent broadcastIntent;

            Log.d(TAG, "Add notification: " + LocalNotifications.KEY_NOTIFICATION_ID);
            broadcastIntent = new Intent(context, LocalNotificationActionReceiver.class);

            broadcastIntent.putExtra(LocalNotifications.KEY_NOTIFICATION_TYPE,data.a(LocalNotifications.KEY_NOTIFICATION_TYPE));
            broadcastIntent.putExtra(LocalNotifications.KEY_NOTIFICATION_RETURN_VALUE,data.a(LocalNotifications.KEY_NOTIFICATION_RETURN_VALUE));
            broadcastIntent.putExtra(LocalNotifications.KEY_NOTIFICATION_ID,data.a(LocalNotifications.KEY_NOTIFICATION_ID,-1));

            int intentFlags;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intentFlags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            }
            else {
                intentFlags = PendingIntent.FLAG_CANCEL_CURRENT;
            }

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0,broadcastIntent,intentFlags);


            f.e builder =
                    new f.e(context, data.a(LocalNotifications.KEY_NOTIFICATION_CHANNEL_ID))
                            .a(R.drawable.notificationpalettewhite)
                            .a((CharSequence) data.a(LocalNotifications.KEY_NOTIFICATION_TITLE))
                            .b(data.a(LocalNotifications.KEY_NOTIFICATION_DESC))
                            .a(new f.c()
                                    .a(data.a(LocalNotifications.KEY_NOTIFICATION_LONGDESC)))
                            .a(pendingIntent)
                            .b(true);//autoCancel

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { // Below API level 26
                int notificationImportance = data.a(LocalNotifications.KEY_NOTIFICATION_IMPORTANCE,3);

                switch (notificationImportance) {
                    case NotificationManager.IMPORTANCE_UNSPECIFIED: //This value is for user preference value, not for developer
                    case NotificationManager.IMPORTANCE_NONE: //This value is for user preference value, not for developer
                        //This is not valid for API < 26 (this will result of not displaying notification) so go down
                    case NotificationManager.IMPORTANCE_MIN:
                        builder.d(Notification.PRIORITY_MIN);
                        break;
                    case NotificationManager.IMPORTANCE_LOW:
                        builder.d(Notification.PRIORITY_LOW);
                        break;
                    case NotificationManager.IMPORTANCE_DEFAULT:
                        builder.d(Notification.PRIORITY_DEFAULT);
                        break;
                    case NotificationManager.IMPORTANCE_HIGH:
                        builder.d(Notification.PRIORITY_HIGH);
                        break;
                    case NotificationManager.IMPORTANCE_MAX:
                        builder.d(Notification.PRIORITY_MAX);
                        break;
                    default:
                }
            }

            String notificationLargeIcon = data.a(LocalNotifications.KEY_NOTIFICATION_LARGEICON);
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
                    builder.a(bmp);
                }
            }


            i.a(context).a(data.a(LocalNotifications.KEY_NOTIFICATION_ID,0), builder.b());

            Log.d(TAG, "Notication activated: " + data.a(LocalNotifications.KEY_NOTIFICATION_RETURN_VALUE));
        }
    }

    @Override
    public ListenableWorker.a doWork() {
        DisplayNotification(getInputData());

        // Return an appropriate ListenableWorker result, depending on the result
        // of the operation
        return ListenableWorker.a.a();
    }
}

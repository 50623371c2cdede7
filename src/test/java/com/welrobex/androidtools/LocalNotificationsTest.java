/*
 * Tests scheduled local notifications end to end, with the scheduling carried by WorkManager and
 * the notifications posted to the shadow NotificationManager. Tests wait on WorkManager's task
 * thread after each enqueue or cancel, advance the main looper's clock past a delay, then run the
 * main looper until a notification shows or a bound passes. A tap on a notification is a broadcast
 * whose extras the plugin keeps for the game to read.
 */
package com.welrobex.androidtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    private Application app;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void startGame() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The game's merged manifest starts WorkManager (androidx.startup); Robolectric starts no providers,
        // and WorkManager keeps its instance in a static field: each test gets its own, for its own app.
        Configuration configuration = new Configuration.Builder().build();
        // Must come before the game and plugin start, so whatever they fetch from WorkManager is
        // this test's instance.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
        UnityGame.start();
        LocalNotifications.InitiatePlugin("MonkeyTools", true);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Fills every other argument from the id, e.g. id 7 gives return value reward-7 and title
     * Title 7; the type is daily and the channel is channel, Rewards, Daily rewards at high
     * importance.
     */
    private void schedule(int delaySeconds, int id, String tag, String largeIcon) {
        LocalNotifications.instance.SetScheduledLocalNotification(delaySeconds, id, tag, "reward-" + id, "daily",
                "channel", "Rewards", "Daily rewards", "Title " + id, "Text " + id, "Long text " + id,
                largeIcon, NotificationManager.IMPORTANCE_HIGH);
    }

    /** Waits, with a bound, until WorkManager's serial task thread has done what it was given (enqueue, cancel). */
    private void awaitWorkManager() throws Exception {
        // The empty tag matches no work; only the future's completion matters, and after 5 seconds
        // get throws TimeoutException.
        WorkManager.getInstance(app).getWorkInfosByTag("").get(5, TimeUnit.SECONDS);
    }

    /** Runs the main looper while WorkManager's threads work, until a notification shows or a bound passes. */
    private void runWork() throws InterruptedException {
        for (int i = 0; i < 100 && notifications.size() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The extra sleep and idle let a worker still running finish, so a count checked
        // afterwards is settled; when nothing should show, the loop uses its full 5 seconds.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
    }

    private Notification scheduleAndShow(int delaySeconds, int id, String largeIcon) throws Exception {
        schedule(delaySeconds, id, "tag" + id, largeIcon);
        awaitWorkManager();
        // Moves the clock to one second short of the delay, e.g. 59 s of 60, when nothing may show
        // yet.
        ShadowLooper.idleMainLooper(delaySeconds - 1, TimeUnit.SECONDS);
        runWork();
        assertEquals(0, notifications.size());

        // Two more seconds reach delay + 1, e.g. 61 s, when exactly one notification must be found
        // by its id.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        runWork();
        assertEquals(1, notifications.size());
        return notifications.getNotification(id);
    }

    @Test
    public void scheduledNotificationIsShownAfterItsDelay() throws Exception {
        // An 8 × 8 PNG so the large-icon path points at a real image.
        File icon = new File(app.getFilesDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Notification notification = scheduleAndShow(60, 7, icon.getAbsolutePath());

        assertNotNull(notification);
        assertEquals("Title 7", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text 7", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Long text 7", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNotNull(notification.getLargeIcon());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        NotificationChannel channel = manager.getNotificationChannel("channel");
        assertEquals("Rewards", channel.getName().toString());
        assertEquals("Daily rewards", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

        // The tap is a broadcast to the plugin's action receiver carrying type, return value and
        // id.
        ShadowPendingIntent tap = shadowOf(notification.contentIntent);
        assertTrue(tap.isBroadcast());
        Intent broadcast = tap.getSavedIntent();
        assertEquals(LocalNotificationActionReceiver.class.getName(), broadcast.getComponent().getClassName());
        assertEquals("daily", broadcast.getStringExtra(LocalNotifications.KEY_NOTIFICATION_TYPE));
        assertEquals("reward-7", broadcast.getStringExtra(LocalNotifications.KEY_NOTIFICATION_RETURN_VALUE));
        assertEquals(7, broadcast.getIntExtra(LocalNotifications.KEY_NOTIFICATION_ID, 0));
    }

    @Test
    public void notificationIsShownAfterTheGameIsGone() throws Exception {
        schedule(5, 9, "tag9", null);
        awaitWorkManager();
        // Scheduled before UnityGame.install(); notification 9 must still show once 6 s pass its 5
        // s delay.
        UnityGame.install();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        runWork();
        assertNotNull(notifications.getNotification(9));
    }

    @Test
    public void tapGivesIdAndReturnValueAndBringsGameBack() throws Exception {
        Notification notification = scheduleAndShow(5, 3, null);

        notification.contentIntent.send();
        // Idling delivers the broadcast, after which the id and return value are readable and the
        // game activity has been started.
        ShadowLooper.idleMainLooper();

        assertEquals(3, LocalNotifications.GetNotificationId());
        assertEquals("reward-3", LocalNotifications.GetNotificationReturnValue());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());

        // After clearing, the id reads -1 and the return value null, the values meaning no tap.
        LocalNotifications.ClearReceivedNotificationData();
        assertEquals(-1, LocalNotifications.GetNotificationId());
        assertNull(LocalNotifications.GetNotificationReturnValue());
    }

    @Test
    public void removedNotificationsAreNotShown() throws Exception {
        schedule(10, 1, "first", null);
        schedule(10, 2, "second", null);
        awaitWorkManager();
        // Awaited so the cancel has run before the clock moves past both delays.
        LocalNotifications.RemoveNotificationsWithTag("first");
        awaitWorkManager();
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        runWork();
        assertEquals(1, notifications.size());
        assertNotNull(notifications.getNotification(2));

        // Clears shown notifications so the count below only sees the third schedule.
        manager.cancelAll();
        schedule(10, 4, "third", null);
        awaitWorkManager();
        LocalNotifications.RemoveAllNotifications();
        awaitWorkManager();
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        runWork();
        assertEquals(0, notifications.size());
    }
}

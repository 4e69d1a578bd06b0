/*
 * Checks three things. The messaging service logs what it receives. NotificationUtils either posts
 * a notification or starts the given intent, depending on the importance the ActivityManager
 * reports for the app's own process. Tracker writes its events to the FirebaseAnalytics log tag
 * and takes ANDROID_ID as its client id. The tests observe results through Robolectric shadows:
 * the captured log, the notification manager and the started activities. Tracker keeps its state
 * in a static field, which one test clears by reflection.
 */
package com.lantavan.lantavan.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.lantavan.lantavan.AppTestCase;
import com.lantavan.lantavan.util.Tracker;
import com.lantavan.lantavan.view.MainActivity;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Push messages and notifications, and the tracking that reaches the analytics stand-in. */
public class PushAndTrackerTest extends AppTestCase {

    /**
     * Scans the log entries Robolectric captured for the tag and returns true when any message
     * contains the text. A partial match is enough, so the assertions can ignore prefixes and the
     * surrounding formatting.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void messagingServiceTakesAMessageAndAToken() {
        // create() runs onCreate, which puts the service in the state it would be in when messages
        // arrive.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage("sender-1", Collections.singletonMap("uri", "lantavan://x"),
                new RemoteMessage.Notification("Paris - Lyon from 19 EUR")));
        service.onNewToken("token-1");
        assertTrue(logged(MyFirebaseMessagingService.TAG, "From: sender-1"));
        // The data map appears in its toString form, and with a single entry its order cannot
        // vary.
        assertTrue(logged(MyFirebaseMessagingService.TAG, "{uri=lantavan://x}"));
        assertTrue(logged(MyFirebaseMessagingService.TAG, "Body: Paris - Lyon from 19 EUR"));
        assertTrue(logged(MyFirebaseMessagingService.TAG, "Refreshed token received"));
    }

    /**
     * Registers one running process, for the app's own package, at the given importance, so any
     * code that reads the running processes sees the app at that level.
     */
    private static Application appWithImportance(int importance) {
        Application app = RuntimeEnvironment.getApplication();
        // The process runs under the app's package name, with pid 1 and a package list that holds
        // only that same package.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        return app;
    }

    @Test
    public void inTheBackgroundAMessageIsANotification() {
        // At IMPORTANCE_CACHED the app counts as not in the foreground, so the message should
        // become a notification.
        Application app = appWithImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        new NotificationUtils(app).showNotificationMessage("Lantavan", "New offers", new Intent(app, MainActivity.class));
        // The notification is looked up under id 100, the id this test expects it to be posted
        // with.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        assertEquals("New offers", shadowOf(notification).getContentText().toString());
        // Null shows that the background path started no activity in addition to notifying.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void inTheForegroundAMessageStartsItsIntent() {
        Application app = appWithImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        new NotificationUtils(app).showNotificationMessage("Lantavan", "New offers", new Intent(app, MainActivity.class));
        // In the foreground the given intent is started directly, with the message text placed in
        // its "message" extra.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("New offers", started.getStringExtra("message"));
        // Zero notifications means the foreground path posts nothing.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void trackingReachesAnalyticsAndTheIdFallsBackToAndroidId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's secure settings are given a known ANDROID_ID, so the fallback value can be
        // compared exactly.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-42");
        // the tracker is static: forget the one an earlier test made, so that this one fetches the id again
        Field tracker = Tracker.class.getDeclaredField("mTracker");
        tracker.setAccessible(true);
        tracker.set(null, null);
        Tracker.trackTapOnHistory();
        // The event name and its label are checked separately, because each may appear in a
        // different part of the logged message.
        assertTrue(logged("FirebaseAnalytics", "event Historique de recherche"));
        assertTrue(logged("FirebaseAnalytics", "Recherche depuis historique"));
        // The client id is checked only through idleUntil, so it may be set after
        // trackTapOnHistory has already returned.
        assertTrue(idleUntil(() -> "android-id-42".equals(Tracker.getGoogleAnalyticsClientId())));
    }
}

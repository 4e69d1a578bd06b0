/*
 * Delivers a message in one of two ways depending on whether the app is in the foreground. An
 * empty message is dropped. In the background, a system notification is built whose tap launches
 * the given intent. In the foreground, the intent is started directly with the title and message
 * added as extras. isAppIsInBackground decides the branch using process importance on newer
 * Android versions and the top running task on older ones. showNotificationMessage uses the
 * context given to the second constructor; the no-argument one leaves it null.
 */
package com.lantavan.lantavan.notification;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.lantavan.lantavan.R;

import java.util.List;

public class NotificationUtils {

    private String TAG = "NotificationUtils";

    private Context mContext;

    /**
     * Push payload keys, with the same string values as the constants in
     * MyFirebaseMessagingService.
     */
    public static final String PUSH_FIELD_ALERT = "alert";
    public static final String PUSH_FIELD_TRACKING = "tracking";
    public static final String PUSH_FIELD_TRACKING_CATEGORY = "category";
    public static final String PUSH_FIELD_TRACKING_ACTION = "action";
    public static final String PUSH_FIELD_TRACKING_LABEL = "label";
    public static final String PUSH_FIELD_TRACKING_VALUE = "value";
    public static final String PUSH_FIELD_URI = "uri";
    public static final String PUSH_FIELD_ANDROID_SHOW_NOTIFICATION = "android_show_notification";

    public NotificationUtils() {
    }

    public NotificationUtils(Context mContext) {
        this.mContext = mContext;
    }

    public void showNotificationMessage(final String title, final String message, final Intent intent) {

        if (TextUtils.isEmpty(message))
            return;

        if (isAppIsInBackground(mContext)) {
            // Request code 0 is shared by every call. FLAG_CANCEL_CURRENT cancels any earlier
            // pending intent with that code, so the new intent and its extras are the ones
            // delivered.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            Notification notification = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(title)
                    .setWhen(0)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setStyle(inboxStyle)
                    .setContentIntent(resultPendingIntent)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher))
                    .setContentText(message)
                    .build();
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 100 means each new notification replaces the previous one instead of
            // stacking.
            notificationManager.notify(100, notification);

        } else {
            // app is in foreground, open the target activity directly
            intent.putExtra("title", title);
            intent.putExtra("message", message);

            // NEW_TASK lets the activity start from a context that may not be an activity;
            // SINGLE_TOP reuses the target if it is already on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    public static boolean isAppIsInBackground(Context context) {

        boolean isInBackground = true;
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Above KITKAT_WATCH, getRunningTasks is deprecated, so foreground is detected from
        // running process importance instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
            // The flag is cleared if any foreground process lists this app's package; otherwise
            // the app counts as in the background.
            for(ActivityManager.RunningAppProcessInfo processInfo : processes) {
                if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String process: processInfo.pkgList)
                    {
                        if(process.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }

        } else {
            // Older path: the app is in the foreground only when the top activity of the most
            // recent task belongs to this package.
            List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(1);
            ComponentName componentInfo = tasks.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                isInBackground = false;
            }
        }

        return isInBackground;
    }

}

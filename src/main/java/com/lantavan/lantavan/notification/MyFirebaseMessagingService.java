package com.lantavan.lantavan.notification;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Entry point for Firebase Cloud Messaging. Incoming messages are only logged; nothing here builds
 * a notification or reads the PUSH_FIELD_* keys.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static final String TAG = "MyFirebaseMessagingSer";

    /**
     * These keys are also declared in NotificationUtils. Both lists have to stay in step.
     */
    public static final String PUSH_FIELD_ALERT = "alert";
    public static final String PUSH_FIELD_TRACKING = "tracking";
    public static final String PUSH_FIELD_TRACKING_CATEGORY = "category";
    public static final String PUSH_FIELD_TRACKING_ACTION = "action";
    public static final String PUSH_FIELD_TRACKING_LABEL = "label";
    public static final String PUSH_FIELD_TRACKING_VALUE = "value";
    public static final String PUSH_FIELD_URI = "uri";
    public static final String PUSH_FIELD_ANDROID_SHOW_NOTIFICATION = "android_show_notification";
    public static final String USER_PROPERTY_MARKET = "market";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Called when the registration token is generated or updated.
     */
    @Override
    public void onNewToken(String token) {
        // The token itself is neither logged nor stored.
        Log.d(TAG, "Refreshed token received");
    }
}

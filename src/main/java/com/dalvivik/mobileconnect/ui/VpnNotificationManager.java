package com.dalvivik.mobileconnect.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.db.NotificationTable;
import com.dalvivik.mobileconnect.util.Util;

/**
 * A singleton that manages notifications for VPN connection status events.
 */
public class VpnNotificationManager {
    /**
     * One fixed ID plus cancelAll means only the most recent event is ever shown.
     */
    private static final int NOTIFICATION_ID = 1;
    private static VpnNotificationManager mInstance = null;

    /**
     * Values stored in the "type" column of the notification table.
     */
    public static final int INFO    = 0;
    public static final int WARN    = 1;
    public static final int ERROR   = 2;

    private Context mAppContext;

    /**
     * Lazy, unsynchronized singleton. setAppContext must run before notify, because every path
     * dereferences mAppContext.
     */
    public static VpnNotificationManager getInstance() {

        if (mInstance == null) {
            mInstance = new VpnNotificationManager();
        }

        return mInstance;
    }

    public void setAppContext(Context appContext) {
        mAppContext = appContext;
    }

    /**
     * Stores the notification and shows it if notifications are enabled.
     * @param type       notification type definitions.
     * @param timestamp  time of the event
     * @param title      notification title
     * @param msg        notification message
     */
    public void notify(final int type, final long timestamp, final String title, final String msg) {
        // Every event is recorded, even when notifications are turned off. The insert runs
        // asynchronously, so it may finish after the notification appears.
        addNotification(type, timestamp, msg);

        if (Util.showNotifications(mAppContext)) {
            showNotification(title, msg);
        }
    }

    /**
     * Add notifications to database.
     * @param type       notification type definitions.
     * @param timestamp  time of the event
     * @param msg        notification message
     */
    private void addNotification(final int type, final long timestamp, final String msg) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ContentResolver cr = mAppContext.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("type", type);
                values.put("timestamp", timestamp);
                values.put("message", msg);
                cr.insert(NotificationTable.CONTENT_URI, values);
                return null;
            }
        } .execute();
    }

    /**
     * Show notification
     * @param title notification title, if it's not set, use the product name as a default title.
     * @param msg   notification message
     */
    private void showNotification(final String title, final String msg) {
        String notifyTitle;

        // check title.
        if ((title == null) || (title.trim().isEmpty()))
            notifyTitle = mAppContext.getString(R.string.app_name);
        else
            notifyTitle = title;
        // create notification viewer
        Intent viewIntent = new Intent(mAppContext, NotificationsActivity.class);

        // Create the TaskStackBuilder
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mAppContext);

        // Add the intent, which inflates the back stack
        stackBuilder.addParentStack(NotificationsActivity.class);
        stackBuilder.addNextIntent(viewIntent);

        // Get the PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE |
                                                                    PendingIntent.FLAG_UPDATE_CURRENT);

        // Create Notification Channel
        NotificationManager notificationManager =
                                (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists only updates its name and description, so calling
        // this on every notification is allowed. Importance and vibration stay as first created.
        // NotificationChannel needs API 26 or later.
        NotificationChannel notificationChannel = new NotificationChannel(
                "mc_notification_channel_01",
                "Mobile Connect Notifications",
                NotificationManager.IMPORTANCE_LOW );
        // Configure the notification channel.
        notificationChannel.setDescription( "Mobile Connect Notification Channel" );
        notificationChannel.enableVibration( false );
        notificationManager.createNotificationChannel( notificationChannel );

        // create notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mAppContext,
                "mc_notification_channel_01" )
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .setContentText(msg)
                .setContentTitle(notifyTitle)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.notification_icon)
                .setStyle( new NotificationCompat.BigTextStyle().bigText( msg ) );

        // Force old notification expire.
        notificationManager.cancelAll();

        // show notification
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }
}

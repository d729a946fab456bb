package com.zentarix.apps.chugunka;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zentarix.apps.chugunka.activities.NMainScreen;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Every incoming FCM message opens NMainScreen directly and, when it has a notification payload,
 * also posts a notification. Both carry the data payload as string extras.
 */
public class ChFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
	@Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("FCM", "From: " + remoteMessage.getFrom());


        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.i("FCM", "Message data payload: " + remoteMessage.getData());
                handleMessage();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.i("FCM", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // sendNotification reads the notification payload's body, so only a message with a
        // notification payload posts one; a data-only message just opens the main screen below.
        if (remoteMessage.getNotification() != null) {
            sendNotification(remoteMessage);
            remoteMessage.getNotification().getBody();
        }


        // NEW_TASK is required because this activity is started from a service context, not from
        // an activity.
        Intent intent = new Intent(this, NMainScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
        if(remoteMessage.getData().size() > 0)
        {
            // Each data key/value pair becomes a String extra. The payload is a map, so keys never
            // repeat.
            for (Map.Entry<String,String> entry : remoteMessage.getData().entrySet() )
                intent.putExtra(entry.getKey(), entry.getValue());
        }
        startActivity( intent);
    }


    /**
     * Empty: data payloads get no processing beyond being copied into intent extras.
     */
    private void handleMessage() {
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param remoteMessage FCM message body received.
     */
    private void sendNotification(RemoteMessage remoteMessage) {
        String messageBody = remoteMessage.getNotification().getBody();
        Intent intent = new Intent(this, NMainScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if(remoteMessage.getData().size() > 0)
        {
            for (Map.Entry<String,String> entry : remoteMessage.getData().entrySet() )
                intent.putExtra(entry.getKey(), entry.getValue());
        }

        // FLAG_ONE_SHOT lets the pending intent fire at most once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // On Android 8+ a channel with this id must exist, or the notification is not shown.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
				.setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.icon))
				.setContentTitle(getResources().getString(R.string.app_name))
				.setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Fixed ID 0, so each new message replaces the previous notification instead of stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

}

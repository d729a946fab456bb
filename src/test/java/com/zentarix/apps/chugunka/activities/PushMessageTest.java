/*
 * Feeds RemoteMessage objects straight into the messaging service's onMessageReceived and checks
 * the outcome. With a notification body, a notification is posted on the chugunka_messages
 * channel, and its tap intent carries the title. The main screen is started, and opening it leads
 * to the messages list holding the message. A data-only message posts nothing but still starts the
 * main screen with the title.
 */
package com.zentarix.apps.chugunka.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.zentarix.apps.chugunka.ChFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** A pushed message posts a notification, opens the main screen with its data and is listed in Messages. */
public class PushMessageTest extends AppTestBase {

    /** A message from FCM with the title "Новое расписание", the html and, unless null, a notification body. */
    private static void push(String html, String body) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Новое расписание");
        data.put("html", html);
        // The service is created through Robolectric so it has a context, then called directly.
        Robolectric.buildService(ChFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("sender", data, body));
    }

    @Test
    public void pushedMessageIsNotifiedStoredAndListed() throws Exception {
        push("<b>С 1 января</b> поезда ходят иначе", "Расписание изменилось");

        Context app = RuntimeEnvironment.getApplication();
        // Takes the first notification the shadow recorded; get(0) throws if none was posted.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("chugunka_messages", notification.getChannelId());
        // The channel the notification names must also exist.
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("chugunka_messages"));
        assertEquals("Чугунка", shadowOf(notification).getContentTitle());
        assertEquals("Расписание изменилось", shadowOf(notification).getContentText());
        // contentIntent is a PendingIntent, and the intent it wraps carries the message title
        // under "title".
        assertEquals("Новое расписание", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("title"));

        // The service starts the main screen itself, and the application's shadow records that
        // intent.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Built with that intent, the main screen goes on to the messages screen, which next then
        // opens.
        NMainScreen main = Robolectric.buildActivity(NMainScreen.class, opened).setup().get();
        DevMessages messages = next(main);
        ListView list = (ListView) ((ViewGroup) messages.findViewById(android.R.id.content)).getChildAt(0);
        // The list shows the html with its bold tags removed, placed after the title.
        assertEquals("Новое расписание|С 1 января поезда ходят иначе|\n", rows(list));
    }

    @Test
    public void dataOnlyMessageOpensTheMainScreenWithoutANotification() throws Exception {
        push("С 1 января", null);

        Context app = RuntimeEnvironment.getApplication();
        // A null body gives no notification part, so nothing is posted.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        assertEquals("Новое расписание", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("title"));
    }
}

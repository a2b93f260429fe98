/*
 * Checks both sides of push messaging: the JSON that FCMNotification.pushFCMNotification posts to
 * the back end, and what the FirebaseMessaging service logs for each message it receives.
 */
package co.bridera.ness.ness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;

/** Push: FCMNotification sends, the FirebaseMessaging service receives. */
public class FCMNotificationTest extends AppTest {

    @Test
    public void postsOnePushToOneTokenOrToSeveral() throws Exception {
        // A single token goes in the "to" field with high priority; the message is the
        // notification body and the business name travels in the data payload.
        FCMNotification.pushFCMNotification(Collections.singletonList("tokA"), "Your order is ready.", "Joe's", "", "0");
        idleUntil(() -> BackendServer.pushes().size() == 1);
        JSONObject one = new JSONObject(BackendServer.pushes().get(0));
        assertEquals("tokA", one.getString("to"));
        assertEquals("high", one.getString("priority"));
        assertEquals("Your order is ready.", one.getJSONObject("notification").getString("body"));
        assertEquals("Joe's", one.getJSONObject("data").getString("name"));

        // With two tokens the payload uses registration_ids and has no "to"; the fourth argument
        // appears as the data id.
        FCMNotification.pushFCMNotification(Arrays.asList("tokA", "tokB"), "Closing soon.", "Joe's", "o1", "1");
        // Waits for the second post, since back-end calls run off the main thread.
        idleUntil(() -> BackendServer.pushes().size() == 2);
        JSONObject several = new JSONObject(BackendServer.pushes().get(1));
        assertFalse(several.has("to"));
        assertEquals("[\"tokA\",\"tokB\"]", several.getJSONArray("registration_ids").toString());
        assertEquals("o1", several.getJSONObject("data").getString("id"));
    }

    @Test
    public void theServiceLogsEachReceivedMessage() {
        FirebaseMessaging service = Robolectric.setupService(FirebaseMessaging.class);
        service.onMessageReceived(new RemoteMessage("sender1", "Your order is ready."));
        // A message without a notification body logs only its sender, so two messages give three
        // log lines.
        service.onMessageReceived(new RemoteMessage("sender2", null));
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FCM Service")) logged.add(item.msg);
        assertEquals(Arrays.asList("From: sender1", "Notification Message Body: Your order is ready.", "From: sender2"), logged);
    }
}

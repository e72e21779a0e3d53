/*
 * Tests that push broadcasts turn into notifications. push sends an action prefixed with the app
 * package, with channel user-1 and a data string. notice waits for notification id 1 on the system
 * NotificationManager. A new-photo push must show the author and comment, even when its icon
 * cannot be loaded. A change-access push must show the access title and text, and a payload that
 * is not JSON must post nothing.
 */
package com.calnonix.calnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotification;

public class PushTest extends AppHarness {
    final Context app = RuntimeEnvironment.getApplication();
    final NotificationManager manager = app.getSystemService(NotificationManager.class);

    void push(String action, String data) {
        // The data extra is passed as a raw string, so a payload that is not JSON can be sent.
        app.sendBroadcast(new Intent("com.calnonix.calnonix." + action)
                .putExtra("com.parse.Channel", "user-1").putExtra("com.parse.Data", data));
    }

    ShadowNotification notice() throws Exception {
        // Notifications are posted asynchronously, so the test polls for id 1 before reading it.
        waitFor(() -> shadowOf(manager).getNotification(1) != null);
        return shadowOf(shadowOf(manager).getNotification(1));
    }

    @Test
    public void newPhotoNotice() throws Exception {
        login();
        String album = createAlbum("Лето");
        upload("[" + album + "]", "");
        // The icon is the link of a photo really uploaded above, so this case loads an actual
        // image.
        String icon = call("get_photos", "album_id", album).getJSONArray("data").getJSONObject(0).getString("photo_link");
        push("NEW_PHOTO", new JSONObject().put("icon", icon).put("author", "Анна").put("album_name", "Лето")
                .put("album_id", album).put("comment", "Пляж").toString());
        ShadowNotification n = notice();
        assertEquals("Calnonix", n.getContentTitle());
        assertEquals("Анна: Пляж", n.getContentText());
    }

    @Test
    public void newPhotoNoticeWithoutIconWhenIconFails() throws Exception {
        // API with api/ replaced by photos/999 points to a photo this test never uploaded, so the
        // icon load fails; the text must still be posted.
        push("NEW_PHOTO", new JSONObject().put("icon", API.replace("api/", "photos/999")).put("author", "Анна")
                .put("album_name", "Лето").put("album_id", "3").put("comment", "Пляж").toString());
        assertEquals("Анна: Пляж", notice().getContentText());
    }

    @Test
    public void changeAccessNotice() throws Exception {
        // Permission read with status add must produce the read-access text naming album Лето.
        push("CHANGE_ACCESS", "{\"permission\":\"read\",\"album_name\":\"Лето\",\"album_id\":\"3\",\"status\":\"add\"}");
        ShadowNotification n = notice();
        assertEquals("Новый доступ к альбому", n.getContentTitle());
        assertEquals("Вам открыт доступ на просмотр к альбому Лето", n.getContentText());
    }

    @Test
    public void payloadNotJsonPostsNone() throws Exception {
        push("NEW_PHOTO", "not json");
        push("CHANGE_ACCESS", "not json");
        // With nothing to wait for, the test drains the main looper and sleeps 500 ms so
        // background work can finish before it checks that no notification exists.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}

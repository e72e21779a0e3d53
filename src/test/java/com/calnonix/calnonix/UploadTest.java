package com.calnonix.calnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import java.security.Permission;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class UploadTest extends AppHarness {
    final SecurityManager old = System.getSecurityManager();
    volatile int exits;
    String a, b;

    /** System.exit ends the process on Android: here it throws, so nothing after it runs. */
    @Before
    public void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) {}
            @Override public void checkExit(int status) { exits++; throw new Error("exit"); }
        });
    }

    @After
    public void restore() {
        System.setSecurityManager(old);
    }

    share open(Intent intent) throws Exception {
        login();
        a = createAlbum("A");
        b = createAlbum("B");
        Media.register();
        return Robolectric.buildActivity(share.class, intent.setType("image/*")).setup().get();
    }

    /** Ticks both albums, sends, runs the service share started and waits for notice 1 to say text. */
    void send(share activity, String text) throws Exception {
        ViewGroup albums = activity.findViewById(R.id.container);
        waitFor(() -> albums.getChildCount() == 2);
        albums.getChildAt(0).performClick();
        albums.getChildAt(1).performClick();
        ((EditText) activity.findViewById(R.id.comment)).setText("Море");
        assertThrows(Error.class, activity.findViewById(R.id.send)::performClick);
        Robolectric.buildService(PhotoUpLoader.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        waitFor(() -> {
            Notification n = shadowOf(manager).getNotification(1);
            return n != null && text.equals(String.valueOf(shadowOf(n).getContentText()));
        });
    }

    void assertStored(int count) throws Exception {
        for (String album : new String[] {a, b}) {
            JSONArray photos = call("get_photos", "album_id", album).getJSONArray("data");
            assertEquals(count, photos.length());
            for (int i = 0; i < count; i++) assertEquals("Море", photos.getJSONObject(i).getString("comment"));
        }
    }

    @Test
    public void sendsOnePhoto() throws Exception {
        send(open(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Media.uri(1))), "Фото загружено");
        assertStored(1);
    }

    @Test
    public void sendsTwoPhotos() throws Exception {
        ClipData clip = ClipData.newRawUri(null, Media.uri(1));
        clip.addItem(new ClipData.Item(Media.uri(2)));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setClipData(clip);
        send(open(intent), "2 фото загружено");
        assertStored(2);
    }

    @Test
    public void noSpaceLeftNoticesErr31() throws Exception {
        restartServer(1, 3600);
        share activity = open(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Media.uri(1)));
        upload("[" + a + "]", "");
        send(activity, "Закончилось свободное место");
        waitFor(() -> exits == 2);
    }

    @Test
    public void noFreeSpaceOffersToBuy() throws Exception {
        restartServer(1, 3600);
        login();
        upload("[" + createAlbum("A") + "]", "");
        Robolectric.buildActivity(share.class, new Intent(Intent.ACTION_SEND).setType("image/*")).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Купить место", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test
    public void offlineSaysSendImpossible() throws Exception {
        login();
        ((Application) RuntimeEnvironment.getApplication()).setOnlineStatus(false);
        Robolectric.buildActivity(share.class, new Intent(Intent.ACTION_SEND).setType("image/*")).setup();
        assertEquals("Нет связи с сервером, отправить фото невозможно",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}

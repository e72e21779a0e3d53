/*
 * Tests sending photos from the share screen through the PhotoUpLoader service. open logs in,
 * creates albums A and B, registers the Media provider and builds share for an image intent. send
 * ticks both albums, enters the comment Море, clicks send and builds the started service, which
 * the caller then creates and starts. Results are read from notification 1 and from the comments
 * stored in each album. For every test, a security manager turns System.exit into a counted throw,
 * and restore puts the previous manager back afterwards.
 */
package com.calnonix.calnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

public class UploadTest extends AppHarness {
    /**
     * Captured when the test instance is built, before trapExit replaces it, so restore can
     * reinstate it.
     */
    final SecurityManager old = System.getSecurityManager();
    /**
     * volatile so that an exit counted on another thread is seen by the test thread.
     */
    volatile int exits;
    String a, b;

    /** System.exit ends the process on Android: here it throws, so nothing after it runs. */
    @Before
    public void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so installing this manager changes only exit.
            @Override public void checkPermission(Permission p) {}
            @Override public void checkExit(int status) { exits++; throw new Error("exit"); }
        });
    }

    @After
    public void restore() {
        System.setSecurityManager(old);
    }

    /**
     * The albums are created before share is built, so share can list them, and Media is
     * registered before share reads the photo URIs.
     */
    share open(Intent intent) throws Exception {
        login();
        a = createAlbum("A");
        b = createAlbum("B");
        Media.register();
        return Robolectric.buildActivity(share.class, intent.setType("image/*")).setup().get();
    }

    /** share opened for one photo, as a single ACTION_SEND. */
    share open(Uri photo) throws Exception {
        return open(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, photo));
    }

    /** Ticks both albums, sends, and returns the service share started, not yet run. */
    ServiceController<PhotoUpLoader> send(share activity) throws Exception {
        ViewGroup albums = activity.findViewById(R.id.container);
        // Waits for the rows of A and B; clicking both ticks them, so every upload here goes to
        // two albums.
        waitFor(() -> albums.getChildCount() == 2);
        albums.getChildAt(0).performClick();
        albums.getChildAt(1).performClick();
        ((EditText) activity.findViewById(R.id.comment)).setText("Море");
        activity.findViewById(R.id.send).performClick();
        // Sending must finish share at once; the upload itself belongs to the service.
        assertTrue(activity.isFinishing());
        // The service is only built, not created or started, so a caller can change the server
        // first, as serverDownNoticesNotUploaded does.
        return Robolectric.buildService(PhotoUpLoader.class, shadowOf(activity).getNextStartedService());
    }

    /** Runs the service share started and waits for notice 1 to say text. */
    PhotoUpLoader send(share activity, String text) throws Exception {
        // Uses flags 0 and startId 1; the upload runs asynchronously, so the method waits for the
        // notice text.
        PhotoUpLoader service = send(activity).create().startCommand(0, 1).get();
        notice(text);
        return service;
    }

    static void notice(String text) throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        waitFor(() -> {
            Notification n = shadowOf(manager).getNotification(1);
            // String.valueOf turns a missing content text into "null", so the wait goes on instead
            // of throwing.
            return n != null && text.equals(String.valueOf(shadowOf(n).getContentText()));
        });
    }

    void assertStored(int count) throws Exception {
        // Each album must hold the comment Море count times, joined by spaces; for example, count
        // 2 gives "Море Море".
        for (String album : new String[] {a, b}) assertEquals(String.join(" ", Collections.nCopies(count, "Море")), comments(album));
    }

    @Test
    public void sendsOnePhoto() throws Exception {
        send(open(Media.uri(1)), "Фото загружено");
        assertStored(1);
    }

    @Test
    public void sendsTwoPhotos() throws Exception {
        ClipData clip = ClipData.newRawUri(null, Media.uri(1));
        clip.addItem(new ClipData.Item(Media.uri(2)));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setClipData(clip);
        // The two URIs in the ClipData of ACTION_SEND_MULTIPLE must upload as two photos, each to
        // both albums.
        send(open(intent), "2 фото загружено");
        assertStored(2);
    }

    @Test
    public void noSpaceLeftNoticesErr31() throws Exception {
        restartServer(1, 3600);
        share activity = open(Media.uri(1));
        upload("[" + a + "]", "");
        // The restarted server and the upload to A above leave no space for this send, so the
        // service must show the no-space notice, stop itself and never call System.exit.
        PhotoUpLoader service = send(activity, "Закончилось свободное место");
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(0, exits);
    }

    @Test
    public void photoWithoutFilePathStillNotices() throws Exception {
        // shared() has no DATA column, so the upload must still succeed without a file path and
        // post the usual notice.
        send(open(Media.shared()), "Фото загружено");
        assertStored(1);
    }

    @Test
    public void serverDownNoticesNotUploaded() throws Exception {
        ServiceController<PhotoUpLoader> service = send(open(Media.uri(1)));
        // The server stops after share has finished but before the service runs, so the upload
        // itself fails.
        server.stop();
        server = null;
        service.create().startCommand(0, 1);
        notice("Фото не загружено");
    }

    @Test
    public void secondStartLeavesFirstUploadAsItWas() throws Exception {
        PhotoUpLoader service = send(open(Media.uri(1)))
                .create().startCommand(0, 1).get();
        ArrayList<Uri> two = new ArrayList<>(Arrays.asList(Media.uri(2), Media.uri(3)));
        // A second start with id 2 sends two more photos with comment Лес to A only; the first
        // upload of Море to both albums must stay as it was.
        service.onStartCommand(new Intent().putExtra("photos", two).putExtra("albums", "[" + a + "]").putExtra("comment", "Лес"), 0, 2);
        waitFor(() -> comments(a).split(" ").length >= 3);
        // The expected order, Море then Лес Лес, shows that the second start did not redo or
        // replace the first upload.
        assertEquals("Море Лес Лес", comments(a));
        assertEquals("Море", comments(b));
    }

    @Test
    public void noFreeSpaceOffersToBuy() throws Exception {
        // Free space runs out before share opens, so share must offer to buy space through the
        // dialog's positive button.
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

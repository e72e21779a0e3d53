/*
 * Tests the Photo viewer opened from an album grid. Before each test, openFromGrid logs in,
 * creates album Лето with one photo commented Пляж, and builds a writable PhotoList. It then
 * clicks the first cell and builds Photo from the intent that click started. It also keeps the
 * photo_link of the first photo_pars entry as the disk-cache key. The tests cover the shown
 * comment and date, editing the comment, recreating the screen, sharing the cached file and saving
 * it to the gallery through the Media provider.
 */
package com.calnonix.calnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PhotoTest extends AppHarness {
    String album, link;
    Photo photo;

    @Before
    public void openFromGrid() throws Exception {
        login();
        album = createAlbum("Лето");
        upload("[" + album + "]", "Пляж");
        PhotoList list = Robolectric.buildActivity(PhotoList.class, new Intent().putExtra("album_id", album)
                .putExtra("album_name", "Лето").putExtra("album_access_write", true)).setup().get();
        // The grid view exists only after the photos load, so clicking earlier would find no grid.
        waitFor(() -> list.findViewById(R.id.grid) != null);
        ((GridView) list.findViewById(R.id.grid)).performItemClick(null, 0, 0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        // photo_pars holds one JSON string per photo; the first one's photo_link is the key
        // cached() looks up in the image loader's disk cache.
        link = new JSONObject(intent.getStringArrayListExtra("photo_pars").get(0)).getString("photo_link");
        photo = Robolectric.buildActivity(Photo.class, intent).setup().get();
    }

    String text(int id) {
        return ((TextView) photo.findViewById(id)).getText().toString();
    }

    /**
     * Blocks until the image loader has written the full image to its disk cache; the share and
     * save tests call this first so the file exists when their button is clicked.
     */
    File cached() throws Exception {
        waitFor(() -> ImageLoader.getInstance().getDiskCache().get(link) != null);
        return ImageLoader.getInstance().getDiskCache().get(link);
    }

    @Test
    public void showsCommentAndDate() {
        assertEquals("Пляж", text(R.id.comment));
        // The photo was uploaded during this test, so the view with id gps must show today's date
        // in the pattern "d MMMM y" with Russian month names.
        assertEquals(new SimpleDateFormat("d MMMM y", new Locale("ru")).format(new Date()), text(R.id.gps));
    }

    @Test
    public void editsComment() throws Exception {
        shadowOf(photo).clickMenuItem(R.id.action_edit_comment);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Закат = 1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(R.id.comment).equals("Закат = 1"));
        // Checks the server's copy as well as the screen; the comment with its spaces and = sign
        // must arrive unchanged.
        assertEquals("Закат = 1", call("get_photos", "album_id", album).getJSONArray("data").getJSONObject(0).getString("comment"));
    }

    @Test
    public void rotationMakesPagesAgain() {
        // Builds a second Photo screen from the same intent and recreates it, as a rotation does;
        // its image view must be shown again afterwards.
        ActivityController<Photo> screen = Robolectric.buildActivity(Photo.class, photo.getIntent()).setup();
        screen.recreate();
        assertTrue(screen.get().findViewById(R.id.imageView).isShown());
    }

    @Test
    public void sharesCachedFile() throws Exception {
        File file = cached();
        photo.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(photo).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream must be a file URI for the cached image itself, not a copy.
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void savesToGallery() throws Exception {
        Media.register();
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // Writes to uri(1) land in this buffer, so a non-empty buffer shows that image bytes
        // reached the gallery entry.
        shadowOf(photo.getContentResolver()).registerOutputStream(Media.uri(1), gallery);
        cached();
        photo.findViewById(R.id.download).performClick();
        assertEquals("Фото сохранено в галерею", ShadowToast.getTextOfLatestToast());
        assertTrue(gallery.size() > 0);
    }
}

/*
 * Tests the album screen PhotoList, reached by tapping an album in Albums. tapAlbum builds a fresh
 * Albums grid, waits for two albums, clicks one and builds the PhotoList it started through
 * ScreensTest.open. Each test first creates its albums and photos through the API so the grid has
 * them to show. One test checks the title, the photo grid and the Photo intent. The other checks
 * the options menu: empty for a read-only shared album, and opening AddSubscribers for an owned
 * one.
 */
package com.calnonix.calnonix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class PhotoListTest extends AppHarness {

    /** Taps the album at the position in a fresh Albums grid and builds the PhotoList it opens. */
    static PhotoList tapAlbum(int position) throws Exception {
        Albums albums = Robolectric.buildActivity(Albums.class).setup().get();
        GridView grid = albums.findViewById(R.id.gridView);
        // Both tests here make exactly two albums visible, so waiting for two children keeps the
        // click from landing on a cell that hasn't loaded yet.
        waitFor(() -> grid.getChildCount() == 2);
        grid.getChildAt(position).performClick();
        return ScreensTest.open(albums, PhotoList.class);
    }

    @Test
    public void tappedAlbumShowsPhotosAndOpensSecond() throws Exception {
        login();
        String id = createAlbum("trip");
        createAlbum("empty");
        upload("[" + id + "]", "one");
        upload("[" + id + "]", "two");
        PhotoList list = tapAlbum(0);
        assertEquals("trip", list.getTitle().toString());
        // The photo grid appears only after the album's photos load.
        waitFor(() -> list.findViewById(R.id.grid) != null);
        GridView grid = list.findViewById(R.id.grid);
        waitFor(() -> grid.getChildCount() == 2);
        // Position and id 1 select the second grid cell; the Photo intent must carry current_photo
        // 1 for it.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent photo = shadowOf(list).getNextStartedActivity();
        assertEquals(Photo.class.getName(), photo.getComponent().getClassName());
        assertEquals(1, photo.getIntExtra("current_photo", -1));
    }

    static Menu menu(PhotoList list) {
        Menu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void onlyWritableAlbumMenuAddsSubscribers() throws Exception {
        login();
        String shared = createAlbum("theirs");
        // Keeps the first account's token before the second login() replaces token, so the grant
        // below is made by the owner of theirs.
        String owner = token;
        login();
        String mine = createAlbum("mine");
        // The second account gets this phone, and the same phone is sent as target_phone below, so
        // the read grant reaches this account.
        call("app_profile_info_change", "phone", "+7" + uid);
        api("album_add_permission", "access_token", owner, "album_id", shared, "target_phone", "+7" + uid, "permission", "read");

        // The test expects position 0 to be the read-only shared album theirs, with an empty menu,
        // and position 1 to be the owned album mine.
        assertEquals(0, menu(tapAlbum(0)).size());
        PhotoList list = tapAlbum(1);
        // The first menu item of a writable album must open AddSubscribers with that album's id
        // and name.
        shadowOf(list).clickMenuItem(menu(list).getItem(0).getItemId());
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(AddSubscribers.class.getName(), add.getComponent().getClassName());
        assertEquals(mine, add.getStringExtra("album_id"));
        assertEquals("mine", add.getStringExtra("album_name"));
    }
}

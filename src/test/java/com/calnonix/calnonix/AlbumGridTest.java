/*
 * Tests ImageGridFragment inside PhotoList, and the Photo screen it opens, using real backend
 * replies. openGrid builds an album with one photo per comment and starts PhotoList as a writable
 * album. It waits until the fragment is attached and every tile is laid out. select fires a
 * context-menu action on a tile, and tap clicks a tile and returns the intent it started. Results
 * are checked on the server through get_photos and get_albums, as well as on screen.
 */
package com.calnonix.calnonix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu.ContextMenuInfo;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.GridView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AlbumGridTest extends AppHarness {
    String album;
    ActivityController<PhotoList> screen;
    PhotoList list;
    ImageGridFragment fragment;

    GridView openGrid(String... comments) throws Exception {
        login();
        album = createAlbum("Sea");
        // Each upload targets only this album, written in the bracketed form that the albums field
        // takes.
        for (String c : comments) upload("[" + album + "]", c);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoList.class)
                .putExtra("album_id", album).putExtra("album_name", "Sea")
                .putExtra("cover", photos().getJSONObject(comments.length - 1).getString("photo_url"))
                .putExtra("album_access_write", true);
        screen = Robolectric.buildActivity(PhotoList.class, intent).setup();
        list = screen.get();
        // The fragment is added only when the get_photos reply arrives, so it can still be absent
        // right after setup.
        waitFor(() -> list.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        fragment = (ImageGridFragment) list.getSupportFragmentManager().findFragmentById(R.id.container);
        GridView grid = fragment.getView().findViewById(R.id.grid);
        waitFor(() -> grid.getChildCount() == grid.getCount());
        return grid;
    }

    void select(GridView grid, int action, int position) {
        // Position doubles as the id. The fragment reads the tile from this info, and RoboMenuItem
        // carries none by itself, hence the override below.
        ContextMenuInfo info = new AdapterContextMenuInfo(grid.getChildAt(position), position, position);
        fragment.onContextItemSelected(new RoboMenuItem(action) {
            @Override
            public ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    Intent tap(GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, position);
        // Null when the click started no activity.
        return shadowOf(list).getNextStartedActivity();
    }

    JSONArray photos() {
        try {
            return call("get_photos", "album_id", album).getJSONArray("data");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void setAsCoverChangesAlbumCover() throws Exception {
        GridView grid = openGrid("one", "two");
        select(grid, ImageGridFragment.ACTION_SET_AS_COVER, 0);
        String cover = list.getString(R.string.new_cover_installed);
        waitFor(() -> cover.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(photos().getJSONObject(0).getString("photo_url"),
                call("get_albums").getJSONArray("data").getJSONObject(0).getString("cover"));
    }

    @Test
    public void coverReplyAfterLeavingStillToasts() throws Exception {
        select(openGrid("one"), ImageGridFragment.ACTION_SET_AS_COVER, 0);
        // The activity is destroyed before the reply is handled, and the toast is still expected.
        screen.pause().stop().destroy();
        String cover = list.getString(R.string.new_cover_installed);
        waitFor(() -> cover.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void deleteRemovesTileAndPhotoAndNextTileOpensWithItsComment() throws Exception {
        GridView grid = openGrid("one", "two", "three");
        select(grid, ImageGridFragment.ACTION_DELETE, 1);
        // Tile 1 holds two. Both the server's list and the grid must drop it before the tap.
        waitFor(() -> comments(album).equals("one three") && grid.getChildCount() == 2);
        Intent photo = tap(grid, 1);
        JSONObject pars = new JSONObject(photo.getStringArrayListExtra("photo_pars")
                .get(photo.getIntExtra("current_photo", -1)));
        assertEquals("three", pars.getString("comment"));
    }

    @Test
    public void photoDeleteAfterSwipeDeletesShownPhoto() throws Exception {
        Photo photo = Robolectric.buildActivity(Photo.class, tap(openGrid("one", "two"), 0)).setup().get();
        ((ViewPager) photo.findViewById(R.id.viewpager)).setCurrentItem(1);
        shadowOf(photo).clickMenuItem(R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> shadowOf(photo).peekNextStartedActivity() != null);
        assertEquals("one", comments(album));
    }

    @Test
    public void laterPhotoScreenLeavesPageCountOfEarlier() throws Exception {
        Intent two = tap(openGrid("one", "two"), 0);
        Photo first = Robolectric.buildActivity(Photo.class, two).setup().get();
        // A copy of the same intent with the URL list cut to its first entry, opened as a second
        // Photo screen.
        Intent one = new Intent(two).putStringArrayListExtra("photos", new ArrayList<>(two.getStringArrayListExtra("photos").subList(0, 1)));
        Robolectric.buildActivity(Photo.class, one).setup();
        // The first screen's adapter must still count two pages after the second screen starts.
        assertEquals(2, first.pagerAdapter.getCount());
    }
}

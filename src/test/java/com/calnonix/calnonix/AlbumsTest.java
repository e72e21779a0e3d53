package com.calnonix.calnonix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class AlbumsTest extends AppHarness {

    static GridView grid(Albums a) {
        return a.findViewById(R.id.gridView);
    }

    static Albums shown() throws Exception {
        Albums a = Robolectric.buildActivity(Albums.class).setup().get();
        // getChildCount equal to getCount means every tile has a view, so getChildAt returns one
        // for each index.
        waitFor(() -> grid(a).getAdapter() != null && grid(a).getChildCount() == grid(a).getCount());
        return a;
    }

    static String text(Albums a, int i, int id) {
        return ((TextView) grid(a).getChildAt(i).findViewById(id)).getText().toString();
    }

    @Test
    public void gridShowsEachAlbumsNameAndCount() throws Exception {
        login();
        // Sea gets one photo and Hills none, so the expected counts are 1 and 0, in creation
        // order.
        upload("[" + createAlbum("Sea") + "]", "c");
        createAlbum("Hills");
        Albums a = shown();
        assertEquals("Sea 1 Hills 0", text(a, 0, R.id.album_name) + " " + text(a, 0, R.id.count)
                + " " + text(a, 1, R.id.album_name) + " " + text(a, 1, R.id.count));
        // With two albums, no screen is started automatically.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void onlyAlbumOpensPhotoListAtOnce() throws Exception {
        login();
        String id = createAlbum("Sea");
        Albums a = shown();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoList.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra("album_id"));
        // Exactly one activity was started.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void noAlbumOpensMain() throws Exception {
        login();
        Albums a = Robolectric.buildActivity(Albums.class).setup().get();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(main.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineReplaysLastReplyAndShowsNotice() throws Exception {
        login();
        createAlbum("Sea");
        createAlbum("Hills");
        // The first online load leaves a reply for the offline load to replay.
        shown();
        ((Application) RuntimeEnvironment.getApplication()).setOnlineStatus(false);
        Albums a = shown();
        assertEquals("Hills", text(a, 1, R.id.album_name));
        assertEquals(View.VISIBLE, a.findViewById(R.id.offline_text).getVisibility());
    }

    @Test
    public void menuDialogCreatesAlbumAndEmptyNameGetsDefault() throws Exception {
        login();
        Albums a = Robolectric.buildActivity(Albums.class).setup().get();
        newAlbum(a, "Trip");
        waitFor(() -> names().equals("Trip"));
        newAlbum(a, "");
        // An empty name is expected to come back as the default-name string resource, listed after
        // Trip.
        String both = "Trip," + a.getString(R.string.albums_new_album_default_name);
        waitFor(() -> names().equals(both));
    }

    static void newAlbum(Albums a, String name) {
        shadowOf(a).clickMenuItem(R.id.action_new_album);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    String names() {
        try {
            JSONArray data = call("get_albums").getJSONArray("data");
            String s = "";
            // Joins the album names with commas in server order, e.g. Trip,Hills.
            for (int i = 0; i < data.length(); i++) s += (i > 0 ? "," : "") + data.getJSONObject(i).getString("name");
            return s;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void pullToRefreshKeepsCountAndStopsSpinner() throws Exception {
        login();
        createAlbum("Sea");
        createAlbum("Hills");
        Albums a = shown();
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_refresh);
        // The spinner is switched on by hand, so waiting for it to stop shows that onRefresh
        // turned it off. The count of 2 shows the refresh added no duplicate tiles.
        swipe.setRefreshing(true);
        a.onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(2, grid(a).getAdapter().getCount());
    }

    @Test
    public void expiredTokenIsRefreshedAndAlbumsStillShow() throws Exception {
        restartServer(100, 2);
        login();
        createAlbum("Sea");
        createAlbum("Hills");
        Thread.sleep(2100);
        Albums a = shown();
        assertEquals(2, grid(a).getCount());
        // The default is the old token, so a missing entry also fails this check.
        assertNotEquals(token, prefs().getString("access_token", token));
        assertTrue(prefs().getLong("expired", 0) > System.currentTimeMillis());
    }
}

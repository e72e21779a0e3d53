/*
 * Tests the session lifecycle: app start with a stored user, logout, a rejected token and other
 * server errors. startApp logs in, clears Parse's subscribed channels and destroys the image
 * loader, then runs Application.onCreate again. Its effects are therefore seen from a clean state.
 * started waits for and consumes the next activity start, and open builds an activity with its
 * intent pointed at that activity's class.
 */
package com.calnonix.calnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParsePush;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SessionTest extends AppHarness {

    /** The app's start with a stored uid: Application.onCreate run again on the test's Application. */
    void startApp() throws Exception {
        login();
        // Clearing first means the channel check can only pass if this onCreate subscribed the
        // user.
        ParsePush.getSubscribedChannels().clear();
        // Destroying the loader makes isInited reflect this onCreate rather than an earlier
        // initialisation.
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
        ((Application) RuntimeEnvironment.getApplication()).onCreate();
    }

    static String started(Activity a) throws Exception {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    @Test
    public void appStartSubscribesUserAndInitsImageLoader() throws Exception {
        startApp();
        assertTrue(ParsePush.getSubscribedChannels().contains("user-" + uid));
        assertTrue(ImageLoader.getInstance().isInited());
    }

    @Test
    public void logOutClearsSessionAndOpensLogin() throws Exception {
        startApp();
        Albums albums = open(Albums.class, new Intent());
        // The test expects Albums to start main first; consuming that start lets the next
        // started() see the one caused by logout.
        assertEquals(main.class.getName(), started(albums));
        shadowOf(albums).clickMenuItem(R.id.logout);

        assertEquals(MyActivity.class.getName(), started(albums));
        // Logout must empty the default prefs and the query_cache prefs, and drop the user's push
        // channel.
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(albums.getSharedPreferences("query_cache", 0).getAll().isEmpty());
        assertFalse(ParsePush.getSubscribedChannels().contains("user-" + uid));
    }

    @Test
    public void unknownTokenLogsOut() throws Exception {
        // feed is a token the server did not issue, so the first request from Albums is rejected
        // and the app must log out back to MyActivity.
        prefs().edit().putString("access_token", "feed").commit();
        Albums albums = open(Albums.class, new Intent());
        assertEquals(MyActivity.class.getName(), started(albums));
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void otherErrorToastsItsText() throws Exception {
        login();
        // 999 is an album id this test never created, so loading it fails with an error other than
        // a token failure, and the app must toast that error's text.
        open(PhotoList.class, new Intent().putExtra("album_id", "999").putExtra("album_name", "Gone")
                .putExtra("album_access_write", true));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Альбом не найден", ShadowToast.getTextOfLatestToast());
    }
}

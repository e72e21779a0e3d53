/*
 * Tests navigation through the smaller screens: main, the offline notice, registration, tariffs
 * and settings. open() is the shared step, also used by PhotoListTest: it takes the next activity
 * the given one started, checks its class and builds it. Tests that reach the backend log in or
 * register first and wait for the asynchronous result. The offline test only changes the
 * Application's online flag.
 */
package com.calnonix.calnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppHarness {

    /** Builds the activity that `from` started last, after checking its class. */
    static <T extends Activity> T open(Activity from, Class<T> c) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(c, next).setup().get();
    }

    @Test
    public void mainButtonOpensAlbums() {
        main home = Robolectric.buildActivity(main.class).setup().get();
        home.findViewById(R.id.button_albums).performClick();
        assertEquals(Albums.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineNoticeTapGoesOnline() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // open runs with no wait, so with online false, MyActivity must start no_net during setup
        // itself.
        app.online = false;
        no_net notice = open(Robolectric.buildActivity(MyActivity.class).setup().get(), no_net.class);
        TextView text = notice.findViewById(R.id.offline_text);
        assertEquals(notice.getString(R.string.offline), text.getText().toString());
        // Tapping the offline text must set online back to true and finish the notice.
        text.performClick();
        assertTrue(app.online);
        assertTrue(notice.isFinishing());
    }

    /**
     * Reaches Registration through MyActivity's register button, so that button's intent is
     * checked too; the password is always pw.
     */
    Registration register(String login) {
        MyActivity start = Robolectric.buildActivity(MyActivity.class).setup().get();
        start.findViewById(R.id.button_register).performClick();
        Registration form = open(start, Registration.class);
        ((EditText) form.findViewById(R.id.email)).setText(login);
        ((EditText) form.findViewById(R.id.password)).setText("pw");
        form.findViewById(R.id.button_register).performClick();
        return form;
    }

    @Test
    public void registrationCreatesAccount() throws Exception {
        // nanoTime makes the login differ between runs, so it is not already taken on the server.
        String login = "v" + System.nanoTime();
        Registration form = register(login);
        // A successful registration finishes the form and toasts that the user should now log in.
        waitFor(form::isFinishing);
        assertEquals("Регистрация завершена, войдите", ShadowToast.getTextOfLatestToast());
        // Logging in with the new login proves the account really exists on the server.
        assertEquals("success", api("auth", "login", login, "password", "pw").getString("status"));
    }

    @Test
    public void takenLoginShowsAlert() throws Exception {
        // login() returns a login that is already registered, so registering it again must bring
        // up the taken-login alert.
        register(login());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Этот логин уже занят", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void tariffsListsBackendTariffs() throws Exception {
        login();
        Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
        profile.findViewById(R.id.change_tariff).performClick();
        ListView list = open(profile, Tariffs.class).findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        // Three tariffs are expected, with the second formatted as title, photo count and price in
        // rubles.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Базовый: 1000 фото, 99 руб.", list.getAdapter().getItem(1));
    }

    @Test
    public void settingsShowBackendAddress() throws Exception {
        login();
        share sharing = Robolectric.buildActivity(share.class).setup().get();
        shadowOf(sharing).clickMenuItem(R.id.action_settings);
        PreferencesActivity settings = open(sharing, PreferencesActivity.class);
        // The server-address preference summary must be the API address these tests run against.
        assertEquals(API, settings.findPreference("api_settings_server").getSummary().toString());
    }
}

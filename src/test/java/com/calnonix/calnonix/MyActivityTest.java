/*
 * Robolectric tests of the login screen MyActivity against the backend. Each test registers an
 * account through the API, fills the email and password fields and clicks the login button. A
 * right password must start main and leave a stored access token that the backend accepts. A wrong
 * password must show an alert with the incorrect-login message.
 */
package com.calnonix.calnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MyActivityTest extends AppHarness {

    /**
     * Builds a fresh activity on each call, so tests share no screen state; the login goes into
     * the email field.
     */
    MyActivity submit(String login, String password) {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.button_login).performClick();
        return activity;
    }

    @Test
    public void rightPasswordStoresTokensAndOpensMain() throws Exception {
        api("registration", "login", "anna", "password", "pw1");
        MyActivity activity = submit("anna", "pw1");
        // Login answers asynchronously, so the test polls until a start is queued; peek leaves the
        // intent for getNextStartedActivity below.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(main.class.getName(), next.getComponent().getClassName());
        String token = prefs().getString("access_token", "");
        assertFalse(token.isEmpty());
        // The stored token must be live on the server, not merely non-empty.
        assertEquals("success", api("checked_access_token", "access_token", token).getString("status"));
    }

    @Test
    public void wrongPasswordShowsLoginIncorrect() throws Exception {
        api("registration", "login", "boris", "password", "pw1");
        submit("boris", "nope");
        // The alert appears only after the server rejects the password, so the test polls for it
        // before reading its message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Неверный логин или пароль",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}

package com.calnonix.calnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AddSubscribersTest extends AppHarness {
    /**
     * Nine digits from 100000000 to 999999998. The same value feeds Anna's contact and the
     * friend's login and phone: 123456789 gives contact 8 (912) 3456789 and phone +79123456789.
     */
    static String known = String.valueOf(100000000L + (long) (Math.random() * 899999999L));

    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
            // Columns come from the caller's projection, so each four-value row fits only a query
            // that asks for four columns.
            MatrixCursor c = new MatrixCursor(cols);
            c.addRow(new Object[]{1, "Anna", "8 (9" + known.substring(0, 2) + ") " + known.substring(2), null});
            c.addRow(new Object[]{2, "Boris", "+1 555 123 4567", null});
            c.addRow(new Object[]{3, "Vera", "79990000000", null});
            c.addRow(new Object[]{4, "Gleb", "8912345", null});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    LinearLayout open(String albumId) {
        // Registered under the contacts authority so the activity's contact queries reach this
        // provider.
        Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddSubscribers.class)
                .putExtra("album_id", albumId).putExtra("album_name", "Trip");
        return Robolectric.buildActivity(AddSubscribers.class, intent).setup().get().findViewById(R.id.listView);
    }

    static String text(LinearLayout list, int row, int line) {
        ViewGroup texts = (ViewGroup) ((ViewGroup) list.getChildAt(row)).getChildAt(1);
        return ((TextView) texts.getChildAt(line)).getText().toString();
    }

    @Test
    public void readAccessToKnownPhoneShowsAlbumToThatUser() throws Exception {
        // The friend account is set up through direct backend calls, before login switches the
        // test's token to a new owner account.
        api("registration", "login", "friend" + known, "password", "pw");
        String friend = api("auth", "login", "friend" + known, "password", "pw").getJSONObject("data").getString("access_token");
        api("app_profile_info_change", "access_token", friend, "phone", "+79" + known);
        login();
        LinearLayout list = open(createAlbum("Trip"));

        // Of the four contacts, only Anna and Vera are expected as rows, with their numbers shown
        // in +79 form.
        assertEquals(2, list.getChildCount());
        assertEquals("Anna", text(list, 0, 0));
        assertEquals("+79" + known, text(list, 0, 1));
        assertEquals("+79990000000", text(list, 1, 1));
        list.getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the first choice in the dialog before confirming.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Доступ открыт", ShadowToast.getTextOfLatestToast());
        assertTrue(api("get_albums", "access_token", friend).toString().contains("\"name\":\"Trip\""));
    }

    @Test
    public void unknownPhoneShowsInvite() throws Exception {
        login();
        LinearLayout list = open(createAlbum("Trip"));
        // Row 1 is Vera's 79990000000, which this test registers for no account.
        list.getChildAt(1).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != choice);

        assertEquals("Этого номера ещё нет в Calnonix. Пригласите его!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}

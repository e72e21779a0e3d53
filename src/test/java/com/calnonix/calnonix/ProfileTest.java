/*
 * Tests the Profile screen. It must show the account's name, phone, tariff name and free space
 * from the backend, then save an edited name and phone and open Albums. The phone is set through
 * the API before the screen is built, so the load has a phone to show.
 */
package com.calnonix.calnonix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ProfileTest extends AppHarness {

    @Test
    public void showsProfileAndTariffAndSavesChanges() throws Exception {
        String login = login();
        call("app_profile_info_change", "phone", "+79001112233");
        Profile p = Robolectric.buildActivity(Profile.class,
                new Intent(RuntimeEnvironment.getApplication(), Profile.class)).setup().get();
        TextView name = p.findViewById(R.id.name), phone = p.findViewById(R.id.phone);
        TextView free = p.findViewById(R.id.free_space);
        // Name and free space come from separate loads, so the test waits for both before reading
        // any field.
        waitFor(() -> name.length() > 0 && free.length() > 0);

        // The name shown is the login that login() returned, since the phone change alone sets no
        // name.
        assertEquals(login, name.getText().toString());
        assertEquals("+79001112233", phone.getText().toString());
        assertEquals("Бесплатный", ((TextView) p.findViewById(R.id.tariff_name_value)).getText().toString());
        assertEquals("100 фото", free.getText().toString());

        name.setText("Lena");
        phone.setText("+79004445566");
        p.findViewById(R.id.save).performClick();
        waitFor(() -> shadowOf(p).peekNextStartedActivity() != null);

        assertEquals(Albums.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        // Reads the profile back from the server, so the save must have reached the backend, not
        // only the screen.
        JSONObject data = call("app_profile_info_get").getJSONArray("data").getJSONObject(0);
        assertEquals("Lena", data.getString("name"));
        assertEquals("+79004445566", data.getString("phone"));
    }
}

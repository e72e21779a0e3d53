/*
 * Shows one album's photos. It reads the album id, name and write flag from the starting intent,
 * asks the backend for get_photos, and passes the reply to an ImageGridFragment placed in the
 * container. The grid receives two lists built in the same loop: the photo URLs, and each photo's
 * whole JSON as text. Index i in one list therefore matches index i in the other. The options menu
 * offers adding subscribers only when the write flag is true, and that item starts AddSubscribers
 * for the same album.
 */
package com.calnonix.calnonix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One album: asks the backend for its photos and shows them in ImageGridFragment. A writable
 * album's menu opens AddSubscribers.
 */
public class PhotoList extends FragmentActivity {
    /**
     * Item id shared by onCreateOptionsMenu and onOptionsItemSelected; both must use the same
     * value for a tap on the item to be recognised.
     */
    static int ACTION_ADD_SUBSCRIBERS = 1;
    String album_id;
    String album_name;
    Boolean album_access_write;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_list);

        Intent intent = getIntent();
        album_id = intent.getStringExtra("album_id");
        album_name = intent.getStringExtra("album_name");
        // Defaults to false when the extra is absent, so such an album gets no add-subscribers
        // item.
        album_access_write = intent.getBooleanExtra("album_access_write", false);
        if (album_name != null) setTitle(album_name);

        ArrayList<String> params = new ArrayList<String>();
        // Query parameters are passed to the manager as ready key=value strings.
        params.add("album_id=" + album_id);

        calnonixApiManager zam = new calnonixApiManager();
        // Success runs later, after onCreate has returned, so the grid appears only once the reply
        // arrives.
        zam.query(this, "get_photos", params, new zamQueryCallback() {
            @Override
            public void Success(JSONObject response) {
                try {
                    JSONArray data = response.getJSONArray("data");
                    ArrayList<String> photos = new ArrayList<String>();
                    ArrayList<String> pars = new ArrayList<String>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject photo = data.getJSONObject(i);
                        photos.add(photo.getString("photo_url"));
                        pars.add(photo.toString());
                    }

                    Bundle arguments = new Bundle();
                    arguments.putStringArrayList("photos", photos);
                    arguments.putStringArrayList("pars", pars);
                    // The fragment gets the token saved under api_pref, or an empty string when
                    // none has been stored.
                    arguments.putString("token", getSharedPreferences("api_pref", MODE_PRIVATE).getString("access_token", ""));
                    arguments.putString("album", album_id);
                    arguments.putString("album_name", album_name);
                    arguments.putBoolean("album_access_write", album_access_write);

                    ImageGridFragment grid = new ImageGridFragment();
                    grid.setArguments(arguments);
                    // The reply can arrive after the activity has saved its state;
                    // commitAllowingStateLoss avoids the IllegalStateException that a plain commit
                    // throws in that case.
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, grid).commitAllowingStateLoss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (album_access_write) menu.add(0, ACTION_ADD_SUBSCRIBERS, 0, getResources().getString(R.string.add_subscribers));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ACTION_ADD_SUBSCRIBERS) {
            Intent intent = new Intent(this, AddSubscribers.class);
            intent.putExtra("album_id", album_id);
            intent.putExtra("album_name", album_name);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

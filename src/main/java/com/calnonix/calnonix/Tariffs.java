/*
 * Fills a plain list with the backend's tariffs. A get_tariffs query is sent with no parameters.
 * When the reply arrives, each entry of its data array becomes one line of text with the title,
 * space and price, followed by the photos and rub string resources.
 */
package com.calnonix.calnonix;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the backend's tariffs: title, photo count and price. There is no purchase here.
 */
public class Tariffs extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);

        // Final so the reply callback can set its adapter.
        final ListView list = (ListView) findViewById(R.id.listView);

        calnonixApiManager zam = new calnonixApiManager();
        zam.query(this, "get_tariffs", new ArrayList<String>(), new zamQueryCallback() {
            @Override
            public void Success(JSONObject response) {
                try {
                    JSONArray data = response.getJSONArray("data");
                    ArrayList<String> tariffs = new ArrayList<String>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject tariff = data.getJSONObject(i);
                        // For title Basic, space 100 and price 50, the row reads Basic: 100, then
                        // the photos text, a comma, 50 and the rub text.
                        tariffs.add(tariff.getString("title") + ": " + tariff.getString("space") + " "
                                + getResources().getString(R.string.photos) + ", " + tariff.getString("price") + " "
                                + getResources().getString(R.string.rub));
                    }
                    list.setAdapter(new ArrayAdapter<String>(Tariffs.this, android.R.layout.simple_list_item_1, tariffs));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

/*
 * Shows and edits the user's name and phone, and shows the current tariff. onCreate starts API
 * queries through calnonixApiManager: one fills the name and phone fields and one fills the tariff
 * title, free space and end date. The save button's handler sends the edited values and opens
 * Albums on success. One progress bar is shared among these queries: pressing save shows it, and
 * it is hidden by the profile query's success and by the PostQuery of the save and tariff queries.
 * Analytics sessions follow onResume and onPause.
 */
package com.calnonix.calnonix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends Activity {

    EditText edit_name, edit_phone;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        edit_name  = (EditText) findViewById(R.id.name);
        edit_phone  = (EditText) findViewById(R.id.phone);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        String eventParameters = "{ \"status\":\"open\"}";
        YandexMetrica.reportEvent("Профиль", eventParameters);



        // The profile query takes no parameters.
        ArrayList<String> params = new ArrayList<String>();
        calnonixApiManager zam = new calnonixApiManager();

        zam.query(this, "app_profile_info_get", params, new zamQueryCallback() {
            @Override
            public void Success(JSONObject result) {
                try {
                    // Takes the first element of the data array. A missing array or field throws,
                    // which leaves the fields empty.
                    JSONObject data = result.getJSONArray("data").getJSONObject(0);
                    edit_name.setText((String) data.get("name"));
                    edit_phone.setText((String) data.get("phone"));
                    progressBar.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        final Button save_but = (Button) findViewById(R.id.save);
        save_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String name = edit_name.getText().toString();
                String phone = edit_phone.getText().toString();

                progressBar.setVisibility(View.VISIBLE);

                ArrayList<String> params = new ArrayList<String>();
                // Each parameter is a "key=value" string holding the text as typed, e.g.
                // "phone=123".
                params.add("name="+name);
                params.add("phone="+phone);
                calnonixApiManager zam = new calnonixApiManager();

                zam.query(Profile.this, "app_profile_info_change", params, new zamQueryCallback() {
                    @Override
                    public void Success(JSONObject result) {
                        try {
                            if (result.getString("status").equals("success")){
                                Intent intent = new Intent(Profile.this, Albums.class);
                                // On success the user goes on to Albums; this activity is not
                                // finished, so it stays on the back stack.
                                startActivity(intent);
                            }
                        } catch (org.json.JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void PostQuery() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        });

        final TextView tariff_title = (TextView) findViewById(R.id.tariff_name_value);
        final TextView stop_date_value = (TextView) findViewById(R.id.stop_date_value);
        final TextView free_space = (TextView) findViewById(R.id.free_space);

        ArrayList<String> params2 = new ArrayList<String>();
        // Reuses the manager made for the profile query.
        zam.query(Profile.this, "get_my_tariff", params2, new zamQueryCallback() {
            @Override
            public void Success(JSONObject result) {
                try {
                    if (result.getString("status").equals("success")){

                        JSONObject tariff =  result.getJSONObject("data");

                        tariff_title.setText(tariff.getString("title"));

                        // Free space is shown as a number of photos, e.g. "120" followed by the
                        // photos string.
                        free_space.setText(tariff.getString("free_space") + " " + getResources().getString(R.string.photos));

                        Integer date_timestamp_int = tariff.getInt("expired");

                        // An expiry of 0 or less means no end date, so both the end-date label and
                        // its value are blanked.
                        if (date_timestamp_int > 0 ) {

                            calnonixApiManager zam = new calnonixApiManager();
                            stop_date_value.setText(
                                    zam.timestampToString(date_timestamp_int, Profile.this)
                            );

                        } else {
                            TextView tarif_stop = (TextView) findViewById(R.id.tarif_stop);
                            tarif_stop.setText("");
                            stop_date_value.setText("");
                        }
                    }

                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void PostQuery() {
                progressBar.setVisibility(View.GONE);
            }
        });

        Button tariff_change = (Button) findViewById(R.id.change_tariff);

        tariff_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Profile.this, Tariffs.class);
                startActivity(intent);
            }
        });



    }

    public void toast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so no menu items are added.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // action_settings is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPauseActivity below so that analytics track time spent on this screen.
        YandexMetrica.onResumeActivity(this);
    }

    @Override
    protected void onPause() {
        YandexMetrica.onPauseActivity(this);
        super.onPause();
    }
}

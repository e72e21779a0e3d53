/*
 * Receives one or more shared images and sends them to albums the user picks. onCreate checks
 * connectivity, then uses calnonixApiManager to check the stored token and whether the tariff has
 * free space. It then fills the layout with one checkbox per album returned for permission=write.
 * Checking a box adds its album id to albums, and unchecking removes it. The send button calls
 * sendPhoto, which collects the shared image URIs from the intent, starts the PhotoUpLoader
 * service with albums, photos and the comment, and closes the screen. Activity resume and pause,
 * plus two send events, are reported to Yandex Metrica.
 */
package com.calnonix.calnonix;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click and checked-change interfaces, but the send button and the album checkboxes
 * use separate listener objects.
 */
public class share extends Activity implements View.OnClickListener, CheckBox.OnCheckedChangeListener {

    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int ID_BUTTON = 1001;
    private Uri fileUri;
    private TextView tvOut;
    /**
     * Ids of the checked albums as strings, in the order they were checked; passed to the upload
     * service as one string.
     */
    ArrayList<String> albums = new ArrayList<String>();
    ArrayList<InputStream> photos = new ArrayList<>();
    /**
     * URIs of the shared images, filled by sendPhoto.
     */
    ArrayList<Uri> photos_array = new ArrayList<>();
    SharedPreferences sPref;
    String server_url;
    String client_id;
    /**
     * Access token read once in onCreate and sent explicitly with get_albums.
     */
    String token;
    Bundle extras;
    Button btn_send;
    EditText edit_comment;
    calnonixApiManager zam;

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        // Temporary title while the album list loads; replaced once get_albums succeeds.
        setTitle                        ( getResources().            getString(R.string.loading_album_list)          );


        String eventParameters = "{ \"status\":\"start\"}";
        // Reports the start of a share to the metrics library, with a JSON parameter string.
        com.yandex.metrica.YandexMetrica.reportEvent("Отправка на сервер",eventParameters);


        // get intent and its extras
        Intent intent   = getIntent();
        extras          = intent.getExtras();

        sPref           = getSharedPreferences  ( "api_pref",         MODE_PRIVATE        );
        token           = sPref.                getString               ( "access_token", ""     );
        server_url      = getResources().        getString               ( R.string.api_settings_server );
        client_id       = getResources().        getString               ( R.string.api_settings_client_id );

        // Separate manager instance used only for isOnline, which needs a context.
        calnonixApiManager zamtmp = new calnonixApiManager();
        zamtmp.setContext(this);
        // When offline, two dialogs show the same message: the one from alert only closes, while
        // OK in the second ends the process. onCreate does not stop here, so the queries below
        // still run and take their cached replies.
        if (!zamtmp.isOnline()) {
            alert(getResources().getString(R.string.offline_send_photo_impossible));
            AlertDialog.Builder builder = new AlertDialog.       Builder(share.this);
            builder.setTitle                 ( getResources().            getString(R.string.attention))
                    .setMessage              (getResources().             getString(R.string.offline_send_photo_impossible))
                    .setIcon                 (R.drawable.ic_launcher                                             )
                    .setCancelable           (false                                                              )
                    .setNegativeButton       ("OK",
                            new DialogInterface. OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // System.exit ends the whole app process, not only this
                                    // screen.
                                    System.exit(0);
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.container);

        View.OnClickListener oclBtnOk = new View.OnClickListener() {
            public void onClick(View v) {
                sendPhoto();
            }
        };

        btn_send = (Button) findViewById(R.id.send);
        // Uploads start only from this button.
        btn_send.setOnClickListener(oclBtnOk);

        edit_comment = (EditText) findViewById(R.id.comment);

        ArrayList<String> params = new ArrayList<>();
        // Local instance captured by the callbacks below. query sets its context to this activity,
        // which getErrorByNo needs later.
        calnonixApiManager zam = new calnonixApiManager();
        // Token check: a non-success reply opens MyActivity. With no stored token, query itself
        // logs out and this callback never runs.
        zam.query(this, "checked_access_token",  params, new zamQueryCallback() {
            public void Success(JSONObject response) {
                try {
                    if (!response.getString("status").equals("success")) {
                        Intent intent = new Intent(share.this,MyActivity.class);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        ArrayList<String> params1 = new ArrayList<>();
        // Sent without waiting for the token check; the album list is requested only after this
        // reply.
        zam.query(this, "get_my_tariff",   params1, new zamQueryCallback() {
            public void Success(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")) {
                        // A free_space of exactly 0 blocks sending: the dialog offers the tariffs
                        // screen, or exits the app through System.exit. Any other value goes on to
                        // load the albums.
                        if (response.getJSONObject("data").getInt("free_space") == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(share.this);
                            builder.setTitle(getResources().getString(R.string.attention))
                                    .setMessage(zam.getErrorByNo(31))
                                    .setCancelable(false)
                                    .setPositiveButton(getResources().getString(R.string.buy_space),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    Intent intent = new Intent(share.this, Tariffs.class);
                                                    startActivity(intent);
                                                    dialog.cancel();
                                                }
                                            })
                                    .setNegativeButton("ОК",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    System.exit(0);
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.show();



                        } else {


                            // query also adds client_id and access_token itself. Listing them here
                            // puts them in the cache key, which then has the form
                            // get_albums[client_id=X, access_token=Y, permission=write], so a
                            // cached album list is found only with the same token.
                            ArrayList<String> params = new ArrayList<>();
                            params.add("client_id=" + client_id);
                            params.add("access_token=" + token);
                            params.add("permission=write");

                            zam.query(share.this, "get_albums", params, new zamQueryCallback() {
                                public void Success(JSONObject response) {

                                    try {


                                        if (response.getString("status").equals("success")) {


                                            // Final title, set once the album list has arrived.
                                            setTitle (getResources().getString(R.string.title_activity_share));


                                            JSONArray data = response.getJSONArray("data");
                                            final int data_length = data.length();


                                            // With an empty list, main opens instead and no
                                            // checkboxes are added; this screen is not finished.
                                            if(data_length>0) {
                                                for (int i = 0; i < data_length; i++) {


                                                    final JSONObject album = data.getJSONObject(i);

                                                    CheckBox checkbox = new CheckBox(share.this);
                                                    checkbox.setText(album.getString("name"));
                                                    // The album id becomes the checkbox view id; the
                                                    // change listener turns it back into the string
                                                    // stored in albums.
                                                    checkbox.setId(album.getInt("id"));

                                                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                    checkbox.setLayoutParams(lparams);

                                                    // Uses the field listener, not this activity's own
                                                    // onCheckedChanged.
                                                    checkbox.setOnCheckedChangeListener(albumCheckedChangeListener);
                                                    layout.addView(checkbox);
                                                }
                                            }
                                            else {
                                                Intent intent = new Intent(share.this, main.class);
                                                startActivity(intent);

                                            }
                                        } else {
                                            // Failure replies are shown in a dialog with the
                                            // manager's message for error_no.
                                            int error_no = response.getJSONObject("response").getInt("error_no");
                                            alert(zam.getErrorByNo(error_no));
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }


                                }
                            });







                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });






    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.my, menu);
        return  true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Defaults to true, meaning the item was handled; other ids take the superclass result.
        boolean result = true;

        int id = item.getItemId();


        if (id == R.id.action_settings) {

            Intent i = new Intent();
            i.setClass(this, PreferencesActivity.class);
            startActivity(i);

        }

        else if (id == R.id.logout) {

            calnonixApiManager zam= new calnonixApiManager();
            // logOut clears the session and the reply cache and opens MyActivity; this screen is
            // not finished.
            zam.logOut(this);

        }

        else {
            result = super.onOptionsItemSelected(item);
        }

        return result;

    }

    /**
     * Shows a non-cancelable dialog whose OK only dismisses it.
     */
    public void alert(String message) {

        AlertDialog.Builder builder = new AlertDialog.       Builder(share.this);
        builder.setTitle                 ( getResources().            getString(R.string.attention))
                .setMessage              ( message                                           )
                .setCancelable           ( false                                             )

                .setNegativeButton       ( "ОК",
                        new DialogInterface. OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    public void onClick(View v) {

    }
    CompoundButton.OnCheckedChangeListener albumCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton checkbox, boolean checked) {

            // The id is kept as a string, so remove finds the entry that add stored for the same
            // album.
            String album_id = String.valueOf(checkbox.getId());

            // keep the list of selected album ids in sync with the checkbox
            if (checked)
            { albums.add(album_id); }
            else { albums.remove(album_id); }
        }
    };
    /**
     * Required by the interface. The checkboxes use albumCheckedChangeListener.
     */
    public void onCheckedChanged(CompoundButton checkbox, boolean checked) {

    }

    public void toast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Collects the shared image URIs from the intent that opened this screen. It hands them to the
     * PhotoUpLoader service with the checked album ids and the comment. For ACTION_SEND_MULTIPLE
     * it reads every item of the intent's ClipData, which needs API 16; any other action reads one
     * Uri from EXTRA_STREAM.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void sendPhoto() {



        String eventParameters = "{ \"status\":\"run\"}";
        // Reports that sending was started, with the same event name as in onCreate.
        com.yandex.metrica.YandexMetrica.reportEvent("Отправка на сервер",eventParameters);

        // get intent and its extras
        Intent intent       = getIntent();
        extras              = intent.getExtras();

        if (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {

            ClipData photos = intent.getClipData();
            int data_length = photos.getItemCount();
            for(int i=0; i<data_length; i++) {
                Uri item_uri = photos.getItemAt(i).getUri();
                photos_array.add(item_uri);
            }

            Intent uploader  = new Intent(this, PhotoUpLoader.class);
            // albums is passed in its toString form: checking albums 12 and then 7 gives "[12,
            // 7]", and no selection gives "[]".
            uploader.putExtra( "albums",            albums.toString()                       );
            uploader.putExtra( "photos",               photos_array                            );
            uploader.putExtra( "comment",           edit_comment.getText().         toString()      );
            startService(uploader);

        } else {

            // A single share carries its image as the EXTRA_STREAM Uri.
            Uri photo_data = extras.getParcelable(Intent.EXTRA_STREAM);
            // Cleared so that exactly one Uri is sent.
            photos_array.clear();
            photos_array.add(photo_data);

            Intent uploader  = new Intent(this, PhotoUpLoader.class);
            uploader.putExtra( "albums",            albums.toString()                       );
            uploader.putExtra( "photos",               photos_array                            );
            uploader.putExtra( "comment",           edit_comment.getText().         toString()      );
            startService(uploader);

        }

        // The screen closes once the upload service is started.
        finish();



    }


    @Override
    protected void onResume() {
        super.onResume();

        // Tells the metrics library this activity is in the foreground; paired with
        // onPauseActivity in onPause.
        com.yandex.metrica.YandexMetrica.onResumeActivity(this);

    }

    @Override
    protected void onPause() {

        // Reported before super.onPause, the reverse of onResume, where the call follows super.
        com.yandex.metrica.YandexMetrica.onPauseActivity(this);
        super.onPause();
    }

}

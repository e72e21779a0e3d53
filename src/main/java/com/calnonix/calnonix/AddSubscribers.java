/*
 * Lists the device contacts whose phone numbers normalize to an 11-digit number starting with 7,
 * and lets the user grant one of them read or write permission on an album. The album id and name
 * come from the launching intent. onCreate queries the contacts provider once and builds one
 * clickable row per matching number. A click opens a permission dialog, and saving sends an
 * "album_add_permission" request through calnonixApiManager; the reply either confirms with a
 * toast or, when the result is not "done", offers to share an invite text. Each stage reports a
 * status to Yandex Metrica under the same event name.
 */
package com.calnonix.calnonix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddSubscribers extends Activity {

    /**
     * The album the permission is granted on; it is read from the intent in onCreate and sent as
     * album_id when the user saves.
     */
    String album_id;
    /**
     * Used only as the screen title.
     */
    String album_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_subscribers);
        Intent intent = getIntent();
        // The save handler reads album_id later, when a row is clicked, so it must be set here
        // before any row exists.
        album_id = intent.getStringExtra("album_id");
        album_name = intent.getStringExtra("album_name");

        setTitle(album_name);

        String JSONYandexParams = "{ " +
                "\"status\":\"open\"}";
        // Reports that the screen was opened; the same event name is reused below with the
        // statuses change, send invite and error, so every outcome lands under one event.
        YandexMetrica.reportEvent("Добавить подписчика" , JSONYandexParams);

        final LinearLayout layout = (LinearLayout)findViewById(R.id.listView);

        // The projection order fixes the column indexes read below: 1 is the display name, 2 the
        // number and 3 the photo URI. A contact with several numbers yields one cursor row per
        // number, so it can appear more than once.
        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone._ID,ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_URI},null,null, null);

        // Hands the cursor to the activity, which deactivates and closes it along with its own
        // lifecycle, so it is not closed here.
        startManagingCursor(phones);
        if (phones.getCount() > 0) {
            while (phones.moveToNext()) {
                String phone = phones.getString(2);
                // Strips formatting so the digits can be compared, e.g. "+7 (912) 345-67-89"
                // becomes "79123456789".
                phone = phone.replaceAll("[^]\\d]", "");
                // Only 11-digit numbers in the 79 or 89 form are kept; every other number,
                // including shorter local or foreign ones, gets no row.
                if(phone.length() == 11 && (phone.startsWith("79") || phone.startsWith("89")) ) {
                    if(phone.startsWith("89")) {
                        // The 8 prefix is rewritten to 7 so both forms reach the server the same
                        // way: "89123456789" becomes "79123456789", and then "+79123456789" on the
                        // next line.
                        phone = "7" + phone.substring(1);
                    }
                    phone = "+" + phone;
                    LinearLayout horLayout = new LinearLayout(this);
                    LinearLayout.LayoutParams horLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Top and bottom margins come from a dimension resource; getDimension returns
                    // pixels as a float, hence the casts.
                    horLayoutParams.setMargins(10,(int)getResources().getDimension(R.dimen.album_preview_margin),0,(int)getResources().getDimension(R.dimen.album_preview_margin));
                    horLayout.setLayoutParams(horLayoutParams);
                    horLayout.setBackground(getResources().getDrawable(R.drawable.line_hover));
                    // The listener runs after the loop has moved on, so the number and name are
                    // copied into final locals here; reading the cursor inside onClick would
                    // return whatever row it is on by then.
                    final String finalPhone = phone;
                    final String name = phones.getString(1);
                    horLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A one-element array lets the anonymous choice listener change the
                            // selection. It starts at 0, which preselects the read item.
                            final Integer[] access = {0};
                            final CharSequence[] items = {getResources().getString(R.string.subscribers_edit_permissions_read), getResources().getString(R.string.subscribers_edit_permissions_write)};

                            AlertDialog.Builder builder = new AlertDialog.Builder(AddSubscribers.this);
                            builder.setTitle(getResources().getString(R.string.subscribers_add_permissions_dialog_title) + " " + name);
                            // Item index 0 is read and 1 is write, matching the switch in the save
                            // handler.
                            builder.setSingleChoiceItems(items, access[0], new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    access[0] = item;
                                }
                            });
                            builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Request parameters are plain "key=value" strings, passed to
                                    // the query as a list together with the action name.
                                    ArrayList<String> params = new ArrayList<String>();
                                    params.add("target_phone=" + finalPhone);
                                    String access_name = "";
                                    // Maps the chosen index to the permission word the server
                                    // receives.
                                    switch (access[0]) {
                                        case 0:
                                            access_name = "read";
                                            break;
                                        case 1:
                                            access_name = "write";
                                            break;
                                    }
                                    params.add( "permission=" + access_name);
                                    params.add( "album_id=" + album_id );

                                    calnonixApiManager zam = new calnonixApiManager();
                                    // Only Success is overridden in this callback.
                                    zam.query(AddSubscribers.this, "album_add_permission", params, new zamQueryCallback() {
                                        @Override
                                        public void Success(JSONObject response) {
                                            try {
                                                JSONObject data = response.getJSONObject("data");
                                                // Any result other than "done" leads to the invite
                                                // dialog. A missing data object or result field
                                                // throws instead, and the catch below reports it as
                                                // error.
                                                if(data.getString("result").equals("done")) {
                                                    toast(getResources().getString(R.string.subscribers_add_permissions_done));

                                                    String JSONYandexParams = "{ " +
                                                            "\"status\":\"change\"}";
                                                    YandexMetrica.reportEvent("Добавить подписчика" , JSONYandexParams);
                                                } else {
                                                    // The dialog is not cancelable, so the only way out
                                                    // is OK, which both closes it and opens the share
                                                    // chooser.
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(AddSubscribers.this);
                                                    builder.setTitle(getResources().getString(R.string.attention)).setMessage(getResources().getString(R.string.subscribers_add_permissions_invite))
                                                            .setCancelable(false)
                                                            .setNegativeButton("ОК",
                                                                    new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int id) {
                                                                            dialog.cancel();
                                                                            // A plain-text share intent carrying the invite
                                                                            // text. createChooser lets the user pick the app to
                                                                            // send it through, because the contact's number is
                                                                            // not attached.
                                                                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                                                            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                                                            sharingIntent.setType("text/*");
                                                                            sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.subscribers_add_permissions_invite_text));
                                                                            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.subscribers_add_permissions_invite_title)));
                                                                        }
                                                                    });

                                                    // Reported as soon as the invite dialog is shown,
                                                    // before OK is pressed, so it counts offers rather
                                                    // than invites actually shared.
                                                    String JSONYandexParams = "{ " +
                                                            "\"status\":\"send invite\"}";
                                                    YandexMetrica.reportEvent("Добавить подписчика" , JSONYandexParams);

                                                    AlertDialog alert = builder.create();
                                                    alert.show();
                                                }
                                            } catch (JSONException e) {
                                                // A malformed reply is only reported and logged; the
                                                // user sees no message.
                                                String JSONYandexParams = "{ " +
                                                        "\"status\":\"error\"}";
                                                YandexMetrica.reportEvent("Добавить подписчика" , JSONYandexParams);
                                                e.printStackTrace();
                                            }

                                        }
                                    });


                                }
                            });
                            // Cancel only dismisses the dialog; no request is sent and the chosen
                            // access is dropped.
                            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                }
                            });

                            // Create the AlertDialog object and show it
                            AlertDialog alert = builder.create();
                            alert.show();

                        }
                    });

                    // вертикальный кантейнер
                    LinearLayout vertLayout = new LinearLayout(this);
                    vertLayout.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams vertLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    vertLayout.setLayoutParams(vertLayoutParams);

                    ImageView img = new ImageView(this);
                    // Contacts without a photo URI fall back to the bundled contact icon.
                    if(!phones.isNull(3)) {
                        img.setImageURI(Uri.parse(phones.getString(3)));
                    } else {
                        // нет фото
                        img.setImageResource(R.drawable.icon_contact);
                    }
                    // The photo is a square sized from a dimension resource and cropped to fill
                    // it.
                    img.setLayoutParams(new AbsListView.LayoutParams((int)getResources().getDimension(R.dimen.subscribers_contact_photo),(int)getResources().getDimension(R.dimen.subscribers_contact_photo)));
                    img.setPadding(10, 0, 20, 0);
                    img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    horLayout.addView(img);

                    TextView textView = new TextView(this);
                    textView.setText(phones.getString(1));
                    textView.setTextColor(Color.WHITE);
                    textView.setTextSize(18);
                    textView.setPadding(10, 0, 0, 0);
                    vertLayout.addView(textView);

                    TextView textView1 = new TextView(this);
                    // Shows the normalized number, e.g. +79123456789, not the formatting stored in
                    // the contact.
                    textView1.setText(phone);
                    textView1.setTextColor(Color.WHITE);
                    textView1.setTextSize(12);
                    textView1.setPadding(20, 5, 0, 0);
                    textView1.setTextColor(Color.GRAY);
                    vertLayout.addView(textView1);


                    horLayout.addView(vertLayout);

                    // Rows are appended in cursor order; no sorting is applied here.
                    layout.addView(horLayout);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so this screen adds no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // An action_settings click is consumed with no action; every other item goes to the
            // superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows text in a dialog that back and outside touches cannot dismiss; its OK button only
     * closes it.
     */
    public void alert(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.attention)).setMessage(text)
                .setCancelable(false)
                .setNegativeButton("ОК",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A short toast on the application context, so it is not tied to this activity's window.
     */
    public void toast(String text) {
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(getApplicationContext(), text, duration);
        toast.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts Yandex Metrica's tracking of this activity; it is paired with onPauseActivity
        // below.
        YandexMetrica.onResumeActivity(this);
    }

    @Override
    protected void onPause() {
        // Metrica is told about the pause before the superclass handles it.
        YandexMetrica.onPauseActivity(this);
        super.onPause();
    }
}

/*
 * Shows an album's photos full screen, one per page, and lets the user share, save, re-comment or
 * delete the photo shown. The intent supplies two lists indexed by page: photos holds URLs, and
 * photo_pars holds one JSON string per photo with its comment, link, timestamp and GPS text. After
 * every pager update the adapter refreshes the title, comment and date panel and rebinds the
 * buttons to the current page. Saving a comment writes back into photo_pars, and a successful
 * delete opens the album's photo list.
 */
package com.calnonix.calnonix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photo extends FragmentActivity {
    static final String TAG = "myLogs";
    /**
     * The photo count of this screen's album; getCount reads it.
     */
    int PAGE_COUNT = 0;

    /**
     * Photo URLs in page order. They identify the photo in the set_comment and delete requests.
     */
    ArrayList<String> photos;
    ArrayList<String> photos_to_send;
    PagerAdapter pagerAdapter;
    FullPhotoViewPager pager;
    /**
     * Index of the photo tapped in the list; it is 0 when the intent has no such extra.
     */
    Integer current_photo;
    /**
     * Same URLs as photos, in the same order, handed to each page's fragment.
     */
    List<String> pages = new ArrayList<String>();
    /**
     * Parallel to photos. Index i holds photo i's JSON, which is re-parsed on each read and
     * replaced as a whole string when its comment changes.
     */
    ArrayList<String> photo_pars = new ArrayList<String>();
    String album;
    String album_name;
    public ImageLoader imageLoader;
    public DisplayImageOptions options;

    // these fields are used for photo delete
    public SharedPreferences sPref;
    String token;
    String server_url;
    String client_id;
    String current_photo_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        imageLoader = ImageLoader.getInstance();

        // Images loaded with these options are kept in the disk cache rather than in memory. A
        // failed load shows the load_fail drawable.
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.load_fail)
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        Intent intent = getIntent();
        current_photo = intent.getIntExtra("current_photo", 0);
        photo_pars = intent.getStringArrayListExtra("photo_pars");
        photos = intent.getStringArrayListExtra("photos");
        // The photo opened first; the delete action sends the URL of the page shown.
        current_photo_url = photos.get(current_photo);
        album = intent.getStringExtra("album");
        album_name = intent.getStringExtra("album_name");
        int data_length = photos.size();

        // Copies in order, so a pager position indexes pages, photos and photo_pars alike.
        for(int i = 0; i < data_length; i++) {
            pages.add(i, photos.get(i));
        }
        PAGE_COUNT = data_length;

        pager = (FullPhotoViewPager) findViewById(R.id.viewpager);
        pagerAdapter  = new MyFragmentPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // Called after setAdapter, so the pager can open on the tapped photo.
        pager.setCurrentItem(current_photo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        calnonixApiManager zam = new calnonixApiManager();
        zam.setContext(this);
        // Offline, no menu is inflated, so the edit and delete actions can't be reached. The
        // method still returns true.
        if(zam.isOnline()) getMenuInflater().inflate(R.menu.photo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        // Opening the profile does not return early; the later ids don't match, so control ends in
        // the superclass call.
        if (id == R.id.action_profile) {
            Intent intent = new Intent(Photo.this, Profile.class);
            startActivity(intent);
        }

        if (id == R.id.action_edit_comment) {
            EditText editText = new EditText(this);

            try {
                // Pre-fills the field with the current page's comment. If the JSON can't be read,
                // the field starts empty.
                JSONObject current_photo_pars = new JSONObject(photo_pars.get(pager.getCurrentItem()));
                editText.setText(current_photo_pars.getString("comment"));
            } catch (JSONException e) {
                Log.d("calnonix", "error get comment");
            }

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getResources().getString(R.string.edit_comment));
            dialog.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {

                    // Parameters are passed to query as "key=value" strings. The page is read at
                    // the moment Save is tapped, not when the dialog opened.
                    ArrayList<String> params = new ArrayList<String>();
                    final String comm = editText.getText().toString();
                    params.add("photo_url=" + photos.get(pager.getCurrentItem()));
                    params.add("comment=" + comm);

                    calnonixApiManager zam = new calnonixApiManager();
                    zam.query(Photo.this, "set_comment", params, new zamQueryCallback() {
                        @Override
                        public void Success(JSONObject data) {
                            // On success, both the visible comment view and photo_pars are
                            // updated. finishUpdate reads photo_pars, so the saved text survives
                            // paging away and back.
                            TextView com = (TextView) findViewById(R.id.comment);
                            com.setText(editText.getText().toString());
                            try {
                                String comm = editText.getText().toString();
                                // An empty comment, or one equal to "null", hides the view,
                                // matching the rule finishUpdate uses.
                                if(!comm.isEmpty() && !comm.equals("null")) {
                                    com.setVisibility(View.VISIBLE);
                                } else {
                                    com.setVisibility(View.GONE);
                                }
                                Integer current_item = pager.getCurrentItem();
                                // photo_pars stores strings, so the entry is parsed, changed and
                                // serialised back into the same slot.
                                JSONObject current_photo_pars = new JSONObject(photo_pars.get(current_item));
                                current_photo_pars.put("comment", comm);
                                photo_pars.set(current_item, current_photo_pars.toString());
                            } catch (JSONException e) {
                                Log.d("calnonix", "error saved comment");
                            }
                        }
                    });
                }
            });
            dialog.setView(editText);
            dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.cancel();
                }
            });
            dialog.setCancelable(true);
            AlertDialog alert = dialog.create();
            alert.show();
            return true;
        }

        if (id == R.id.action_delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog can't be dismissed from outside, so only Yes or No closes it.
            builder.setTitle(getResources().getString(R.string.attention))
                    .setMessage(getResources().getString(R.string.photo_deleted_approve))
                    .setCancelable(false)
                    .setNeutralButton(getResources().getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // delete here
                                    sPref = getSharedPreferences("api_pref", MODE_PRIVATE);
                                    // The token comes from the "api_pref" preferences, and is
                                    // empty when none has been stored.
                                    token = sPref.getString("access_token", "");
                                    server_url = getResources().getString(R.string.api_settings_server);
                                    client_id = getResources().getString(R.string.api_settings_client_id);

                                    // The request carries a one-element array holding the URL of
                                    // the page shown when Yes is tapped.
                                    JSONArray photos_url = new JSONArray();
                                    try {
                                        photos_url.put(0, photos.get(pager.getCurrentItem()));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // The client is built with fixNoHttpResponseException off and
                                    // ports 80 and 443 for HTTP and HTTPS.
                                    final AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                                    String request_uri = server_url + "photos_delete_by_url";
                                    RequestParams params = new RequestParams();
                                    params.put("photos", photos_url);
                                    params.put("client_id", client_id);
                                    params.put("access_token", token);

                                    client.post(request_uri, params, new JsonHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                            try {
                                                // Only a "success" status opens the album's photo
                                                // list. Any other reply, a parse error or a failed
                                                // request leaves this screen as it is.
                                                if (response.getString("status").equals("success")) {
                                                    Intent intent = new Intent(Photo.this, PhotoList.class);
                                                    intent.putExtra("album_id", album);
                                                    intent.putExtra("album_name", album_name);
                                                    startActivity(intent);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                    )
                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * FragmentStatePagerAdapter destroys off-screen fragments and keeps their saved state, so
     * getItem may run again for a position already seen.
     */
    private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
        public MyFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Each fragment gets its position plus the whole URL and parameter lists, and picks
            // out its own entry.
            return FullPhotoFragment.newInstance(position, pages, photo_pars);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        /**
         * Runs after each pager update, including page changes. It re-reads the current position
         * so the panels and buttons always describe the page shown.
         */
        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);

            Integer position = pager.getCurrentItem();
            RelativeLayout top_panel = (RelativeLayout) findViewById(R.id.top_panel);
            LinearLayout bottom_panel = (LinearLayout) findViewById(R.id.bottom_panel);
            TextView view_title = (TextView) top_panel.findViewById(R.id.title);
            view_title.setText(album_name);

            final TextView view_comment = (TextView) bottom_panel.findViewById(R.id.comment);
            TextView view_gps = (TextView) bottom_panel.findViewById(R.id.gps);

            try {
                JSONObject current_photo_pars = new JSONObject(photo_pars.get(position));
                // final so the click listeners below can capture it. The listeners are replaced on
                // every update, so each one acts on the current page's link.
                final String link = current_photo_pars.getString("photo_link");

                ImageButton shareButton = (ImageButton) findViewById(R.id.share);
                shareButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ImageLoader imageLoader = ImageLoader.getInstance();
                        // The file is looked up in the image loader's disk cache by link. Making
                        // it world-readable lets the app receiving the share open the file URI.
                        File photo = imageLoader.getDiscCache().get(link);
                        photo.setReadable(true, false);

                        // If the photo isn't in the disk cache yet, the tap does nothing.
                        if(photo.exists()) {
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            sharingIntent.setType("image/*");
                            Uri uri = Uri.fromFile(photo);
                            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share)));
                        }
                    }
                });

                ImageButton downloadButton = (ImageButton) findViewById(R.id.download);
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ImageLoader imageLoader = ImageLoader.getInstance();
                        File photo = imageLoader.getDiscCache().get(link);
                        photo.setReadable(true, false);

                        if(photo.exists()) {
                            try {
                                // The gallery title is the comment shown, or the album name when
                                // there is no comment; finishUpdate clears the view for a "null"
                                // comment. insertImage returns the new entry's URI, or null on
                                // failure.
                                String name = (String) view_comment.getText();
                                if(name.isEmpty()) name = album_name;
                                String new_file = MediaStore.Images.Media.insertImage(getContentResolver(), photo.getAbsolutePath(), name, null);
                                if (new_file == null || new_file.isEmpty()) {
                                    toast(getResources().getString(R.string.photo_copied_to_gallery_error));
                                } else {
                                    toast(getResources().getString(R.string.photo_copied_to_gallery));
                                }
                            } catch (FileNotFoundException e) {
                                toast(getResources().getString(R.string.photo_copied_to_gallery_error));
                            }
                        }
                    }
                });

                ImageButton menuButton = (ImageButton) findViewById(R.id.menu);
                menuButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Opens the same options menu as the action bar, which stays empty when
                        // offline.
                        openOptionsMenu();
                    }
                });

                String comment = current_photo_pars.getString("comment");
                // Clearing the text as well as hiding the view keeps the download title falling
                // back to the album name.
                if(comment.equals("null") || comment.isEmpty()) {
                    view_comment.setVisibility(View.GONE);
                    view_comment.setText("");
                } else {
                    view_comment.setText(comment);
                    view_comment.setVisibility(View.VISIBLE);
                }
                // The panel always shows the date. GPS text is appended after ". " unless it reads
                // "null"; for example, a date D and GPS text G give "D. G".
                Integer date_timestamp_int = current_photo_pars.getInt("date_timestamp");
                calnonixApiManager zam = new calnonixApiManager();
                String gps_text = zam.timestampToString(date_timestamp_int, Photo.this);
                String gps_text_tmp = current_photo_pars.getString("gps_text");
                if(!gps_text_tmp.equals("null")) {
                    gps_text += ". " + gps_text_tmp;
                }
                view_gps.setText(gps_text);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void toast(String s) {
        // Uses the application context, so the toast does not depend on this activity's window.
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
    }
}

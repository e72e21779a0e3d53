/*
 * Shows the user's albums in a grid fetched with a "get_albums" request through
 * calnonixApiManager, and routes to other screens from the options menu. Each album in the reply
 * is copied into a small JSON object and kept as a string in the albums list, which AlbumAdapter
 * parses back for every cell. An empty reply opens the main screen, and exactly one album opens
 * its PhotoList directly. The request callbacks drive the offline notice, the progress bar and the
 * swipe-to-refresh spinner, and several actions reload by restarting the activity with its own
 * intent.
 */
package com.calnonix.calnonix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.yandex.metrica.YandexMetrica;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Albums extends Activity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Holds one serialized JSON object per album, with the keys cover, name, count, last_date, id
     * and access. AlbumAdapter reads it by position.
     */
    ArrayList<String> albums = new ArrayList<String>();
    SharedPreferences sPref;
    TextView offline_notice;
    ProgressBar progressBar;
    SwipeRefreshLayout mSwipeRefreshLayout;
    calnonixApiManager zam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_albums);

        YandexMetrica.reportEvent("Альбомы");

        offline_notice = (TextView) findViewById(R.id.offline_text);
        // Tapping the notice marks the app online again and relaunches this activity with the same
        // intent, so the album request runs again on a fresh screen.
        offline_notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Application)getApplication()).setOnlineStatus(true);
                startActivity(getIntent());
                finish();
            }
        });
        sPref = getSharedPreferences("api_pref", MODE_PRIVATE);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        // This activity is its own refresh listener, so a pull calls onRefresh.
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // Loads the albums right away; the progress bar stays visible until the request's
        // PostQuery callback hides it.
        generateAlbums();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        calnonixApiManager zam = new calnonixApiManager();
        // The online check needs a context, so it is set before isOnline is called.
        zam.setContext(this);

        getMenuInflater().inflate(R.menu.albums, menu);

        // When offline, the notice is shown and the create-album and profile items are removed
        // from the menu.
        if(!zam.isOnline()) {
            offline_notice.setVisibility(View.VISIBLE);
            menu.removeItem(R.id.action_new_album);
            menu.removeItem(R.id.action_profile);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Stays true for new album and logout; the final branch replaces it with the superclass
        // result.
        boolean result = true;

        // Refresh is tested in its own if, so after restarting the activity, control still reaches
        // the final else and returns the superclass result.
        if (id == R.id.action_refresh ) {
            finish();
            startActivity(getIntent());
        }
        if ( id == R.id.action_new_album ) {



            // The dialog's input field; it is read only when Create is pressed.
            final EditText editText = new EditText(this);

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getResources().getString(R.string.action_new_album));
            dialog.setMessage(getResources().getString(R.string.albums_enter_new_album_name));
            dialog.setPositiveButton(getResources().getString(R.string.create), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    ArrayList<String> params = new ArrayList<String>();

                    String album_name = editText.getText().toString();

                    // An empty name falls back to a default taken from resources. A name made only
                    // of spaces is not empty and is sent as typed.
                    if(album_name.isEmpty()) {
                        album_name = getResources().getString(R.string.albums_new_album_default_name);
                    }

                    params.add( "album_name=" + album_name );

                    calnonixApiManager zam = new calnonixApiManager();
                    // On success the activity relaunches itself, so the new album shows up in a
                    // freshly loaded list; the reply's data is not read.
                    zam.query(Albums.this, "create_album", params, new zamQueryCallback() {
                        @Override
                        public void Success(JSONObject data) {
                            startActivity(getIntent());
                            finish();
                        }
                    });

                }
            });
            dialog.setView(editText);

            dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    // Cancel closes the dialog and sends nothing.
                    arg0.cancel();
                }
            });

            dialog.setCancelable(true);
            AlertDialog alert = dialog.create();
            alert.show();
        } else
        if ( id == R.id.logout ) {
            calnonixApiManager zam = new calnonixApiManager();
            // Logging out is left to calnonixApiManager.
            zam.logOut(this);
        } else {
            // Profile opens its screen and then still falls through to the superclass, whose
            // result becomes the return value.
            if (id == R.id.action_profile) {
                Intent intent = new Intent(this, Profile.class);
                startActivity(intent);
            }
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * A non-cancelable message dialog whose only OK button closes it.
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

    @Override
    public void onRefresh() {
        // generateAlbums only adds, so the old list goes first.
        albums.clear();
        generateAlbums();
    }

    /**
     * Requests the album list with no parameters. Every UI change happens in the callbacks, so
     * this method returns before any album is shown.
     */
    private void generateAlbums() {
        ArrayList<String> params = new ArrayList<String>();

        calnonixApiManager zam = new calnonixApiManager();

        zam.query(Albums.this, "get_albums", params, new zamQueryCallback() {
            @Override
            public void PostQuery() {
                // Hides the first-load bar and stops the swipe spinner, covering both the first
                // load and a pull-to-refresh.
                progressBar.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void Offline() {
                // Offline and Online only toggle the notice.
                offline_notice.setVisibility(View.VISIBLE);
            }

            @Override
            public void Online() {
                offline_notice.setVisibility(View.GONE);
            }

            @Override
            public void Success(JSONObject response) {
                try {
                    // Throws if data is missing or is not an array; the outer catch then only logs
                    // it, and no adapter is set.
                    JSONArray data = response.getJSONArray("data");

                int data_length = data.length();
                if(data_length > 0) {
                    // цикл, в котором генерит альбомы
                    for(int i=0; i < data_length; i++) {
                        try {
                            JSONObject album = data.getJSONObject(i);

                            // Copies only the fields the grid and its click handler use. An album
                            // missing any of them throws, is logged and is skipped, so the list
                            // can end up shorter than data.
                            JSONObject pars = new JSONObject();
                            pars.put("cover", album.getString("cover"));
                            pars.put("name", album.getString("name"));
                            pars.put("count", album.getString("count"));
                            pars.put("last_date", album.getString("last_date"));
                            pars.put("id", album.getInt("id"));
                            pars.put("access", album.getJSONObject("access"));

                            // Stored as a string and parsed again in getView.
                            albums.add(pars.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // With exactly one album, its photo list opens at once. This intent carries
                    // only id and cover, unlike a grid click, which also passes the name and the
                    // write flag. The grid is still built below, beneath the new screen.
                    if(data_length==1) {
                        try {
                            JSONObject album = data.getJSONObject(0);
                            Intent intent = new Intent(Albums.this, PhotoList.class);
                            intent.putExtra("album_id", album.getString("id"));
                            intent.putExtra("cover", album.getString("cover"));

                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    GridView grid = (GridView)findViewById(R.id.gridView);

                    // A new adapter is set on every successful load, and it reads the shared
                    // albums list directly.
                    AlbumAdapter album_grid = new AlbumAdapter();
                    grid.setAdapter(album_grid);
                } else {
                    // When there are no albums at all, the main screen opens; this activity is not
                    // finished.
                    Intent intent = new Intent(Albums.this, main.class);
                    startActivity(intent);
                }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // List Img Adapter
    static class ViewHolder {
        /**
         * The views of one cell that the image-loading callbacks update; the holder is stored as
         * the view's tag.
         */
        ImageView imageView;
        ProgressBar progressBar;
    }

    // Списко альбомных Адаптеров
    private class AlbumAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        AlbumAdapter() {
            inflater = LayoutInflater.from(Albums.this);
        }

        @Override
        public int getCount() {
            // Reads the shared albums list, so the grid size follows it.
            return albums.size();
        }

        /**
         * Removes one album from the shared list and redraws the grid; the view and parent
         * parameters are not used.
         */
        public void remove(int position, View convertView, ViewGroup parent) {
            //remove album from list
            albums.remove(position);
            //refresh data
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so an album's id changes when items before it are removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new cell is inflated on every call and convertView is not reused, so each cell
            // gets its own holder.
            View view = inflater.inflate(R.layout.adapter_album_item, parent, false);

            final ViewHolder holder = new ViewHolder();
            assert view != null;
            holder.imageView = (ImageView) view.findViewById(R.id.image);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
            view.setTag(holder);

            try {
                // Parses the stored string back. Any missing key below throws, and the catch
                // leaves the cell partly filled.
                final JSONObject album = new JSONObject(albums.get(position));

                TextView title = (TextView) view.findViewById(R.id.album_name);
                title.setText(album.getString("name"));

                TextView count = (TextView) view.findViewById(R.id.count);
                count.setText(album.getString("count"));

                TextView date = (TextView) view.findViewById(R.id.date);
                // last_date is a count of seconds since the epoch; a value of 0 or less means
                // there is no date.
                Integer last_date = album.getInt("last_date");

                if (last_date > 0 ) {
                    // Converted to milliseconds as a long so the product cannot overflow an int:
                    // 1,500,000,000 s becomes 1,500,000,000,000 ms, which is far beyond the int
                    // range.
                    Long timestamp_milliseconds = Long.valueOf(last_date) * 1000;
                    Date lastCommentDate = new Date(timestamp_milliseconds);
                    // Shows only the day and month, in the device's default time zone.
                    date.setText(new SimpleDateFormat("dd.MM").format(lastCommentDate));
                } else {
                    ImageView imageView3 = (ImageView) view.findViewById(R.id.imageView3);
                    // INVISIBLE rather than GONE keeps the space, so cells without a date keep the
                    // same layout.
                    date.setVisibility(View.INVISIBLE);
                    imageView3.setVisibility(View.INVISIBLE);
                }

                view.setOnClickListener( new View.OnClickListener() {
                    public void onClick( View v )
                    {
                        try {
                            Intent intent = new Intent(Albums.this, PhotoList.class);
                            intent.putExtra("album_id", album.getString("id"));
                            intent.putExtra("album_name", album.getString("name"));
                            intent.putExtra("cover", album.getString("cover"));
                            // The write flag is true only when access.write is the text "true" in
                            // any letter case; any other value, such as "1", gives false.
                            intent.putExtra("album_access_write", Boolean.parseBoolean( album.getJSONObject("access").getString("write") ));

                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } );
                // "no cover" marks albums without a cover image. Those skip loading and keep the
                // layout's own image.
                if(!album.getString("cover").equals("no cover")) {
                    // Light gray shows while loading, and both the empty-URI and failure cases use
                    // button_text_color. Images are cached on disk only, and RGB_565 takes 2 bytes
                    // per pixel instead of 4.
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.color.light_gray) // resource or drawable
                            .showImageForEmptyUri(R.color.button_text_color)
                            .showImageOnFail(R.color.button_text_color) // resource or drawable
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .considerExifParams(false)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build();

                    ImageLoader imageLoader = ImageLoader.getInstance();
                    // The shared loader is configured in Application.onCreate; the listeners below
                    // drive this cell's progress bar.
                    imageLoader.displayImage(album.getString("cover"), holder.imageView, options, new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            // Shows the bar from 0 when the download starts; both failure and
                            // completion hide it again.
                            holder.progressBar.setProgress(0);
                            holder.progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            holder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    }, new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String imageUri, View view, int current, int total) {
                            // Progress as a percentage, e.g. 512 of 2048 gives 25.
                            holder.progressBar.setProgress(Math.round(100.0f * current / total));
                        }
                    });
                } // End If No Cover
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }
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

/*
 * Shows an album's photos as a grid and, for a user with write access, offers set-as-cover and
 * delete from a long-press menu. onCreate builds the image options and reads the photo URLs,
 * per-photo JSON strings, token and album details from the arguments. onCreateView binds
 * ImageAdapter to the grid, and a tap opens the Photo activity with the full lists. imageUrls and
 * images_pars are index-aligned lists shared by the adapter, the click handler and the menu
 * actions, so a delete removes the same index from both. Tapping the offline notice marks the app
 * online and restarts the host activity.
 */
package com.calnonix.calnonix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageGridFragment extends Fragment {
    public static final int INDEX = 1;
    GridView gridView;
    DisplayImageOptions options;
    /**
     * server_url and client_id are filled from string resources only when a delete runs.
     */
    String server_url;
    String client_id;
    String album_id;
    String album_name;
    Boolean album_access_write;
    String token;
    /**
     * Starts empty so getCount works when no arguments are given; onCreate replaces it with the
     * argument list.
     */
    ArrayList<String> imageUrls = new ArrayList<>();
    ArrayList<String> images_pars = new ArrayList<>();
    /**
     * Menu item ids, used both when adding items and when dispatching the chosen one.
     */
    static int ACTION_DELETE = 1;
    static int ACTION_SET_AS_COVER = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The grid uses a disk cache only, and RGB_565 stores 2 bytes per pixel instead of 4,
        // which keeps thumbnails light in memory.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.light_gray) // resource or drawable
                .showImageForEmptyUri(R.color.button_text_color) // resource or drawable
                .showImageOnFail(R.color.button_text_color) // resource or drawable
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(false)
                .build();

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            imageUrls = bundle.getStringArrayList("photos");
            token = bundle.getString("token");
            album_id = bundle.getString("album");
            album_name = bundle.getString("album_name");
            // getBoolean yields false when the key is absent, so the context menu then stays
            // empty.
            album_access_write = bundle.getBoolean("album_access_write");
            images_pars = bundle.getStringArrayList("pars");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fr_image_grid, container, false);
        gridView = (GridView) rootView.findViewById(R.id.grid);
        gridView.setAdapter(new ImageAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(parent.getContext(), Photo.class);
                // Passes the whole lists and the tapped index so Photo can page through every
                // photo, starting at the tapped one.
                intent.putExtra("photos", imageUrls);
                intent.putExtra("current_photo", position);
                intent.putExtra("album", album_id);
                intent.putExtra("album_name", album_name);
                intent.putExtra("photo_pars", images_pars);
                startActivity(intent);

            }
        });
        // A long press on a tile opens the menu built in onCreateContextMenu.
        registerForContextMenu(gridView);

        TextView offline_notice = (TextView) rootView.findViewById(R.id.offline_text);
        offline_notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Application)inflater.getContext().getApplicationContext()).setOnlineStatus(true);
                // Relaunching the same intent and finishing this activity rebuilds the screen
                // under the new online status.
                startActivity(getActivity().getIntent());
                getActivity().finish();
            }
        });

        // The notice is visible only while the app is marked offline.
        if (((Application)inflater.getContext().getApplicationContext()).getOnlineStatus()) offline_notice.setVisibility(View.GONE); else offline_notice.setVisibility(View.VISIBLE);




        return rootView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        calnonixApiManager zam = new calnonixApiManager();
        zam.setContext(v.getContext());
        // Items are added only with write access and a live connection; otherwise the menu has no
        // items.
        if (album_access_write && zam.isOnline()) {
            menu.add(0, ACTION_SET_AS_COVER, 0, getResources().getString(R.string.set_as_cover));
            menu.add(0, ACTION_DELETE, 0, getResources().getString(R.string.delete));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Carries the long-pressed tile's position and view, which both actions use.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();


        if (id == ACTION_SET_AS_COVER) {
            int i = info.position;
            Context context = info.targetView.getContext();

            calnonixApiManager zam = new calnonixApiManager();
            ArrayList<String> params = new ArrayList<String>();
            // calnonixApiManager.query takes its parameters as key=value strings.
            params.add("album_id=" + album_id);
            params.add("photo_url=" + imageUrls.get(i));
            // On success a toast is shown; the grid itself does not change.
            zam.query(context, "album_set_photo_as_cover", params, new zamQueryCallback() {
                @Override
                public void Success(JSONObject data) {
                    // context is the long-pressed tile's context, taken from the menu info. It
                    // still gives the text once the fragment is detached.
                    Toast toast = Toast.makeText(context, context.getResources().getString(R.string.new_cover_installed), Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }

        if (id == ACTION_DELETE) {

            int i = info.position;
            View view = info.targetView;
            // The tile's parent is the GridView, used to reach its adapter for the local removal.
            final GridView gv = (GridView) view.getParent();
            server_url = getResources().getString(R.string.api_settings_server);
            client_id = getResources().getString(R.string.api_settings_client_id);

            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
            String request_uri = server_url+"photos_delete_by_url";
            final RequestParams params = new RequestParams();
            params.put("client_id", client_id);
            params.put("access_token", token);
            // The server gets a JSON array holding the single URL at index 0.
            JSONArray photos_url = new JSONArray();
            String current_photo_url = imageUrls.get(i);
            try {
                photos_url.put(0, current_photo_url);
                params.put("photos", photos_url);

                // The response handler is empty; the tile is removed just below, without waiting
                // for the server's answer.
                client.post(request_uri, params, new JsonHttpResponseHandler() {

                });
                ImageAdapter ia = (ImageAdapter) gv.getAdapter();
                // Removing by position from both lists keeps imageUrls and images_pars aligned for
                // later taps.
                ia.remove(i, view, gv);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Returns true for every item, so the selection is always treated as handled here.
        return true;
    }

    /**
     * Holds a tile's child views so recycled tiles skip findViewById.
     */
    static class ViewHolder {
        ImageView imageView;
        ProgressBar progressBar;
    }

    public class ImageAdapter extends BaseAdapter {
        /**
         * Built from getActivity when the adapter is created in onCreateView, while the fragment
         * is attached.
         */
        private LayoutInflater inflater = LayoutInflater.from(getActivity());

        ImageAdapter() {}

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        /**
         * Removes from imageUrls and images_pars together; convertView and parent are not used.
         */
        public void remove(int position, View convertView, ViewGroup parent) {
            ImageGridFragment.this.imageUrls.remove(position);
            ImageGridFragment.this.images_pars.remove(position);
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position) {
            // Returns no item; the click and menu handlers work from positions instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final ViewHolder holder;
            // A recycled tile reuses the holder stored in its tag.
            if (convertView == null) {
                view = inflater.inflate(R.layout.item_grid_image, parent, false);
                holder = new ViewHolder();
                assert view != null;
                holder.imageView = (ImageView) view.findViewById(R.id.image);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            ImageLoader imageLoader = ImageLoader.getInstance();

            imageLoader.displayImage(imageUrls.get(position), holder.imageView, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            holder.progressBar.setProgress(0);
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
                        public void onProgressUpdate(String imageUri, View view, int current,
                                                     int total) {
                            holder.progressBar.setVisibility(View.VISIBLE);
                            // Same percent conversion as the full view: current over total times
                            // 100, rounded.
                            holder.progressBar.setProgress(Math.round(100.0f * current / total));
                        }
                    }
            );

            return view;
        }
    }
}

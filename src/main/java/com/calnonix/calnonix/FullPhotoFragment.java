/*
 * Shows one photo full-screen as a page of a pager, with zoom and a tap that toggles the host
 * activity's top and bottom panels. newInstance packs the page index and two lists that line up
 * entry for entry into the arguments, and onCreate reads them back. onCreateView scales the
 * disk-cached copy of photos[pageNumber] to the screen's longer side and shows it as the
 * placeholder. Meanwhile the full image named by the "photo_link" field of photo_pars[pageNumber]
 * loads. A PhotoViewAttacher on the ImageView handles zoom and taps and is refreshed when loading
 * completes, and analytics events are sent on creation and on every panel toggle.
 */
package com.calnonix.calnonix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.yandex.metrica.YandexMetrica;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

public class FullPhotoFragment extends Fragment {

    static final String TAG = "myLogs";
    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    static final String SAVE_PAGE_NUMBER = "save_page_number";
    static final String ARGUMENT_PHOTOS = "arg_photos";
    static final String ARGUMENT_PHOTO_PARS = "arg_photo_pars";
    /**
     * Index into both photos and photo_pars, read from the arguments in onCreate.
     */
    int pageNumber;
    int backColor;

    /**
     * Created in onCreateView once the image request is made; the load-complete callback calls
     * update on it.
     */
    PhotoViewAttacher mAttacher;

    List <String> photos = null;
    List <String> photo_pars = null;

    /**
     * The page number and both lists go into the arguments, so a fragment that the system makes
     * again after a rotation or restore has them too. pageNumber indexes both lists, so they must
     * line up entry for entry.
     */
    static FullPhotoFragment newInstance(int page, List <String> pages_ar, List<String> photo_pars) {
        FullPhotoFragment pageFragment = new FullPhotoFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        // Copied into ArrayLists because Bundle stores string lists only in that type.
        arguments.putStringArrayList(ARGUMENT_PHOTOS, new ArrayList<String>(pages_ar));
        arguments.putStringArrayList(ARGUMENT_PHOTO_PARS, new ArrayList<String>(photo_pars));
        pageFragment.setArguments(arguments);
        // An open event is reported every time a page fragment is created.
        String data = "{ \"status\":\"open\"}";
        YandexMetrica.reportEvent("Полное фото", data);
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance always sets arguments, and the system keeps them when it makes the fragment
        // again.
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
        photos = getArguments().getStringArrayList(ARGUMENT_PHOTOS);
        photo_pars = getArguments().getStringArrayList(ARGUMENT_PHOTO_PARS);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageLoader imageLoader = ImageLoader.getInstance();

        View view = inflater.inflate(R.layout.fragment_full_photo, null);
        final ImageView image = (ImageView) view.findViewById(R.id.imageView);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Looks up the disk-cache file for the entry in photos. If none is found, the catch below
        // leaves the black drawable as the placeholder.
        File file = DiskCacheUtils.findInCache(photos.get(pageNumber), ImageLoader.getInstance().getDiskCache());
        // Black is the default placeholder until a cached copy replaces it.
        Drawable draw = getResources().getDrawable(R.color.black);

        try {

            if (file.exists()) {
                Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());

                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // With COMPLEX_UNIT_PX the value comes back unchanged, in pixels.
                int px_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, size.x, getActivity().getResources().getDisplayMetrics());
                int px_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, size.y, getActivity().getResources().getDisplayMetrics());
                int img_size;
                // Takes the longer side, so a 1080 by 1920 screen gives img_size 1920 in either
                // orientation.
                if (px_width > px_height) img_size = px_width; else img_size = px_height;
                bm = PhotoUpLoader.scaleImage(bm, img_size, false, 0);

                draw = new BitmapDrawable(getResources(), bm);
            }

        }
        catch (Exception e) {}
        // The same drawable serves for loading, an empty URI and a failure, so the cached preview
        // stays on screen if the full load fails. resetViewBeforeLoading clears the view first.
        DisplayImageOptions opt = new DisplayImageOptions.Builder().
                showImageOnLoading(draw).
                showImageForEmptyUri(draw).
                showImageOnFail(draw).
                resetViewBeforeLoading(true).
                cacheOnDisk(true).
                imageScaleType(ImageScaleType.EXACTLY).
                build();

        try {


            // Entries of photo_pars are JSON strings; the full image comes from their photo_link,
            // not from the entry in photos that the cache lookup used.
            String photo_full = new JSONObject(photo_pars.get(pageNumber)).getString("photo_link");
            imageLoader.displayImage(photo_full, image, opt,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            progressBar.setProgress(0);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            progressBar.setVisibility(View.GONE);
                            // update makes the attacher recompute its zoom matrix for the bitmap
                            // that has just been set.
                            mAttacher.update();
                        }
                    }, new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String imageUri, View view, int current,
                                                     int total) {
                            progressBar.setVisibility(View.VISIBLE);
                            // Converts bytes to percent: 512 of 2048 gives round(25.0), which is
                            // 25.
                            progressBar.setProgress(Math.round(100.0f * current / total));
                        }
                    }
            );
            // The attacher wraps the same ImageView that the loader fills, giving pinch zoom and
            // tap events.
            mAttacher = new PhotoViewAttacher(image);
            mAttacher.setOnPhotoTapListener(new PhotoTapListener());

        } catch (JSONException e) {
            // A malformed photo_pars entry leaves the page with only the placeholder and no
            // attacher.
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Looks the panels up in the host activity, whose layout must contain top_panel and
     * bottom_panel.
     */
    private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {
        @Override
        public void onPhotoTap(View view, float x, float y) {
            RelativeLayout top_panel = (RelativeLayout) getActivity().findViewById(R.id.top_panel);
            LinearLayout bottom_panel = (LinearLayout) getActivity().findViewById(R.id.bottom_panel);

            // The top panel's state decides for both: if it is hidden both are shown, otherwise
            // both are hidden, which keeps them in step.
            if (top_panel.getVisibility() == View.INVISIBLE) {
                String data = "{ \"status\":\"show panel\"}";
                YandexMetrica.reportEvent("Полное фото", data);
                top_panel.setVisibility(View.VISIBLE);
                bottom_panel.setVisibility(View.VISIBLE);
            } else {
                String data = "{ \"status\":\"hide panel\"}";
                YandexMetrica.reportEvent("Полное фото", data);
                top_panel.setVisibility(View.INVISIBLE);
                bottom_panel.setVisibility(View.INVISIBLE);
            }
        }

    }


}

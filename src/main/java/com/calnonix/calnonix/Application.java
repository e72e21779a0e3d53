/*
 * Holds process-wide state: an online flag that the screens read and set, and Google Analytics
 * trackers created once per TrackerName. onCreate sets up Parse push, the shared image loader and
 * Yandex Metrica before any activity runs.
 */
package com.calnonix.calnonix;

import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParsePush;
import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;

public class Application extends android.app.Application {

    Boolean online = true;

    public enum TrackerName {
        GLOBAL_TRACKER  // Tracker used only in this app.
    }

    /**
     * Trackers are created lazily in getTracker, which is synchronized so two threads cannot both
     * create one for the same key.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    ImageLoaderConfiguration UIM_config;

    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            Tracker t = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

    SharedPreferences sPref;
    @Override
    public void onCreate() {
        super.onCreate();

        sPref = getSharedPreferences("api_pref", MODE_PRIVATE);
        String uid = sPref.getString("uid", "");

        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
        // Subscribes to a push channel named "user-" followed by the stored uid.
        ParsePush.subscribeInBackground("user-" + uid);

        ImageLoader imageLoader = ImageLoader.getInstance();
        // Sets a 500 MB disk cache (500 × 1024 × 1024 bytes) and five loader threads; Albums
        // relies on this init before it calls displayImage.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .diskCacheSize(500 * 1024 * 1024)
                .threadPoolSize(5)
                .build();
        imageLoader.init(config);

        YandexMetrica.activate(getApplicationContext(), "YOUR_YANDEX_METRICA_API_KEY");
    }

    public boolean getOnlineStatus() {
        return online;
    }

    public void setOnlineStatus(Boolean status) {
        // Shows a toast only on a change from online to offline, so repeated offline reports
        // produce one message.
        if(!status && online) {
            toast(getResources().getString(R.string.offline));
        }
        online = status;
    }

    public void toast(String text) {
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(getApplicationContext(), text, duration);
        toast.show();
    }
}

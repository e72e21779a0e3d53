package com.yandex.metrica;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Yandex Metrica analytics SDK, which can't be had here: events go to the log,
 * no network.
 */
public class YandexMetrica {
    static final String TAG = "YandexMetrica";

    public static void activate(Context context, String apiKey) {
        Log.d(TAG, "activate");
    }

    public static void reportEvent(String eventName) {
        Log.d(TAG, eventName);
    }

    public static void reportEvent(String eventName, String jsonValue) {
        Log.d(TAG, eventName + " " + jsonValue);
    }

    public static void onResumeActivity(Activity activity) {
        Log.d(TAG, "resume " + activity.getLocalClassName());
    }

    public static void onPauseActivity(Activity activity) {
        Log.d(TAG, "pause " + activity.getLocalClassName());
    }
}

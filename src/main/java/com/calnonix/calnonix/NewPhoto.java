/*
 * Turns a push message into a status-bar notice about a new photo. onReceive parses the JSON
 * payload from the "com.parse.Data" extra into the shared data field and keeps the context. It
 * then starts a background task that builds the notice text, loads and shrinks the icon, and posts
 * a notice that opens PhotoList for the payload's album. Both fields must be set before the task
 * starts, because the task reads them rather than the intent.
 */
package com.calnonix.calnonix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPhoto extends BroadcastReceiver {
    private static final String TAG = "MyCustomReceiver";
    JSONObject data;
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            this.context = context;

            // A payload that isn't valid JSON is only logged, and no notice is posted.
            this.data = new JSONObject(intent.getExtras().getString("com.parse.Data"));
            new ShowNewPhotoNotice().execute();
        } catch (JSONException e) {
            Log.d(TAG, "JSONException: " + e.getMessage());
        }
    }

    /**
     * Runs off the main thread because loadImageSync blocks until the icon has been fetched or has
     * failed. The URL arguments are never read.
     */
    private class ShowNewPhotoNotice extends AsyncTask<URL, Integer, Long> {
        @Override
        protected Long doInBackground(URL... urls) {
            try {
                Bitmap bitmap;
                Bitmap bm;
                // Any missing key throws JSONException, which skips the whole notice.
                String url = data.getString("icon");
                String author = data.getString("author");
                String album_name = data.getString("album_name");
                String album_id = data.getString("album_id");
                String comment = data.getString("comment");
                String notice_text = null;

                // A comment equal to the text "null" counts as none. The notice then reads as
                // author, the uploaded-photo phrase and the album name, instead of "author:
                // comment".
                if (!comment.equals("null")) {
                    notice_text = author + ": " + comment;
                } else {
                    notice_text = author + " " + context.getResources().getString(R.string.uploaded_new_photo_in_album) + " " + album_name;
                }

                ImageLoader imageLoader = ImageLoader.getInstance();
                bitmap = imageLoader.loadImageSync(url);
                // Fits the icon into a 200-pixel box for the large icon. An icon that can't be
                // loaded leaves the notice without one.
                bm = bitmap == null ? null : NewPhoto.scaleImage(bitmap, 200);

                Intent notificationIntent = new Intent(context, PhotoList.class);
                notificationIntent.putExtra("album_id", album_id);
                notificationIntent.putExtra("album_name", album_name);

                // With request code 0, FLAG_CANCEL_CURRENT replaces the previous pending intent,
                // so tapping the notice opens the album of the newest push.
                Notification.Builder builder = new Notification.Builder(context)
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setContentText(notice_text)
                        .setTicker(context.getResources().getString(R.string.new_photo_upload))
                        .setLargeIcon(bm)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                        .setSmallIcon(R.drawable.ic_launcher);

                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(
                                Context.NOTIFICATION_SERVICE);

                // Because the id is fixed at 1, each new notice replaces the one before instead of
                // stacking.
                notificationManager.notify(1, builder.build());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Scales so the longer side equals maxImageSize while keeping the aspect ratio. ratio comes
     * from the unrotated size, and for landscape the target width and height are swapped to match
     * the turn. Example: 400x300 with max 200 gives ratio min(0.5, 0.667) = 0.5, angle 90 and a
     * 150x200 target; a 300x600 portrait gives ratio 0.333 and 100x200.
     */
    public static Bitmap scaleImage(Bitmap realImage, float maxImageSize) {
        float ratio = Math.min(
                maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());

        int width;
        int height;
        int angle=0;
        // landscape images are rotated to portrait
        if (realImage.getHeight() < realImage.getWidth()) {
            angle = 90;
            width = Math.round(ratio * realImage.getHeight());
            height = Math.round(ratio * realImage.getWidth());
        } else {
            width = Math.round(ratio * realImage.getWidth());
            height = Math.round(ratio * realImage.getHeight());
        }


        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        // The full-size bitmap is rotated here with filtering; the next call then resizes it to
        // the target without filtering.
        Bitmap tmpBitmap = Bitmap.createBitmap(realImage, 0, 0, realImage.getWidth(), realImage.getHeight(), matrix, true);
        Bitmap newBitmap = Bitmap.createScaledBitmap(tmpBitmap, width, height, false);
        return newBitmap;
    }
}

/*
 * Uploads a batch of images, given as content URIs in the start intent, to the server one at a
 * time and shows progress in one status-bar notification. onStartCommand fires an access-token
 * check, loads the stored token and server settings into fields, reads the photos, albums and
 * comment extras, then starts an UploadTask that copies the batch when it is built. The task posts
 * each image with a blocking HTTP client on its background thread, so each reply is handled before
 * the next image goes out. A success publishes progress and any error cancels the task. Every
 * notice uses notification id 1, so each one replaces the one before.
 */
package com.calnonix.calnonix;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.MediaStore;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.yandex.metrica.YandexMetrica;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUpLoader extends Service {


    /**
     * Action of the intent sent by sendResult: the simple class name plus ".broadcast", giving
     * "PhotoUpLoader.broadcast".
     */
    public static final String CHANNEL = PhotoUpLoader.class.getSimpleName() + ".broadcast";
    ArrayList <InputStream> photos = new ArrayList<>();
    ArrayList <Uri> photos_array = new ArrayList<>();
    ArrayList<String> metainfo = new ArrayList<>();
    /**
     * Set on each start. The task copies albums and comment when it is built, but it reads token
     * from this field each time it posts, so a newer start's token is used from then on.
     */
    String token, albums, comment;
    SharedPreferences sPref;
    /**
     * Built from string resources on each start; request_uri is server_url followed by
     * "photo_upload".
     */
    String request_uri, server_url, client_id;
    calnonixApiManager zam;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The token check sends no extra parameters.
        ArrayList<String> zam_params = new ArrayList<>();
        final calnonixApiManager zam = new calnonixApiManager();

        // Analytics event for the service being started; the task reports "start", "success" and
        // "error" statuses under the same event name.
        String eventParameters = "{ \"status\":\"open\"}";
        YandexMetrica.reportEvent("Загрузка фото", eventParameters);
        // Its callback only shows a toast when the status is not "success"; nothing here makes the
        // upload below wait for it or depend on it.
        zam.query(this, "checked_access_token", zam_params, new zamQueryCallback() {
            @Override
            public void Success(JSONObject result) {
                try {
                    if (!result.getString("status").equals("success")) toast(getResources().getString(R.string.no_authorize));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        sPref = getSharedPreferences("api_pref", MODE_PRIVATE);
        // An empty string if no token has been stored under "access_token".
        token = sPref.getString("access_token", "");
        server_url = getResources().getString(R.string.api_settings_server);
        client_id = getResources().getString(R.string.api_settings_client_id);
        request_uri = server_url + "photo_upload";

        albums = intent.getStringExtra("albums");
        comment = intent.getStringExtra("comment");

        // The task keeps a reference to this list.
        photos_array = (ArrayList <Uri>) intent.getExtras().get("photos");

        // Must come after the fields above are set: UploadTask copies photos_array, albums and
        // comment in its field initializers, which run here in the constructor.
        UploadTask task = new UploadTask();
        task.startId = startId;
        task.execute();

        // If the process is killed, the system does not restart the service, so an unfinished
        // batch is not resumed.
        return START_NOT_STICKY;

    }

    /**
     * Maps an EXIF orientation tag to a clockwise turn in degrees, e.g. ORIENTATION_ROTATE_270
     * gives 270. Mirrored, transposed and undefined tags give -1, which scaleImage treats as no
     * turn.
     */
    static int getOrientation(int exifOrientation) {
        int degree;
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                degree = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
            default:
                degree = -1;
                break;
        }
        return degree;
    }

    /**
     * Runs one batch. onPreExecute shows the first notice, doInBackground sends the images,
     * onProgressUpdate moves the bar, and onPostExecute or onCancelled ends the service; only one
     * of those last two runs.
     */
    class UploadTask extends AsyncTask<Void, Integer, Void> {
        // This upload's own photos, albums and comment, taken when the task is made, so a later
        // start of the service can't change them while it runs.
        final ArrayList <Uri> photos_array = PhotoUpLoader.this.photos_array;
        final String albums = PhotoUpLoader.this.albums, comment = PhotoUpLoader.this.comment;
        /**
         * The id from onStartCommand. stopSelf(startId) stops the service only if no later start
         * has come in since, so a newer batch keeps it running.
         */
        int startId;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Starts the bar at 0 of the batch size.
            notificationToLoad(getResources().getString(R.string.send_first_photo) + " " + photos_array.size(), 0);
        }

        @Override
        protected Void doInBackground(Void... params) {
            final ContentResolver cr = getContentResolver();
            String eventParameters = "{ \"status\":\"start\"}";
            YandexMetrica.reportEvent("Загрузка фото", eventParameters);
            // cancel(false) in the callbacks only sets a flag. This check stops the loop before
            // the next image, but it does not interrupt a post already under way.
            for (int i = 0; i < photos_array.size() && !isCancelled(); i++) {
                try {
                    Uri uri = photos_array.get(i);
                    // A URI that can't be opened throws FileNotFoundException, which the
                    // IOException catch below handles.
                    InputStream is = cr.openInputStream(uri);
                    RequestParams request_params = new RequestParams();
                    request_params.put("photo", is);
                    // A new blocking client for each image. post returns only after the handler
                    // below has run on this same thread, so images are sent strictly one at a
                    // time.
                    SyncHttpClient client = new SyncHttpClient(false, 80, 443);
                    request_params.put("client_id", client_id);
                    request_params.put("access_token", token);
                    request_params.put("comment", comment);
                    request_params.put("albums", albums);
                    request_params.put("lang", Locale.getDefault().getLanguage());
                    // The 1-based count of images done if this one succeeds, copied to a final
                    // local for the handler; e.g. the third image, i = 2, gives 3.
                    final int finalI = i + 1;
                    client.post(request_uri, request_params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                if (response.getString("status").equals("success")) {
                                    // Handled by onProgressUpdate on the main thread.
                                    publishProgress(finalI);
                                    String eventParameters = "{ \"status\":\"success\"}";
                                    YandexMetrica.reportEvent("Загрузка фото", eventParameters);
                                } else {
                                    // Error number 31 gets its own text, err_31, and an analytics
                                    // message "space error"; any other number gets the generic
                                    // no_uploaded text. A reply with no "response" object throws
                                    // and lands in the catch below.
                                    if (response.getJSONObject("response").getInt("error_no") == 31) {
                                        String eventParameters = "{ \"status\":\"error\", \"message\": \"space error\"}";
                                        YandexMetrica.reportEvent("Загрузка фото", eventParameters);
                                        Context context = getApplicationContext();
                                        Notification.Builder builder = new Notification.Builder(context)
                                                .setContentTitle(getResources().getString(R.string.upload_error))
                                                .setContentText(getResources().getString(R.string.err_31))
                                                .setTicker(getResources().getString(R.string.no_uploaded))
                                                .setWhen(System.currentTimeMillis())
                                                .setAutoCancel(true)
                                                .setProgress(photos_array.size(), finalI, false)
                                                .setSmallIcon(R.drawable.ic_launcher);
                                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                                        // Id 1 is shared with the progress notices, so this error
                                        // notice replaces the progress notice.
                                        notificationManager.notify(1, builder.build());
                                    } else {
                                        String eventParameters = "{ \"status\":\"error\"}";
                                        YandexMetrica.reportEvent("Загрузка фото", eventParameters);
                                        Context context = getApplicationContext();
                                        Notification.Builder builder = new Notification.Builder(context)
                                                .setContentTitle(getResources().getString(R.string.upload_error))
                                                .setContentText(getResources().getString(R.string.no_uploaded))
                                                .setTicker(getResources().getString(R.string.no_uploaded))
                                                .setWhen(System.currentTimeMillis())
                                                .setAutoCancel(true)
                                                .setProgress(photos_array.size(), finalI, false)
                                                .setSmallIcon(R.drawable.ic_launcher);
                                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                                        notificationManager.notify(1, builder.build());
                                    }
                                    // Any non-success response cancels the task. Later
                                    // photos are not sent and onPostExecute never runs.
                                    cancel(false);
                                }

                            } catch (JSONException e) {
                                // Reached when the reply lacks the fields read above. The progress
                                // notice posted first is replaced at once by the error notice
                                // under the same id.
                                e.printStackTrace();
                                String eventParameters = "{ \"status\":\"error\"}";
                                YandexMetrica.reportEvent("Загрузка фото", eventParameters);
                                notificationToLoad(getResources().getString(R.string.no_uploaded), finalI);
                                Context context = getApplicationContext();
                                Notification.Builder builder = new Notification.Builder(context)
                                        .setContentTitle(getResources().getString(R.string.upload_error))
                                        .setContentText(getResources().getString(R.string.no_uploaded))
                                        .setTicker(getResources().getString(R.string.no_uploaded))
                                        .setWhen(System.currentTimeMillis())
                                        .setAutoCancel(true)
                                        .setProgress(photos_array.size(), finalI, false)
                                        .setSmallIcon(R.drawable.ic_launcher);
                                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                                notificationManager.notify(1, builder.build());
                                cancel(false);
                            }
                        }

                        // A network error or an HTTP error status stops the upload like an error
                        // reply does.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            notificationToLoad(getResources().getString(R.string.no_uploaded), finalI);
                            cancel(false);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // A reply that is not JSON is handled as the JSON failure with no
                            // body.
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }
                    });
                    // The stream has been read into the request by now.
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Uses the 1-based position of the image that could not be read.
                    notificationToLoad(getResources().getString(R.string.no_uploaded), i + 1);
                    cancel(false);
                }


            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... pos) {
            super.onProgressUpdate(pos);
            // E.g. after the 2nd of 5 images the text is the uploaded string, 2, the of string,
            // then 5, with the bar at 2 of 5.
            notificationToLoad(getResources().getString(R.string.uploaded) + " " + pos[0] + " " + getResources().getString(R.string.of) + " " + photos_array.size(), pos[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs only when the task was not cancelled, so every image was accepted. More than
            // one image gets a count and a full bar, exactly one gets a thumbnail notice, and an
            // empty batch shows unknown_error.
            if (photos_array.size() > 1) {
                notificationToLoad(photos_array.size() + " " + getResources().getString(R.string.photo_uploaded), photos_array.size());
            } else if (photos_array.size() == 1) {
                Context context = getApplicationContext();
                ContentResolver cr = getContentResolver();
                InputStream is = null;
                try {
                    is = cr.openInputStream(photos_array.get(0));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // Stays 0 if the EXIF data cannot be read, or the URI has no file path.
                Integer rotation = 0;

                try {
                    // ExifInterface needs a file path, so the URI is first resolved through the
                    // MediaStore; any failure there is caught below.
                    rotation = getOrientation(new ExifInterface(getRealPathFromURI(photos_array.get(0))).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = false;
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                opts.inDither = true;
                // Decodes at half the width and height with 2 bytes per pixel in RGB_565. A 4000
                // by 3000 image becomes 2000 by 1500 before scaleImage fits it within 200.
                opts.inSampleSize = 2;
                Bitmap res_bm = BitmapFactory.decodeStream(is, null,  opts);
                // A stream that can't be opened or decoded leaves the notice without its icon.
                if (res_bm != null) res_bm = scaleImage(res_bm, 200, false, rotation);
                try {
                    if (is != null) is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }


                // Tapping the notice opens main. FLAG_CANCEL_CURRENT drops any earlier matching
                // pending intent with request code 0. This notice sets no auto-cancel, so it stays
                // after the tap.
                Intent notificationIntent = new Intent(context, main.class);
                Notification.Builder builder = new Notification.Builder(context)
                        .setContentTitle(getResources().getString(R.string.upload_photo))
                        .setContentText(getResources().getString(R.string.photo_is_loaded))
                        .setTicker(getResources().getString(R.string.sending_photos))
                        .setWhen(System.currentTimeMillis())
                        .setLargeIcon(res_bm)
                        .setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                        .setSmallIcon(R.drawable.ic_launcher);

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                notificationManager.notify(1, builder.build());




            } else {
                notificationToLoad(getResources().getString(R.string.unknown_error), photos_array.size());
            }
            // Stops the service only if this task's start is the latest one.
            stopSelf(startId);
        }

        @Override
        protected void onCancelled() {
            // A cancelled batch skips onPostExecute, so the service must also be stopped here.
            stopSelf(startId);
        }

        /**
         * Posts or replaces notification 1 with a bar at pos out of the batch size. It is called
         * from the main thread and also from the upload callbacks on the background thread.
         */
        public void notificationToLoad(String notification_message, Integer pos) {
            Context context = getApplicationContext();
            Notification.Builder builder = new Notification.Builder(context)
                    .setContentTitle(getResources().getString(R.string.upload_photo))
                    .setContentText(notification_message)
                    .setTicker(getResources().getString(R.string.sending_photos))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setProgress(photos_array.size(), pos, false)
                    .setSmallIcon(R.drawable.ic_launcher);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            notificationManager.notify(1, builder.build());
        }
    }

    /**
     * Sends an empty broadcast on CHANNEL.
     */
    private void sendResult() {
        Intent intent = new Intent(CHANNEL);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any bind attempt throws, so the service works only when started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Uses the application context so the toast can be shown from the service.
     */
    public void toast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a dialog that can't be cancelled; its single button closes it and ends the whole
     * process with System.exit(0).
     */
    public void alert(String text) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.attention))
                .setMessage(text)
                .setCancelable(false)
                .setNegativeButton("\u041e\u041a",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                System.exit(0);
                            }
                        });
        final AlertDialog alert = builder.create();
        alert.show();

    }

    public static Bitmap scaleImage(Bitmap realImage, float maxImageSize,
                                    boolean filter, Integer rotation) {
        // The scale that fits both sides within maxImageSize: 2000 by 1500 with a limit of 200
        // gives min(0.1, 0.133) = 0.1. It can exceed 1, so a 100 by 50 image grows to 200 by 100.
        float ratio = Math.min(
                maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());


        // Only 180, 90 and 270 turn the image; 0, -1 or any other value leaves angle at 0.
        int angle = rotation == 180 ? 180 : 0, w, h;

        // The image is turned clockwise by rotation degrees. After a quarter turn, width and height
        // swap, so the target sizes swap too.
        if (rotation == 270 || rotation == 90) {
            angle = rotation;

            // если изображение повернуто, то умножаем вертикальную сторону на коэфициент
            w = Math.round(ratio * realImage.getHeight());
            // E.g. 2000 by 1500 turned 90 degrees gives w = 150 and h = 200, which matches the
            // 1500 by 2000 turned bitmap.
            h = Math.round(ratio * realImage.getWidth());

        } else {
            // если изображение не повернуто используем коэфициенты как обычно
            w = Math.round(ratio * realImage.getWidth());
            h = Math.round(ratio * realImage.getHeight());
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // With angle = 0 the matrix is identity and this step leaves the image as it is.
        Bitmap tmpBitmap = Bitmap.createBitmap(realImage, 0, 0, realImage.getWidth(), realImage.getHeight(), matrix, true);
        // filter false scales without bilinear smoothing, while the turn above is filtered.
        Bitmap newBitmap = Bitmap.createScaledBitmap(tmpBitmap, w, h, filter);


        return newBitmap;
    }

    /**
     * Turns source clockwise by angle degrees. A turn that is not a multiple of 90 yields a larger
     * bitmap that covers the turned bounds.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Resolves a content URI to its MediaStore file path from the first row of the DATA column. A
     * null cursor, a missing column or an empty result throws, and onPostExecute catches that. The
     * cursor is closed in every case.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}

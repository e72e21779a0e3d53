/*
 * Turns a push broadcast into a system notification about a change to the user's access to an
 * album. onReceive keeps the context and parses the JSON in the "com.parse.Data" extra into the
 * data field. It then starts ShowNotice, whose background step reads permission, album_name,
 * album_id and status from that object, picks localized title and text, and posts a notification
 * that opens PhotoList for that album. The two fields are state shared with the task, so both must
 * be set before execute is called.
 */
package com.calnonix.calnonix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeAccess extends BroadcastReceiver {
    JSONObject data;
    Context context;
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            this.context = context;
            // If the extra is not valid JSON, the JSONException is caught here and no task starts,
            // so no notification appears.
            data = new JSONObject(intent.getExtras().getString("com.parse.Data"));

            // The task reads data and context from the outer receiver, which is why both are
            // assigned above before this call.
            new ShowNotice().execute();
        } catch (JSONException e) { }
    }

    private class ShowNotice extends AsyncTask <URL, Integer, Long> {

        @Override
        protected Long doInBackground(URL... params) {
            try {
                String permission = data.getString("permission");
                String album_name = data.getString("album_name");
                String album_id = data.getString("album_id");
                String status = data.getString("status");

                // The title stays empty for any status other than update, add or delete.
                String title = "";
                if (status.equals("update")) title = context.getResources().getString(R.string.subscribers_notice_title_update);
                if (status.equals("add")) title = context.getResources().getString(R.string.subscribers_notice_title_add);
                if (status.equals("delete")) title = context.getResources().getString(R.string.subscribers_notice_title_delete);
                // Only read and write are mapped to localized words; any other permission value is
                // shown exactly as received.
                if (permission.equals("read")) permission = context.getResources().getString(R.string.subscribers_notice_permissions_read);
                if (permission.equals("write")) permission = context.getResources().getString(R.string.subscribers_notice_permissions_write);

                String text = "";
                // Each part is joined by a space. For example, permission write and album Trip
                // give passed1, the localized write word, passed2, then Trip.
                if (status.equals("delete")) text = context.getResources().getString(R.string.subscribers_notice_access_delete)+" "+album_name;
                else text = context.getResources().getString(R.string.subscribers_notice_access_passed1)+" "+permission+" "+context.getResources().getString(R.string.subscribers_notice_access_passed2)+" "+album_name;

                // The album id and name travel as extras so the tap lands on that album's photo
                // list.
                Intent notificationIntent = new Intent(context, PhotoList.class);
                notificationIntent.putExtra("album_id", album_id);
                notificationIntent.putExtra("album_name", album_name);

                Notification.Builder builder =  new Notification.Builder(context)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setTicker(title)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK))
                        .setSmallIcon(R.drawable.ic_launcher);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 1 makes each new notice replace one from this code that is still
                // shown, rather than stacking.
                notificationManager.notify(1, builder.build());

            } catch (JSONException e) { e.printStackTrace(); }
            return null;
        }
    }

}

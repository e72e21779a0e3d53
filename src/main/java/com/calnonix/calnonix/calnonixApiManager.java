/*
 * Sends API requests for the app and keeps the login session they depend on. query reads the
 * access token, refresh token and expiry from the "api_pref" preferences. It posts the action with
 * its parameters through an AsyncHttpClient, caches each successful JSON reply in "query_cache",
 * and reports to a zamQueryCallback through Success, Online, Offline and PostQuery. When offline,
 * or when the request fails, the cached reply for the same action and parameters goes to Success
 * instead. Token expiry and some server error codes lead to refreshToken, which stores new tokens
 * and reruns the query, or to logOut, which clears both preference files and starts MyActivity.
 * The shared context field must be set, by setContext or query, before getErrorByNo, isOnline or
 * toast run.
 */
package com.calnonix.calnonix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.parse.ParsePush;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Activity but is created with new and handed a context; the MODE_PRIVATE constant passed
 * to getSharedPreferences is inherited from Context through Activity.
 */
public class calnonixApiManager extends Activity {

    /**
     * Used for resources, preferences and system services. query overwrites it with its own
     * context argument on every call, so on a shared instance it holds whichever context called
     * last.
     */
    Context context;
    /**
     * Guards refreshToken. It is set true before the refresh request and nothing in this class
     * sets it back, so one instance sends at most one refresh request.
     */
    Boolean refresh = false;

    public void setContext( Context outcontext ) {
        context = outcontext;
    }

    /**
     * Maps a server error_no to a localized message from string resources. Codes without a case
     * fall to err_other; for example, 12 gives the err_other text. Needs context to be set first,
     * or the first getResources call throws NullPointerException.
     */
    public String getErrorByNo( int error_no   ) {

        String err_text = "";
        switch( error_no ) {
            case   2   : err_text = context.      getResources().         getString( R.string.err_2 );                                     break;
            // Code 23 uses the login_incorrect string rather than an err_23 one.
            case  23   : err_text = context.      getResources().         getString( R.string.login_incorrect );                           break;
            case   4   : err_text = context.      getResources().         getString( R.string.err_4 );                                     break;
            case   6   : err_text = context.      getResources().         getString( R.string.err_6 );                                     break;
            case   7   : err_text = context.      getResources().         getString( R.string.err_7 );                                     break;
            case   9   : err_text = context.      getResources().         getString( R.string.err_9 );                                     break;
            case   31   : err_text = context.      getResources().         getString( R.string.err_31 );                                     break;
            case   11  : err_text = context.      getResources().         getString( R.string.err_11 );                                    break;
            case   20  : err_text = context.      getResources().         getString( R.string.err_20 );                                    break;
            default    : err_text = context.      getResources().         getString( R.string.err_other );                                 break;

        }

        return err_text;

    }

    /**
     * Stores the new tokens on success and runs the query that needed them again; clears the
     * session on a non-success reply.
     */
    public void refreshToken( final String refresh_token, final Context contextout, final String action, final ArrayList<String> inpars, final zamQueryCallback responseHandler ) {

        // Only the first call on an instance gets past this check. Later calls return without
        // sending a request and without calling responseHandler, so the query that asked for them
        // is not rerun.
        if(!refresh) {

            // Set before the request goes out, so a second expired query on this instance, made
            // while this refresh is pending, does not start another one.
            refresh = true;

            ArrayList<String> params = new ArrayList<>();
            // Uses the same key=value format that query splits. query skips its expiry check for
            // the action "refresh_token", so this request cannot start a refresh of its own.
            params.add("refresh_token=" + refresh_token);


            // query still attaches the stored, expired access token and the client_id to this
            // request.
            query(contextout, "refresh_token", params, new zamQueryCallback() {
                public void Success(JSONObject response) {
                    try {
                        if (response.getString("status").equals("success")) {

                            // A reply missing data or any of these four keys throws JSONException,
                            // which is only printed, so nothing is stored and the original query
                            // is not rerun.
                            final String access_token = response.getJSONObject("data").getString("access_token");
                            final String refresh_token = response.getJSONObject("data").getString("refresh_token");
                            final Integer expired = response.getJSONObject("data").getInt("expired");
                            final String uid = response.getJSONObject("data").getString("id");

                            SharedPreferences sPref = contextout.getSharedPreferences("api_pref", MODE_PRIVATE);
                            SharedPreferences.Editor ed = sPref.edit();
                            ed.putString("access_token", access_token);
                            ed.putString("refresh_token", refresh_token);
                            // expired is a lifetime in seconds, turned into an absolute time in
                            // milliseconds: with expired = 3600 the stored value is now +
                            // 3,600,000.
                            ed.putLong("expired", expired * 1000 + System.currentTimeMillis());
                            ed.putString("uid", uid);
                            // apply writes to disk later but updates the in-memory preferences at
                            // once, so the rerun below already reads the new tokens.
                            ed.apply();

                            // Reruns the original action with its original parameters and
                            // callback, now carrying the new access token.
                            query(contextout, action, inpars, responseHandler);

                        } else {

                            // A refused refresh ends the session, and the pending query's callback
                            // gets no further call from here.
                            logOut(contextout);

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }

    }

    /**
     * Builds and sends one API request for action. inpars holds "key=value" strings, and
     * client_id, access_token and the device language are added to each request. With no stored
     * access token the user is logged out and no callback method runs. Otherwise the request is
     * posted when online, and the cached reply is used when not.
     */
    public void query( final Context contextout, final String action, final ArrayList<String> inpars, final zamQueryCallback responseHandler  ) {

        // Also sets the shared context that isOnline, toast, getErrorByNo and the response
        // handlers read later.
        context                                                                         =   contextout;

        final SharedPreferences sPref                                                   =   context.getSharedPreferences  ( "api_pref",         MODE_PRIVATE );
        final String            access_token                                            =   sPref.                getString               ( "access_token", ""     );
        final String            refresh_token                                           =   sPref.                getString               ( "refresh_token", ""     );
        // Expiry in epoch milliseconds as written by refreshToken; 0 when absent, which counts as
        // expired.
        final Long              expired_token                                           =   sPref.                getLong               ( "expired", 0     );



        // An expired token starts a refresh when both tokens are present. This call does not wait
        // for it: it continues below with the old token, while the refresh reruns the same action
        // on success, so the callback can receive calls for both requests.
        if( !action.equals("refresh_token") && expired_token <= System.currentTimeMillis() && !access_token.isEmpty() && !refresh_token.isEmpty() ) {
            refreshToken(refresh_token, contextout, action, inpars, responseHandler  );
        }


        // Without an access token nothing is sent and the callback gets no call; logOut takes the
        // user to MyActivity.
        if(access_token.isEmpty()) {

            logOut(context);

        } else {

            final String server_url         = context.   getResources().         getString               ( R.string.api_settings_server );
            final String client_id          = context.   getResources().         getString               ( R.string.api_settings_client_id );

            RequestParams params = new RequestParams();

            if(!client_id.isEmpty())                    {   params.put("client_id",     client_id);                                    }
            // Always true in this branch, because an empty token was handled above.
            if(!access_token.isEmpty())                 {   params.put("access_token",  access_token);                                 }
            // lang is the ISO language code of the default Locale, for example "en".
            params.put("lang",  Locale.getDefault().getLanguage()                       );

            // Caller parameters are put after the fixed ones, so a caller key such as access_token
            // replaces the value set above.
            for(int i =0; i<inpars.size(); i++  ) {
                // Split at the first "=": "a=b=c" sends a="b=c", and both "flag" and "flag=" send
                // flag="".
                String[] par = inpars.get(i).split("=", 2);
                if(par.length==1) { params.put(par[0], "");    } else { params.put(par[0], par[1]);    }

            }

            // The action is appended to the server URL as-is, with no separator added.
            final String request_uri        = server_url + action;
            // The key holds the action and its parameter strings but not the access token, so
            // logOut clears the cache.
            final String query_cache        = action + inpars.toString();

            // isOnline checks the app-wide online flag first. Once a failure has set it to false,
            // later queries take the cached branch until the flag is set true again.
            if ( isOnline() ) {

                // Arguments: no NoHttpResponseException workaround, HTTP port 80, HTTPS port 443.
                AsyncHttpClient client = new AsyncHttpClient (false, 80, 443);

                client.                                 setTimeout              (10000      );
                client.                                 setConnectTimeout       (10000      );
                client.                                 setResponseTimeout      (10000      );
                // Up to two retries, 10,000 ms apart, on top of the 10-second connect and response
                // timeouts.
                client.                                 setMaxRetriesAndTimeout (2, 10000   );

                client.post(request_uri, params, new JsonHttpResponseHandler() {

                    // Runs when the server answers with a JSON object. A "success" status caches
                    // the reply and calls Success, then Online; any other status is handled by
                    // error_no. PostQuery runs last in every case, also after a JSONException and
                    // after a refresh has been started.
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        try {

                            ((Application) context.getApplicationContext()).setOnlineStatus(true);

                            if ( response.getString("status").equals("success")) {

                                SharedPreferences qPref = context.getSharedPreferences("query_cache", MODE_PRIVATE);
                                SharedPreferences.Editor ed = qPref.edit();
                                // Stored as a JSON string under the cache key, replacing any
                                // earlier reply for that key; for example, get_my_tariff with no
                                // parameters is cached under "get_my_tariff[]".
                                ed.putString(query_cache, response.toString());
                                ed.apply();

                                responseHandler.Success( response );
                                responseHandler.Online(                 );

                            }

                            else {

                                // Error details sit under response.error_no. A failure reply
                                // without them throws JSONException, and only PostQuery follows.
                                int error_no = response.getJSONObject("response").getInt("error_no");

                                // Error 12 leads to a refresh when both tokens are stored and the
                                // expiry has passed; otherwise the session is ended.
                                if(error_no == 12) {

                                    if( expired_token <= System.currentTimeMillis() && !access_token.isEmpty() && !refresh_token.isEmpty() ) {
                                        refreshToken(refresh_token, context, action, inpars, responseHandler );
                                    }
                                    else {

                                        logOut(contextout);

                                    }

                                }

                                else if( error_no == 21 ) {
                                    // Error 21 ends the session directly.
                                    logOut( contextout );
                                } else {
                                    // Other codes become a short toast, and Success is not called.
                                    toast(getErrorByNo(error_no));
                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        responseHandler.PostQuery();
                    }



                    // Runs when the request fails with a JSON error body. It marks the app offline
                    // and passes the cached reply to Success as if the request had succeeded. With
                    // nothing cached for the key, parsing fails with JSONException and Success is
                    // skipped, but Offline and PostQuery still run.
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        SharedPreferences qPref = context.getSharedPreferences("query_cache", MODE_PRIVATE);
                        ((Application) context.getApplicationContext()).setOnlineStatus(false);
                        try {
                            JSONObject resp;
                            resp = new JSONObject   ( qPref.          getString               (query_cache, "")                         );
                            responseHandler.Success ( resp );

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        responseHandler.Offline();
                        responseHandler.PostQuery();

                    }

                });
            }  else {
                // Offline path: the same cache fallback as onFailure, without sending anything.
                SharedPreferences qPref = context.getSharedPreferences("query_cache", MODE_PRIVATE);
                try {
                    JSONObject resp;
                    resp = new JSONObject(qPref.getString(query_cache, ""));
                    responseHandler.Success(resp);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ((Application) context.getApplicationContext()).setOnlineStatus(false);
                responseHandler.Offline();
                responseHandler.PostQuery();
            }
        }

    }

    /**
     * True only when the app's online flag is set and the active network reports connected;
     * getActiveNetworkInfo gives null when there is no active network.
     */
    public boolean isOnline() {

        if(!((Application)context.getApplicationContext()).getOnlineStatus()) return false;

        ConnectivityManager cm     = (ConnectivityManager) context.      getSystemService                       (Context.CONNECTIVITY_SERVICE);
        NetworkInfo         netInfo= cm.                              getActiveNetworkInfo                   ();
        return netInfo!=null && netInfo.isConnected();

    }

    public void toast(String text) {
        // Needs context to be set; the toast is built on its application context.
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Turns Unix seconds into a localized date. The month picks one of twelve template strings,
     * whose {day} and {year} are filled from the device's default time zone. For example, 86400 is
     * 2 January 1970 00:00 UTC, so a UTC device fills the month-1 template with day "2" and year
     * "1970", while a zone behind UTC gives 1 January.
     */
    String timestampToString( Integer timestamp, Context context ) {

        // Long times int is computed in long, so large second counts do not overflow. A null
        // timestamp becomes the string "null" and throws NumberFormatException.
        final  Long timestamp_milliseconds                 = Long.    valueOf                               ( String.valueOf(timestamp) )   *   1000;
        final  Date date                                  = new Date                                       ( timestamp_milliseconds             );
        // Pattern "M" gives the month number 1 to 12, so one of the cases below always matches.
        final  Integer          date_month                = Integer.valueOf                                ( new SimpleDateFormat("M").        format(date)    );
        String          string_date                       = "";

        switch (date_month) {
            case 1: string_date = context.getResources().getString(R.string.date_parent_month_01); break;
            case 2: string_date = context.getResources().getString(R.string.date_parent_month_02); break;
            case 3: string_date = context.getResources().getString(R.string.date_parent_month_03); break;
            case 4: string_date = context.getResources().getString(R.string.date_parent_month_04); break;
            case 5: string_date = context.getResources().getString(R.string.date_parent_month_05); break;
            case 6: string_date = context.getResources().getString(R.string.date_parent_month_06); break;
            case 7: string_date = context.getResources().getString(R.string.date_parent_month_07); break;
            case 8: string_date = context.getResources().getString(R.string.date_parent_month_08); break;
            case 9: string_date = context.getResources().getString(R.string.date_parent_month_09); break;
            case 10: string_date = context.getResources().getString(R.string.date_parent_month_10); break;
            case 11: string_date = context.getResources().getString(R.string.date_parent_month_11); break;
            case 12: string_date = context.getResources().getString(R.string.date_parent_month_12); break;
            default  : break;
        }

        // Single-letter patterns print unpadded numbers: "y" gives the full year, such as 1970,
        // and "d" a day, such as 2.
        String                  date_year               = new SimpleDateFormat      ( "y"   )   .   format  ( date );
        String                  date_day                = new SimpleDateFormat      ( "d"   )   .   format  ( date );

        return string_date.       replace                      ( "{day}",  date_day )  .   replace("{year}", date_year   );


    }

    /**
     * Ends the session: wipes api_pref and the reply cache, leaves the user's push channel and
     * opens MyActivity from the given context.
     */
    public void logOut(Context context) {


        SharedPreferences sPref = context.getSharedPreferences ( "api_pref",     MODE_PRIVATE         );

        // Read before the clear below, because the push channel name needs it.
        String uid = sPref.getString(   "uid",         "");

        SharedPreferences.Editor ed = sPref     .           edit            ( );

        ed.                                 clear           (                       );
        ed.                                 apply           (                       );
        // The next user must not be shown this user's cached replies.
        context.getSharedPreferences("query_cache", MODE_PRIVATE).edit().clear().apply();

        // Leaves the per-user channel, named "user-" plus the id, for example "user-42"; the call
        // runs in the background and is not awaited.
        ParsePush.unsubscribeInBackground                   ( "user-"+uid           );

        Intent intent= new Intent(context,MyActivity.class);
        context.startActivity(intent);

    }


}

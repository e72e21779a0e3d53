/*
 * Login screen: it reports an open event, sends the user to the no-network screen when the app is
 * marked offline, and wires the login and register buttons. Login posts client_id, login and
 * password to the server's auth endpoint. On a success status it stores the access and refresh
 * tokens, the expiry time and the user id in the api_pref preferences, then starts main; any other
 * status shows an alert. Register opens the Registration screen.
 */
package com.calnonix.calnonix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.yandex.metrica.YandexMetrica;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyActivity extends Activity {

    SharedPreferences sPref;

    Button button_login;
    Button button_register;
    EditText edit_login;
    EditText edit_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my);
        String data = "{ \"status\":\"open\"}";
        YandexMetrica.reportEvent("Авторизаця", data);
        // Starting no_net does not finish this activity, so the buttons below are still set up
        // behind it.
        if (!((Application)this.getApplication()).online) {
            Intent intent = new Intent(MyActivity.this, no_net.class);
            startActivity(intent);
        }


        button_login = (Button) findViewById(R.id.button_login);
        button_register = (Button) findViewById(R.id.button_register);

        edit_login = (EditText) findViewById(R.id.email);
        edit_password = (EditText) findViewById(R.id.password);

        View.OnClickListener login = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The endpoint is server_url followed by auth, and both values come from string
                // resources.
                String server_url = getResources().getString(R.string.api_settings_server);
                String client_id = getResources().getString(R.string.api_settings_client_id);
                AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                final RequestParams params = new RequestParams();
                params.put("client_id", client_id);
                params.put("login", edit_login.getText().toString());
                params.put("password", edit_password.getText().toString());

                client.post(server_url+"auth", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {


                        try {
                            if (response.getString("status").equals("success")) {
                                String data = "{ \"status\":\"success\"}";
                                YandexMetrica.reportEvent("Авторизаця", data);
                                String access_token = response.getJSONObject("data").getString("access_token");
                                String refresh_token = response.getJSONObject("data").getString("refresh_token");
                                // expired is a token lifetime in seconds.
                                Integer expired = response.getJSONObject("data").getInt("expired");
                                String uid = response.getJSONObject("data").getString("id");
                                sPref = getSharedPreferences("api_pref", MODE_PRIVATE);
                                SharedPreferences.Editor ed = sPref.edit();
                                ed.putString("access_token", access_token);
                                ed.putString("refresh_token", refresh_token);
                                // Stored as an absolute deadline in epoch milliseconds, so 3600
                                // gives now plus 3600000. The 1000L forces long arithmetic so
                                // large lifetimes do not overflow int.
                                ed.putLong("expired", System.currentTimeMillis() + (expired * 1000L));
                                ed.putString("uid", uid);
                                // apply writes to disk in the background, but later reads of
                                // api_pref see the new values at once.
                                ed.apply();

                                Intent intent = new Intent(MyActivity.this, main.class);
                                // This activity is not finished, so it stays in the back stack
                                // behind main.
                                startActivity(intent);
                            } else {
                                String data = "{ \"status\":\"login failed\"}";
                                YandexMetrica.reportEvent("Авторизаця", data);
                                alert(getResources().getString(R.string.login_incorrect));
                            }
                        } catch (JSONException e) {
                            // A missing field or wrong type reports an error event, and the user
                            // sees nothing.
                            String data = "{ \"status\":\"error\"}";
                            YandexMetrica.reportEvent("Авторизаця", data);
                            e.printStackTrace();
                        }

                    }

                    // Network and HTTP failures end here with no action, so the screen stays as it
                    // was.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                    }
                });
            }
        };

        View.OnClickListener register = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyActivity.this, Registration.class);
                startActivity(intent);
            }
        };

        button_login.setOnClickListener(login);
        button_register.setOnClickListener(register);
    }

    /**
     * Shows text in a dialog with a single button that closes it; setCancelable(false) stops the
     * back key or an outside tap from dismissing it.
     */
    public void alert(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.attention))
                .setMessage(text)
                .setCancelable(false)
                .setNegativeButton("\u041e\u041a",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}

/*
 * Signs up a new account. A tap on the register button posts client_id, login and password to the
 * backend's registration action through an AsyncHttpClient. If the reply's status is success, a
 * toast is shown and the activity finishes, returning to the screen beneath. Any other status has
 * its error_no, nested under response, turned into a message by calnonixApiManager and shown in a
 * modal alert.
 */
package com.calnonix.calnonix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates an account with a login and a password, then goes back to the login screen.
 */
public class Registration extends Activity {

    Button button_register;
    EditText edit_login;
    EditText edit_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        button_register = (Button) findViewById(R.id.button_register);
        // The login text is read from the view whose id is email.
        edit_login = (EditText) findViewById(R.id.email);
        edit_password = (EditText) findViewById(R.id.password);

        button_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The server address and client id are read from string resources on every tap,
                // not once.
                String server_url = getResources().getString(R.string.api_settings_server);
                String client_id = getResources().getString(R.string.api_settings_client_id);
                // The loopj constructor arguments: the first flag off, port 80 for http and 443
                // for https.
                AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                RequestParams params = new RequestParams();
                params.put("client_id", client_id);
                params.put("login", edit_login.getText().toString());
                params.put("password", edit_password.getText().toString());

                client.post(server_url + "registration", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, JSONObject response) {
                        try {
                            if (response.getString("status").equals("success")) {
                                toast(getResources().getString(R.string.registration_done));
                                // The toast is raised on the application context, so it stays
                                // visible after finish closes this screen.
                                finish();
                            } else {
                                calnonixApiManager zam = new calnonixApiManager();
                                // The manager is given this activity as its context before
                                // getErrorByNo is asked for the message.
                                zam.setContext(Registration.this);
                                alert(zam.getErrorByNo(response.getJSONObject("response").getInt("error_no")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    public void alert(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so back or an outside tap leaves it open; only the button closes it.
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

    public void toast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }
}

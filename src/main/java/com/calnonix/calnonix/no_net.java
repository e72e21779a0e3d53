package com.calnonix.calnonix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Offline notice shown over the login screen; a tap marks the app online again and closes it.
 */
public class no_net extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_net);

        TextView offline_notice = (TextView) findViewById(R.id.offline_text);
        offline_notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Application)getApplication()).setOnlineStatus(true);
                finish();
            }
        });
    }
}

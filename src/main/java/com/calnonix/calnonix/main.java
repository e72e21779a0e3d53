package com.calnonix.calnonix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Home screen, opened after a login and whenever there is no album to show; its one button opens
 * the albums.
 */
public class main extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Button button_albums = (Button) findViewById(R.id.button_albums);
        button_albums.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(main.this, Albums.class);
                startActivity(intent);
            }
        });
    }
}

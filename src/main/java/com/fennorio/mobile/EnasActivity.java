/*
 * Shows the player screen and sets the maximum of its InteractivePlayerView to 123; the screen
 * does nothing else.
 */
package com.fennorio.mobile;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import co.mobiwise.library.InteractivePlayerView;

public class EnasActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enas);
        InteractivePlayerView player = findViewById(R.id.ipv);
        player.setMax(123);
    }
}

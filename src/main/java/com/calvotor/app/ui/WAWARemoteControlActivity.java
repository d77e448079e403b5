/*
 * Shows the remote-control layout as its content view and has no other behaviour.
 */
package com.calvotor.app.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.calvotor.app.R;

public class WAWARemoteControlActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wawaremote_control);
    }

}

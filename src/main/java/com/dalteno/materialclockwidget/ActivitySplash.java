/*
 * Shows the splash layout, then starts ActivityMain and finishes at once.
 */
package com.dalteno.materialclockwidget;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ActivitySplash extends AppCompatActivity {


    /*
        Splash screen that immediately launches ActivityMain and finishes itself.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        startMainActivity();
    }

    private void startMainActivity() {
        startActivity(new Intent(getApplicationContext(), ActivityMain.class));
        // Finishing right after starting ActivityMain means Back from there does not return to
        // this screen.
        finish();
    }

}

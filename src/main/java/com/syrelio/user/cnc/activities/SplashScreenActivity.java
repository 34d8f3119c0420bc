/*
 * Shows a portrait splash layout with no title bar for a fixed delay, then routes the user by a
 * saved registration flag. onCreate reads "registrado" from the "Registro" preferences and
 * schedules a one-shot timer task. When the task fires, it opens MainActivity for registered
 * users; otherwise it logs out of Facebook and opens LoginActivity. Either way the splash then
 * finishes. onDestroy cancels the timer so the task doesn't run after the activity is gone.
 */
package com.syrelio.user.cnc.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.syrelio.user.cnc.R;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenActivity extends Activity {

    LoginManager mLoginManager;
    boolean registrado;
    Timer timer;
    /**
     * The delay is in milliseconds, so 3000 is three seconds.
     */
    private static final long SPLASH_SCREEN_DELAY = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //set content view AFTER ABOVE sequence (to avoid crash)
        setContentView(R.layout.activity_splash_screen);

        StartAnimations();

        SharedPreferences sharedPref = this.getSharedPreferences("Registro", Context.MODE_PRIVATE);
        // A missing key reads as false, so a fresh install goes to the login screen.
        registrado = sharedPref.getBoolean("registrado", false);
        TimerTask task = new TimerTask() {

            @Override
            public void run() {

                Intent mainIntent;
                if (registrado) {
                    mainIntent = new Intent(SplashScreenActivity.this, MainActivity.class);
                } else {
                    // Any leftover Facebook session is cleared before login. A failure here is
                    // only printed, so navigation still goes ahead.
                    try {
                        FacebookSdk.sdkInitialize(SplashScreenActivity.this);
                        mLoginManager = LoginManager.getInstance();
                        mLoginManager.logOut();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mainIntent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                }

                SplashScreenActivity.this.startActivity(mainIntent);
                // Finishing removes the splash from the back stack, so Back from the next screen
                // doesn't return here.
                SplashScreenActivity.this.finish();
            }

        };
        // Show the splash screen for a fixed delay before moving on; leaving earlier cancels it.
        timer = new Timer();
        timer.schedule(task, SPLASH_SCREEN_DELAY);
    }

    @Override
    protected void onDestroy() {
        // Cancelling also ends the timer's thread once no task is running.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Asks for a 32-bit RGBA surface for this window.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    private void StartAnimations() {
    }

}

/*
 * Activity that shows SettingsFragment as its whole content, ties an App flag to its started
 * state, passes the purchase result to the fragment, and replaces Back with a fresh MainActivity.
 */
package com.lorsabex.ugvassistant.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.settings.SettingsFragment;

import com.lorsabex.ugvassistant.App;

/**
 * Hosts the settings screen. MainActivity finishes itself when it opens this, so Back starts a
 * fresh MainActivity, which rereads every preference.
 */
public class PreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set true here and false in onStop, like App.initialized for MainActivity: the billing
        // callbacks (LogoPreferenceListener) act only while the settings screen is started.
        App.Companion.setDebug(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        App.Companion.setDebug(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The purchase flow is started from this activity with request 143; the settings fragment
        // hands that result to its recorder.
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Other request codes, or any other fragment in the content area, get only the default
        // handling.
        if (requestCode == 143 && fragment instanceof SettingsFragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // finish keeps this screen off the back stack, so the new MainActivity stands alone.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}

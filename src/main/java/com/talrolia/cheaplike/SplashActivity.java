package com.talrolia.cheaplike;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.talrolia.cheaplike.utils.Methods;

/**
 * Launcher: loads or creates the device's user record, then opens the home screen when a
 * profile is saved, else the profile choice.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Methods(this).AppInstall();

        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_usersaved", false)) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, UserSelectActivity.class));
        }
        finish();
    }
}

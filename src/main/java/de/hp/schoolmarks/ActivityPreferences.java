/*
 * Settings screen that shows the preference fragment directly in the window's content area.
 */
package de.hp.schoolmarks;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import de.hp.schoolmarks.fragments.PreferenceFragment;

/**
 * The settings screen: hosts PreferenceFragment.
 */
public class ActivityPreferences extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add it only on first creation, because after recreation the fragment manager restores
        // the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new PreferenceFragment()).commit();
        }
    }
}

/*
 * Shows a MigrationFragment through the base fragment activity with the plain fragment layout;
 * LaunchActivity opens it when a core.ser file exists.
 */
package com.drarano.justconnect.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torrorel.R;

import shared.core.ui.base.activity.BaseFragmentActivity;
import shared.core.ui.fragment.MigrationFragment;

public class MigrationActivity extends BaseFragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupLayout(R.layout.activity_fragment);
    }

    @Override
    public Fragment createFragment() {
        return new MigrationFragment();
    }
}

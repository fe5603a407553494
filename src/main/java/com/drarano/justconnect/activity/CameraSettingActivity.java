/*
 * Shows the camera settings screen by giving the base activity a new CameraSettingFragment from
 * createFragment, then applies the default layout after the base onCreate has run.
 */
package com.drarano.justconnect.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import shared.core.ui.base.activity.BaseFragmentActivity;
import shared.core.ui.fragment.CameraSettingFragment;

public class CameraSettingActivity extends BaseFragmentActivity {
    @Override
    public Fragment createFragment() {
        return new CameraSettingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupDefaultLayout();
    }
}

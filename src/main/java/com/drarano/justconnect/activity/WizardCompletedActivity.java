/*
 * Activity shell for the wizard's completion screen: onCreate installs the shared single-fragment
 * layout, and createFragment supplies a new WizardCompletedFragment as the content.
 */
package com.drarano.justconnect.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torrorel.R;

import app.main.ui.base.activity.BaseFragmentActivity;
import app.main.ui.fragment.WizardCompletedFragment;

public class WizardCompletedActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_fragment);
    }

    @Override
    public Fragment createFragment() {
        return new WizardCompletedFragment();
    }
}

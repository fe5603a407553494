/*
 * Activity that runs the base onCreate and then the inherited y(), and supplies an n1 instance
 * when the base class asks z() for a Fragment.
 */
package com.drarano.justconnect.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import c.d.d.d.n1;
import c.d.d.f.c.a_2;

public class PrivacyPolicyActivity extends a_2 {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.y();
    }

    // Fragment hosted by this activity
    @Override
    public Fragment z() {
        // Builds a new n1 on every call; nothing is cached between calls.
        return new n1();
    }
}

/*
 * Main screen with a navigation drawer that switches among Home, Tutorial and About fragments,
 * kept in a SparseArray keyed by menu item id. onCreate wires up the toolbar and drawer toggle,
 * fills the map and shows Home. Drawer selection and back presses both go through showFragment,
 * and back returns to Home before the activity is left. onResume may ask for a store rating, using
 * stored values that the two dialog callbacks update.
 */
package com.drarano.justconnect.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.torrorel.R;

import d.u.y;

import shared.core.ui.base.dialog.ConfirmDialog;
import shared.core.ui.fragment.AboutFragment;
import shared.core.ui.fragment.HomeFragment;
import shared.core.ui.fragment.TutorialFragment;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener
{

    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    /**
     * Filled once in onCreate, so each menu item always shows the same fragment instance;
     * onDestroy clears it and sets it to null.
     */
    public SparseArray<Fragment> fragments;
    public Toolbar toolbar;

    /**
     * Stores "rate" as true, so the condition in onResume stops the prompt from showing again. It
     * then opens the store page for com.torrorel through a market URI.
     */
    public void onRateConfirmed(DialogInterface dialog, int which)
    {
        d.q.a.a(this).edit().putBoolean("rate", true).commit();

        Intent rateAppIntent = new Intent(Intent.ACTION_VIEW);
        rateAppIntent.setData(Uri.parse("market://details?id=com.torrorel"));

        startActivity(rateAppIntent);
        dialog.dismiss();
    }

    /**
     * Stores one more than y.V returns under "rate_later_count" and resets "rate_successful_count"
     * to 0. The prompt then stays off until that success count exceeds 10 again.
     */
    public void onRateLater(DialogInterface dialog, int which)
    {
        int rateLaterCount = y.V(this) + 1;
        d.q.a.a(this).edit().putInt("rate_later_count", rateLaterCount).commit();
        d.q.a.a(this).edit().putInt("rate_successful_count", 0).commit();

        dialog.dismiss();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        boolean rated = d.q.a.a(this).getBoolean("rate", false);
        int rateLaterCount = y.V(this);
        int rateSuccessCount = d.q.a.a(this).getInt("rate_successful_count", 0);

        // Example: not rated, a later-count of 2 and 11 successes shows the dialog; 10 successes
        // or a later-count of 3 does not.
        if (!rated && rateLaterCount < 3 && rateSuccessCount > 10)
        {
            ConfirmDialog dialog = ConfirmDialog.newInstance(getString(R.string.message_rate_app_title),
                    getString(R.string.message_rate_app_msg), this::onRateConfirmed);
            dialog.showNegativeButton = true;
            dialog.negativeListener = this::onRateLater;
            dialog.positiveText = getString(R.string.message_btn_rate_it);
            dialog.negativeText = getString(R.string.message_btn_later);
            y.l1(this, dialog, null);
        }
    }

    /**
     * Shows the fragment of the given navigation item, replacing the current
     * one if there is any, and updates the toolbar title.
     * @param item The navigation view drawer menu item clicked.
     */
    public final void showFragment(final MenuItem item) {
        // Whether the container already holds a fragment decides between replacing it and a first
        // add. On the first call from onCreate the container is empty, so Home is added.
        final Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.view);
        // An item id that is not in the map yields null here.
        final Fragment fragment = fragments.get(item.getItemId());
        final boolean replace = currentFragment != null;

        if (replace) {
            y.N0(this, R.id.view, fragment, null, false);
        } else {
            y.b(this, R.id.view, fragment, null);
        }

        if (getSupportActionBar() != null) {
            // Home shows an empty title; every other item shows its menu title.
            if (R.id.nav_home == item.getItemId()){
                getSupportActionBar().setTitle("");
            }
            else {
                getSupportActionBar().setTitle(item.getTitle());
            }
        }

        // Rebuilds the options menu, since the new fragment may add different items.
        invalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        setSupportActionBar(toolbar);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // register the toggle as drawer listener
        if (drawerLayout.u == null) {
            drawerLayout.u = new ArrayList<>();
        }
        drawerLayout.u.add(toggle);

        // sync the toggle indicator with the drawer state
        toggle.e(toggle.b.isDrawerOpen(GravityCompat.START) ? 1.0F : 0.0F);
        if (toggle.e) {
            DrawerArrowDrawable slider = toggle.c;
            int contentDescription = toggle.b.isDrawerOpen(GravityCompat.START) ? toggle.g : toggle.f;
            if (!toggle.i && !toggle.a.b()) {
                toggle.i = true;
            }
            toggle.a.a(slider, contentDescription);
        }

        fragments = new SparseArray<>();
        fragments.put(R.id.nav_home, new HomeFragment());
        fragments.put(R.id.nav_tutorial, new TutorialFragment());
        fragments.put(R.id.nav_about, new AboutFragment());

        navigationView.setNavigationItemSelectedListener(this);
        // Home starts checked, so a tap on it is ignored by onNavigationItemSelected until another
        // item is chosen.
        MenuItem selected = navigationView.getMenu().findItem(R.id.nav_home);
        selected.setChecked(true);
        showFragment(selected);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Don't reload the current fragment if tapping on the current item.
        if (!item.isChecked()) {
            showFragment(item);
            item.setChecked(true);
        }
        // The drawer closes whether or not the fragment changed.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then returns to Home, and only leaves the activity
        // when Home is already shown.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            final Fragment homeFragment = fragments.get(R.id.nav_home);
            // Identity comparison works because showFragment only places instances taken from the
            // map.
            if (homeFragment == getSupportFragmentManager().findFragmentById(R.id.view)) {
                super.onBackPressed();
            }
            else {
                MenuItem item = navigationView.getMenu().findItem(R.id.nav_home);
                item.setChecked(true);
                showFragment(item);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (fragments != null)
        {
            fragments.clear();
            fragments = null;
        }
    }
}

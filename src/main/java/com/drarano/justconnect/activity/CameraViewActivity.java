/*
 * Hosts a TwoWayFragment under a floating toolbar, keeps the screen on, and restyles and
 * re-anchors the toolbar whenever orientation changes. onResume records resumeTime and clears
 * exitPending, and onBackPressed reads both. If an NVR view is left too soon, onBackPressed shows
 * the progress view and schedules resetExitPending on handler, which performs the real exit later.
 * onDestroy clears the keep-screen-on flag and removes every pending handler callback, so a
 * scheduled exit does not run after destruction.
 */
package com.drarano.justconnect.activity;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.drarano.justconnect.constant.DeviceType;
import com.torrorel.R;

import shared.core.ui.base.activity.BaseFragmentActivity;
import shared.core.ui.base.listener.NavigationClickListener;
import shared.core.ui.fragment.TwoWayFragment;

public class CameraViewActivity extends BaseFragmentActivity {
    public ConstraintLayout rootLayout;
    public FrameLayout contentView;
    public Toolbar toolbar;
    /**
     * Read from the "type" extra in onCreate. It stays null when the intent has no extras, and
     * then back presses never wait.
     */
    public DeviceType deviceType;
    public FrameLayout progressView;
    /**
     * Wall-clock time in milliseconds of the latest onResume; the 2500 ms back-press window is
     * measured from it.
     */
    public long resumeTime;
    /**
     * True while a delayed exit is scheduled, so further back presses are ignored until
     * resetExitPending or onResume clears it.
     */
    public boolean exitPending;
    /**
     * Created without an explicit looper, so it posts to the looper of the thread that constructs
     * the activity.
     */
    public Handler handler = new Handler();

    @Override
    public void onBackPressed() {
        // for an NVR, leaving within 2.5 s after resume waits until that time has passed
        if (DeviceType.NVR.equals(deviceType)) {
            if (exitPending) {
                return;
            }
            // Example: a back press 1000 ms after resume gives an elapsed time of 1000, so the
            // exit is posted 1500 ms later and lands 2500 ms after resume. A press at 2500 ms or
            // later exits at once.
            long elapsed = System.currentTimeMillis() - resumeTime;
            if (elapsed < 2500L) {
                // The progress view replaces the toolbar and content while the delayed exit is
                // waiting.
                showProgress(true);
                exitPending = true;
                handler.postDelayed(this::resetExitPending, 2500L - elapsed);
                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * Landscape darkens the toolbar, hides the status bar and pins the content to the top of the
     * parent, so the toolbar floats over it. Portrait restores the light colors, shows the status
     * bar and chains the toolbar above the content. Any other orientation value changes nothing.
     */
    public final void applyOrientation(Configuration configuration) {
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                toolbar.setBackgroundColor(d.h.f.a.c(this, R.color.alpha_secondary_text_black));
                toolbar.setTitleTextColor(getColor(R.color.bg_label_light));
                Drawable navigationIcon = toolbar.getNavigationIcon();
                // Relies on the up arrow enabled in onCreate; if no navigation icon is set,
                // getNavigationIcon returns null and this call throws NullPointerException.
                navigationIcon.setColorFilter(getColor(R.color.bg_label_light), PorterDuff.Mode.SRC_ATOP);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                ConstraintSet constraintSet = new ConstraintSet();
                // Cloning the current constraints first keeps every other constraint; only the
                // edges changed below differ when the set is applied.
                constraintSet.clone(rootLayout);
                int toolbarId = toolbar.getId();
                // Freeing the toolbar's bottom edge lets the content reach the parent's top and
                // sit under the toolbar.
                constraintSet.clear(toolbarId, ConstraintSet.BOTTOM);
                constraintSet.connect(contentView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                constraintSet.applyTo(rootLayout);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                toolbar.setBackgroundColor(d.h.f.a.c(this, R.color.bg_content));
                toolbar.setTitleTextColor(getColor(R.color.bg_tutorial));
                navigationIcon = toolbar.getNavigationIcon();
                navigationIcon.setColorFilter(getColor(R.color.bg_tutorial), PorterDuff.Mode.SRC_ATOP);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                constraintSet = new ConstraintSet();
                constraintSet.clone(rootLayout);
                toolbarId = toolbar.getId();
                int contentViewId = contentView.getId();
                // Both links are needed to rebuild the vertical chain, so the content starts just
                // below the toolbar again.
                constraintSet.connect(toolbarId, ConstraintSet.BOTTOM, contentViewId, ConstraintSet.TOP);
                constraintSet.connect(contentViewId, ConstraintSet.TOP, toolbarId, ConstraintSet.BOTTOM);
                constraintSet.applyTo(rootLayout);
                break;
            default:
                break;
        }
    }

    /**
     * Runs from handler after the delay. It calls the base class back action directly, which skips
     * the NVR check, and then clears the flag.
     */
    public void resetExitPending() {
        super.onBackPressed();
        exitPending = false;
    }

    /**
     * When shown, the toolbar and content become INVISIBLE rather than GONE, so they keep their
     * layout space; when hidden, the progress view becomes GONE.
     */
    public final void showProgress(boolean visible) {
        if (visible) {
            toolbar.setVisibility(View.INVISIBLE);
            contentView.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public Fragment createFragment()
    {
        return new TwoWayFragment();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getExtras() != null)
        {
            deviceType = (DeviceType)getIntent().getExtras().getSerializable("type");
        }

        setupLayout(R.layout.activity_toolbar_float);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        actionToolbar = mToolbar;
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mToolbar.setNavigationOnClickListener(new NavigationClickListener(this, null));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        rootLayout = findViewById(R.id.constraintLayout);
        contentView = findViewById(R.id.view);
        toolbar = findViewById(R.id.toolbar);
        progressView = findViewById(R.id.view_progress);
        // Replaces the NavigationClickListener set a few lines above, so the navigation button
        // goes through onBackPressed and its NVR delay.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        progressView.setBackgroundColor(getColor(R.color.bg_camera_view));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Undoes any progress state left from a delayed exit and reapplies styling for the current
        // orientation, which may have changed while paused.
        showProgress(false);
        applyOrientation(getResources().getConfiguration());
        // Each resume restarts the 2500 ms window and drops any stale pending flag.
        resumeTime = System.currentTimeMillis();
        exitPending = false;
    }
}

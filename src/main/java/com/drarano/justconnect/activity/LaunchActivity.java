/*
 * Start-up screen that starts ConfigUpdateService, logs the Firebase instance token and checks
 * runtime permissions before moving on. If the list y.F1 returns for the storage and audio
 * permissions is empty, it opens the next screen after 1500 ms; otherwise it requests those
 * permissions with code 9001. Any denial shows a dialog that either continues anyway or sends the
 * user to settings, and returnedFromSettings makes onResume repeat the check on return.
 * openNextActivity goes to MigrationActivity when a "core.ser" file exists in app storage, and
 * otherwise to MainActivity in a fresh task.
 */
package com.drarano.justconnect.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.drarano.justconnect.service.ConfigUpdateService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.torrorel.R;

import d.u.y;

import shared.core.ui.base.activity.BaseFragmentActivity;
import shared.core.ui.base.dialog.ConfirmDialog;
import shared.core.ui.fragment.LaunchFragment;
import shared.tools.log.Logger;

import java.io.File;
import java.util.ArrayList;

public class LaunchActivity extends BaseFragmentActivity
{
    /**
     * Carries the delayed launch and the deferred permission dialog; onDestroy removes whatever is
     * still pending.
     */
    public Handler handler = new Handler();

    /**
     * Set when the user opens settings from the dialog, and cleared at the start of every
     * permission check.
     */
    public boolean returnedFromSettings;

    @Override
    public Fragment createFragment()
    {
        return new LaunchFragment();
    }

    /**
     * Empty hook, called first in onCreate.
     */
    public final void prepareLaunch()
    {

    }

    public final void openNextActivity()
    {
        boolean needMigration = false;
        // getFileStreamPath only builds a path inside the app's files directory; exists() decides
        // whether migration is needed.
        File oldData = getFileStreamPath("core.ser");
        needMigration = oldData != null && oldData.exists();
        if (needMigration)
        {
            Intent intent = new Intent(this, MigrationActivity.class);
            startActivity(intent);
            finish();
        }
        else
        {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TASK together with NEW_TASK discards the current task, so pressing back in
            // MainActivity does not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            y.c1(this, 0);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Empty override: the base call is skipped, so no instance state is saved for this activity.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    }

    public final void checkPermissions()
    {
        String[] permissions;

        // Reset here so a later onResume does not repeat the check unless settings is visited
        // again.
        returnedFromSettings = false;

        permissions = y.F1(this, new String[][]{new String[]
                {
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO
                }
        });


        if (permissions.length == 0)
        {
            // Runs after 1500 ms; onDestroy removes the callback if the activity is destroyed
            // first.
            handler.postDelayed(() -> openNextActivity(), 1500);
        }
        else
        {
            // 9001 must match the request code checked in onRequestPermissionsResult.
            requestPermissions(permissions, 9001);
        }
    }

    public static void continueLaunch(LaunchActivity activity)
    {
        activity.openNextActivity();
    }


    public final void showPermissionDialog()
    {
        // The positive button continues the launch despite the denial. The negative button starts
        // the intent from y.r and sets returnedFromSettings, so onResume checks again.
        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.text_permission_required),
                getString(R.string.message_permission_required, getString(R.string.app_name)),
                (dialog, which) -> {
                    continueLaunch(this);

                    dialog.dismiss();
                });

        DialogInterface.OnClickListener openSettings = (dialog, which) -> {
            Intent intent = y.r(this);
            startActivity(intent);
            returnedFromSettings = true;
            dialog.dismiss();
        };
        confirmDialog.showNegativeButton = true;
        confirmDialog.negativeListener = openSettings;
        confirmDialog.positiveText = getString(R.string.action_confirm);
        confirmDialog.negativeText = getString(R.string.action_setting);

        y.l1(this, confirmDialog, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        prepareLaunch();

        // enable config updater
        Intent intent = new Intent(this, ConfigUpdateService.class);
        // Started before the layout and permission check, so it runs whatever the permission
        // outcome is.
        startService(intent);

        setupLayout(R.layout.activity_fragment);

        checkPermissions();

        // The token is fetched asynchronously and only logged; a failed task or an exception is
        // logged and does not affect start-up.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    try
                    {
                        if (task.isSuccessful())
                        {
                            Logger.info("Firebase Token: " + task.getResult().getToken());
                        }
                        else
                        {
                            Logger.warn("Firebase Token task.isSuccessful(): False");
                        }
                    }
                    catch (Exception e)
                    {
                        Logger.error(e, e.getMessage());
                    }
                });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A plain resume does not repeat the check; only a return from the settings screen does.
        if (returnedFromSettings)
        {
            checkPermissions();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if (requestCode == 9001)
        {
            ArrayList<String> deniedPermissions = new ArrayList<>();
            // Empty or mismatched result arrays leave the denied list empty and are treated as all
            // granted. Android passes empty arrays when a request is cancelled.
            if (!(permissions.length == 0 || permissions.length != grantResults.length))
            {
                for (int i = 0; i < permissions.length; i++)
                {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                    {
                        deniedPermissions.add(permissions[i]);
                    }
                }
            }
            if (deniedPermissions.isEmpty())
            {
                openNextActivity();
            }
            else {
                // Posted rather than shown directly, so the dialog is created after this callback
                // returns.
                handler.post(() -> {
                    showPermissionDialog();
                });
            }
        }
    }
}

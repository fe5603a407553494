/*
 * Runs the add-device wizard by replacing the fragment in R.id.view at each step, starting from
 * DeviceTypeFragment. Each callback stores its choice as an extra ("type", "option" or "data") on
 * this activity's own intent. It then passes that intent on with the next fragment, so later steps
 * see all earlier choices.
 */
package com.drarano.justconnect.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.drarano.justconnect.constant.DeviceType;
import com.drarano.justconnect.data.DeviceInfo;
import com.torrorel.R;

import d.u.y;

import shared.core.ui.base.activity.BaseFragmentActivity;
import shared.core.ui.fragment.CameraWizardFragment;
import shared.core.ui.fragment.DeviceListFragment;
import shared.core.ui.fragment.DeviceSetupFragment;
import shared.core.ui.fragment.DeviceTypeFragment;
import shared.core.ui.fragment.NvrWizardFragment;
import shared.core.ui.fragment.WizardListener;

import java.util.ArrayList;

public class WizardActivity extends BaseFragmentActivity
        implements DeviceTypeFragment.Listener, WizardListener, DeviceListFragment.Listener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setupDefaultLayout();
    }

    @Override
    public Fragment createFragment()
    {
        return new DeviceTypeFragment();
    }

    @Override
    public void onDeviceTypeSelected(DeviceType type)
    {
        Fragment fragment;
        Intent intent = getIntent();
        // The type is stored before the check, so even an unhandled type stays in the intent while
        // the screen stays unchanged.
        intent.putExtra("type", type);
        if (DeviceType.CAMERA.equals(type))
        {
            fragment = new CameraWizardFragment();
        }
        else if (DeviceType.NVR.equals(type))
        {
            fragment = new NvrWizardFragment();
        }
        else
        {
            // Any type other than CAMERA or NVR leaves the current fragment in place.
            return;
        }
        y.N0(this, R.id.view, fragment, intent, true);
    }

    @Override
    public void onDeviceSelected(DeviceInfo info)
    {
        Intent intent = getIntent();
        intent.putExtra("option", info);

        Fragment fragment = new DeviceSetupFragment();
        y.N0(this, R.id.view, fragment, intent, true);
    }

    @Override
    public void onSetupWithoutDevice()
    {
        Intent intent = getIntent();
        // Removing "option" stops a device picked earlier from reaching the setup screen.
        intent.removeExtra("option");
        Fragment fragment = new DeviceSetupFragment();
        y.N0(this, R.id.view, fragment, intent, true);
    }

    @Override
    public void onDevicesFound(ArrayList<DeviceInfo> info)
    {
        Intent intent = getIntent();
        intent.putExtra("data", info);
        Fragment fragment = new DeviceListFragment();
        y.N0(this, R.id.view, fragment, intent, true);
    }
}

/*
 * Lets the user enter or edit a device connection and returns it through the activity result. On
 * creation it starts a device search, whose results fill a list bound to the factory's
 * found-device list. It also loads the chosen profile's device, if any, into the form. Tapping a
 * found device fills the name and address. Save or back runs a background flow that sets the
 * result, waits three seconds behind a progress dialog and finishes the activity.
 */
package com.torrorel.control;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.torrorel.R;
import com.torrorel.model.Core;
import com.torrorel.model.Device;
import com.torrorel.model.Profile;
import com.torrorel.service.DeviceFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class UIConfigurateDeviceActivity extends Activity {

    public static final String PARAM_INT_PROFILE_ID = "PARAM_INT_PROFILE_ID";
    public static final String PARAM_BOOL_CREATE_MODE = "PARAM_BOOL_CREATE_MODE";

    private EditText _name;
    private EditText _address;
    private EditText _user;
    private EditText _password;
    private ProgressDialog waitingDialog = null;
    /**
     * -9999 marks "no profile": it is the default when the intent carries no profile id, and then
     * the form starts blank.
     */
    private int _profileIndex = -9999;

    SimpleAdapter _foundDeviceAdapter = null;

    private TextView _tvTitle;
    private TextView _tvVersion;

    private ProgressBar _pgSearchList;
    private TextView _tvSearchlist;

    private Profile _targetProfile;

    private ListView _lvFoundDevices;

    private DeviceFactory _devFactory;
    
    private String fnGetHostURL() {
    	String password = this._password.getText().toString();
    	String hostAddress = this._address.getText().toString();
    	String userInfo = "[user]:[password]".replace("[user]", _user.getText());
    	
    	userInfo = userInfo.replace("[password]", password != null && password.length() > 0 ? password : "");
    	
    	return (userInfo != null && userInfo.length() > 0 ? (userInfo + "@") : "") + hostAddress;
    	
    }
    
    /**
     * Replaces any earlier result with an intent carrying the name, the built destination and the
     * profile index, which is still -9999 in create mode.
     */
    private void save() {
    	String hostURL = fnGetHostURL();
    	Intent intent = new Intent();
        intent.putExtra("name", _name.getText().toString());
        intent.putExtra("destination", hostURL);
        intent.putExtra("profile", _profileIndex);
        UIConfigurateDeviceActivity.this.setResult(RESULT_OK, intent);
    }

    /**
     * Fills the form from the target profile's device, or with blanks and the default user "admin"
     * when there is none.
     */
    private void updateUI() {
        Device device = null;
        if (_targetProfile != null) {
            device = (Device)_targetProfile.getItem();
        }

        if (device == null) {
            _name.setText("");
            _address.setText("");
            _user.setText("admin");
            _password.setText("");
        } else {
        	String userInfo = null;
        	String addressInfo = null;
        	String[] connections = device.getConnectionString().replace("http://", "").split("@");
        	if (connections.length > 1) {
        		userInfo = "";
        		for (int i = 0; i < connections.length - 1; i ++) {
        			if (userInfo == "")
        				userInfo += connections[i];
        			else
        				userInfo += "@" + connections[i];
        		}
        	}
        	
            // The address drops the http:// prefix too, as the user info goes before it on save.
            if (userInfo != null) {
                // Removes the "user info@" part, which leaves only the host part.
                addressInfo = device.getConnectionString().replace("http://", "").replace(userInfo + "@", "");
            } else
            	addressInfo = device.getConnectionString().replace("http://", "");
            
            String userName = "";
            String password = "";
            
            if (userInfo != null) {
	            // For "admin:pw" both parts are used. For "admin:" split drops the trailing empty
	            // piece, so only "admin" is set and the password stays empty.
	            String[] userItem = userInfo.split(":");
	            if(userItem.length == 2)
	            	password = userItem[1];
				userName = userItem[0];
            }
            _name.setText(device.getName());
            _address.setText(addressInfo);
            _user.setText(userName);
            _password.setText(password);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);

        ActionBar actionBar = getActionBar();
        // Shows the home button with a back icon; selecting it cancels through the same flow that
        // save uses.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setIcon(R.drawable.icon_back);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        boolean output;

        // Home leaves without saving and menu_save leaves with saving. Both return true, and any
        // other item falls through as unhandled.
        switch (item.getItemId()) {
            case android.R.id.home: {
                output = true;
                doKillMeFlow(false);
                break;
            }
            case R.id.menu_save: {
                output = true;
                doKillMeFlow(true);
                break;
            }
            default: {
                output = false;
                break;
            }
        }

        return output;
    }


    /**
     * Sets the list height to the sum of its rows' measured heights plus the dividers between
     * them, so that every row shows inside the enclosing scroll view. For example, three rows of
     * 40 px with a 2 px divider give 120 + 2*2 = 124.
     */
    public static void updateListViewHeight(ListView myListView) {
        ListAdapter myListAdapter = myListView.getAdapter();
        if (myListAdapter != null) {
            //get listview height
            int totalHeight = 0;
            int adapterCount = myListAdapter.getCount();
            for (int i = 0; i < adapterCount; i++) {
                // A fresh view is built per row, just to measure it; measure(0, 0) asks for its
                // natural size.
                View listItem = myListAdapter.getView(i, null, myListView);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            // Change Height of ListView
            ViewGroup.LayoutParams params = myListView.getLayoutParams();
            params.height = totalHeight  + (myListView.getDividerHeight() * (adapterCount - 1));
            myListView.setLayoutParams(params);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_config);

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // The factory must exist before the adapter, because the adapter wraps the factory's
        // found-device list.
        _devFactory = new DeviceFactory(wifiManager);
        // The callbacks use _foundDeviceAdapter, which is assigned further down; the search is
        // only started after that assignment.
        _devFactory.setDeviceSearchListener(new DeviceFactory.IDeviceSearchListener() {
            @Override
            public void deviceSearchEnd(Object sender, Object eventArgs) {
                _foundDeviceAdapter.notifyDataSetChanged();
                // Only the progress bar hides at the end, and the "search list" label stays
                // visible.
                _pgSearchList.setVisibility(View.INVISIBLE);
            }

            @Override
            public void deviceSearchBegin(Object sender, Object eventArgs) {
            	_tvSearchlist.setVisibility(View.VISIBLE);
                _pgSearchList.setVisibility(View.VISIBLE);
            }

            @Override
            public void deviceFound(Object sender, Object eventArgs) {
                _foundDeviceAdapter.notifyDataSetChanged();
                ScrollView svSearchList = (ScrollView)findViewById(R.id.search_scroll);
                // The list is resized only when the layout has the search scroll view.
                if (svSearchList != null) {
                    UIConfigurateDeviceActivity.updateListViewHeight(_lvFoundDevices);
                }
            }
        });

        // Create mode is the default when the extra is absent, and it only decides the title text.
        boolean bCreate = getIntent().getBooleanExtra(PARAM_BOOL_CREATE_MODE, true);
        _tvTitle = (TextView)findViewById(R.id.tv_addConnection);
        _tvVersion = (TextView)findViewById(R.id.tv_version);

        _user = (EditText)findViewById(R.id.et_user);
        _password = (EditText)findViewById(R.id.et_password);
        _address = (EditText) findViewById(R.id.et_address);
        _name = (EditText) findViewById(R.id.et_name);

        _pgSearchList =  (ProgressBar)findViewById(R.id.pbSearchProgress);
        _tvSearchlist = (TextView)findViewById(R.id.tv_searchlist);
        _lvFoundDevices = (ListView)findViewById(R.id.searchlist);
        // Rows show the "Name" and "Address" values of each found-device map.
        _foundDeviceAdapter = new SimpleAdapter(
                getApplicationContext(),
                _devFactory.getFoundDevices(),
                R.layout.search_list_item,
                new String[]{"Name", "Address"},
                new int[]{android.R.id.title, android.R.id.content}
        );
        _lvFoundDevices.setEmptyView(findViewById(android.R.id.empty));

        if (bCreate)
            _tvTitle.setText(getString(R.string.add_connection));
        else
            _tvTitle.setText(getString(R.string.edit_connection));

        _tvVersion.setText(getAppVersion(this));

        _lvFoundDevices.setAdapter(_foundDeviceAdapter);
        _lvFoundDevices.setTextFilterEnabled(true);
        _lvFoundDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                List<HashMap<String, String>> foundDevices = _devFactory.getFoundDevices();
                // Guards the empty list before indexing; a tap sets the default user and clears
                // the password.
                if (foundDevices.size() == 0) { return; }

                String name = foundDevices.get(position).get("Name");
                _name.setText(name);
                _address.setText(foundDevices.get(position).get("Address"));
                _user.setText("admin");
                _password.setText("");
            }
        });

        _profileIndex = getIntent().getIntExtra(PARAM_INT_PROFILE_ID, -9999);
        if (_profileIndex == -9999) {
            _targetProfile = null;
        } else {
            // Any id other than -9999 is looked up on the shared Core instance.
            _targetProfile = Core.getCoreInstance().getProfile(_profileIndex);
        }
        // The search starts before the form is filled, and updateUI then loads the profile's
        // values.
        _devFactory.find("All");
        updateUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Returns "versionName (versionCode)" in US formatting, for example "1.4 (14)", or an empty
     * string when the package info is not found.
     */
    public static String getAppVersion(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        String app_ver = "";
        try
        {
            app_ver =  String.format(Locale.US, "%s (%d)", packageManager.getPackageInfo(context.getPackageName(), 0).versionName, packageManager.getPackageInfo(context.getPackageName(), 0).versionCode);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        return app_ver;
    }

    private void hideSoftKeyboard() {
        // The window token comes from the focused view, so nothing is done when no view has focus.
        if(this.getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Shows the waiting dialog and hides the keyboard, then a background thread sets the result,
     * pauses three seconds, dismisses the dialog and finishes the activity.
     */
    private void doKillMeFlow(final boolean bSave) {
        showWaitingDlg();

        hideSoftKeyboard();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (bSave) {
                        // save() then replaces this bare RESULT_OK with one that carries the form
                        // data.
                        UIConfigurateDeviceActivity.this.setResult(RESULT_OK);
                        save();
                    } else {
                        UIConfigurateDeviceActivity.this.setResult(RESULT_CANCELED);
                    }
                    // If the sleep is interrupted, the stack trace is printed and the dialog is
                    // still hidden and the activity still finished.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                hideWaitingDlg();
                finish();
            }
        }).start();
    }

    private void showWaitingDlg() {
        // Nothing happens when a dialog reference is already held. The new dialog is created on
        // the UI thread and assigned there.
        if (waitingDialog == null) {

            this.runOnUiThread(new Runnable() {
                public void run() {
                    if (waitingDialog != null) {
                        waitingDialog.dismiss();
                    }
                    waitingDialog = ProgressDialog.show(
                            UIConfigurateDeviceActivity.this,
                            getString(R.string.title_save_connection),
                            getString(R.string.msg_verifying), false);
                }
            });
        }
    }

    private void hideWaitingDlg() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            // Clearing the reference lets the next showWaitingDlg create a new dialog.
            waitingDialog = null;
        }
    }
}

/*
 * Shows the profiles held by the shared Core as a list and acts on them. The inner
 * DeviceListAdapter builds rows from Core's profile list, and row buttons call back into edit,
 * delete, view, moveUp, moveDown and photo. Each change goes through Core and is saved. It then
 * reaches the ListView through notifyDataSetChanged and the row previews through
 * notifyVideoSourceChanged. onResume rebinds the adapter and clears the tracked rows before
 * sending those notifications. Adding or editing a device returns through onActivityResult, which
 * detects the device type on a worker thread and only then touches the list on the UI thread.
 */
package com.torrorel.control;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torrorel.R;
import com.torrorel.model.Channel;
import com.torrorel.model.Core;
import com.torrorel.model.Device;
import com.torrorel.model.Profile;
import com.torrorel.service.DeviceFactory;
import com.torrorel.service.PhotoEmailTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The activity serves, through its inner DeviceListAdapter, as the list adapter and as the
 * callback for every row. Data-set observers are kept in _dataSetObservers and every inflated
 * row in _itemViews, so both are notified by hand.
 */
public class UIDeviceListActivity extends Activity 
                                    implements 
                                    UIDeviceListItemView.DeviceListItemCallBack,
                                    OnScrollListener {
    /**
     * Holds ITEM_VIEW_TYPE_DEFAULT or ITEM_VIEW_TYPE_EDIT; the adapter reports it as every row's
     * view type, so rows are recycled only within the current mode.
     */
    private int _currentListMode = ITEM_VIEW_TYPE_DEFAULT;
    private List<DataSetObserver> _dataSetObservers = new ArrayList<DataSetObserver>();
    /**
     * Every row inflated since the last rebind, used to refresh previews after a reorder and when
     * scrolling stops.
     */
    private List<UIDeviceListItemView> _itemViews = new ArrayList<UIDeviceListItemView>();
    private static final int ITEM_VIEW_TYPE_DEFAULT = 0;
    private static final int ITEM_VIEW_TYPE_EDIT = 1;
    
    /**
     * Name, destination and target profile of the last configuration result, shared by
     * onActivityResult with its worker thread and its UI-thread callback.
     */
    String _destination;
    String _name;
    private ProgressDialog _progressDialog;
    Profile _targetProfile;
	private ListView listview;    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getActionBar(); 
        actionBar.setHomeButtonEnabled(true); 
        actionBar.setIcon(R.drawable.icon_back); 
        actionBar.setDisplayShowHomeEnabled(false); 
        actionBar.setDisplayShowTitleEnabled(false); 
        
        getMenuInflater().inflate(R.menu.menu_device_list, menu);//将*.xml文件转为menu资源
            
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	boolean isHandled = false;
	    switch(item.getItemId()){
		    // Toggles the list mode; the item title names the action the next tap takes (edit
		    // while browsing, done while editing), and the notification makes the ListView call
		    // getView again so rows switch their buttons.
		    case R.id.menu_edit:
		    	if(_currentListMode == ITEM_VIEW_TYPE_DEFAULT)
		    		_currentListMode = ITEM_VIEW_TYPE_EDIT;
		    	else
		    		_currentListMode = ITEM_VIEW_TYPE_DEFAULT;
		    	
		    	int resId = _currentListMode == ITEM_VIEW_TYPE_DEFAULT ? R.string.edit : R.string.done;
		    	item.setTitle(getResources().getString(resId));
		    	notifyDataSetChanged();
	    	    isHandled = true;
		    	break;
		    	
		    case R.id.menu_add:
	    	    edit(null, true);
	    	    isHandled = true;
		    	break;
		    	
		    default:
	    	    isHandled = super.onOptionsItemSelected(item);
	    	    break;
	    }
	
	    return isHandled;
    }
    
    /**
     * Request code for the configuration screen; onActivityResult does not check it and treats any
     * non-cancelled result as a saved configuration.
     */
    static final int CODE_REQ_CONFIG = 1280;
    private int _shutter_id;
    private SoundPool _soundPool;
    private Core _system;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
      
        _system = Core.getCoreInstance();
        // One stream at a time on the music stream; the id returned by load is the sound that
        // photo plays.
        _soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC ,5); 
        _shutter_id = _soundPool.load(this, R.raw.shutter, 1);  
        
        // With no profiles saved, the configuration screen opens at once in create mode.
        if(_system.getProfiles().size() == 0)
            edit(null, true);
    }
    
    @Override
    public void onResume(){
        super.onResume();
      
        _system = Core.getCoreInstance();
        // Resets the scroll window so that, until onScroll reports real values, every row counts
        // as visible when scrolling goes idle.
        _firstVisibleItem = 0;
        _visibleItemCount = _adapter.getCount();
        _totalItemCount = _visibleItemCount;
        listview = (ListView) findViewById(android.R.id.list);
        listview.setOnScrollListener(this);
        // The adapter is set again on each resume, which registers an observer again;
        // registerDataSetObserver ignores one it already holds. The list then inflates fresh
        // rows, so the old ones are forgotten.
        _itemViews.clear();
        listview.setAdapter(_adapter);
	    mInflater = LayoutInflater.from(listview.getContext());

        notifyDataSetChanged();
        notifyVideoSourceChanged();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();

        // Detaches all viewers from every channel of every profile when the screen leaves the
        // foreground; each profile's item is cast to Device.
        Core system = Core.getCoreInstance();
        
        for(Profile p:system.getProfiles()){
            for(Channel c:((Device)p.getItem()).getChannels()){ 
                c.removeAllViewer();
            }
        }
    }

    @Override
    public void edit(Profile profile, boolean create_mode) {
        // With CLEAR_TOP, if a configuration screen is already in the task, the activities above
        // it are closed; the profile index is sent only when an existing profile is edited, and
        // the result returns in onActivityResult.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(this, UIConfigurateDeviceActivity.class);
        if(profile != null)
            intent.putExtra("PARAM_INT_PROFILE_ID", _system.indexOfProfile(profile));
        intent.putExtra("PARAM_BOOL_CREATE_MODE", create_mode);
        startActivityForResult(intent, CODE_REQ_CONFIG);
    }

    @Override
    public void delete(Profile profile) {
        _system.removeProfile(profile);
        _system.save(getApplicationContext());
        notifyDataSetChanged();
    }

    @Override
    public void view(Profile profile) {
        // The channel index counts across all profiles by summing the channel counts of earlier
        // profiles, so with profiles of 2 and 3 channels, viewing the third profile selects
        // channel 5, its first channel.
        int profileid = _system.indexOfProfile(profile);
        int channelid = 0;

        for(int i=0; i<profileid; i++){
            Device device = (Device)_system.getProfile(i).getItem();
            channelid += device.getChannels().size();
        }

        Intent intent = new Intent();
        intent.setClass(this, UIDeviceViewActivity.class);
        intent.putExtra("PARAM_INT_PROFILE_ID", profileid);
        intent.putExtra("PARAM_INT_SELECTED_CHANNEL_INDEX", channelid);
        intent.putExtra("PARAM_BOOL_NEED_FOCUS", true);
        startActivity(intent);
    }

    @Override
    public void moveUp(Profile profile) {
        List<Profile> profiles = _system.getProfiles();
        int currentPos = profiles.indexOf(profile);
        
        // The first profile cannot move up; any other profile swaps with its predecessor in Core's
        // own list, which is then saved before both rows are refreshed.
        if(currentPos != 0)
        {
            Collections.swap(profiles, currentPos, currentPos - 1);
            Core.getCoreInstance().save(getApplicationContext());
            
            notifyDataSetChanged();
            notifyVideoSourceChanged();
        }
    }

    @Override
    public void moveDown(Profile profile) {
        List<Profile> profiles = _system.getProfiles();
        int currentPos = profiles.indexOf(profile);
        int profileCount = profiles.size();
        
        // Only moves when a profile follows, so with 3 profiles the one at position 2 stays put.
        if(currentPos < profileCount - 1)
        {
            Collections.swap(profiles, currentPos, currentPos + 1);
            Core.getCoreInstance().save(getApplicationContext());
            
            notifyDataSetChanged();
            notifyVideoSourceChanged();
        }
    }
 
    @Override
    public void photo(Profile profile) {
        // Starts a PhotoEmailTask over the device's channels. Then, for each channel whose
        // snapshot() is non-null, it plays the shutter sound once at full volume and vibrates for
        // 100 ms, so two such channels give two shutters.
        new PhotoEmailTask(((Device)profile.getItem()).getChannels(), false, this).execute();          
        
        List<Channel> channels = ((Device)profile.getItem()).getChannels();
        for(Channel channel : channels){
            if(channel.snapshot()!=null){
                 
                //configurating sound
                _soundPool.play(_shutter_id, 1, 1, 0, 0, 1);
                //configurating vibrator
                Vibrator vibrator=(Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE);         
                //sets device vibration
                vibrator.vibrate(100);                                  
            }
        }
    }
     

    private LayoutInflater mInflater;
    
    /**
     * Scroll window from the last onScroll: first visible position, number of visible rows and
     * total rows.
     */
    int _firstVisibleItem;
    int _visibleItemCount;
    int _totalItemCount;
  
    // The rows come from an inner adapter: under android-all, Context.getAutofillOptions and
    // Adapter.getAutofillOptions have unrelated return types, so an Activity cannot be a ListAdapter.
    private final DeviceListAdapter _adapter = new DeviceListAdapter();
    
    private class DeviceListAdapter implements ListAdapter {
    @Override
    public int getCount() {
        return _system.getProfiles().size();
    }

    @Override
    public Object getItem(int position) {
        return _system.getProfile(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return _currentListMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean needNotify = false;
        UIDeviceListItemView dliView;
        
        // A new row gets the activity as its callback, is tracked in _itemViews and is refreshed
        // once below; a recycled row is reused as it is.
        if(convertView == null){
            dliView = (UIDeviceListItemView)mInflater.inflate(R.layout.device_list_detail, null);
            dliView.setCallbackHandler(UIDeviceListActivity.this);
            
            _itemViews.add(dliView);
            needNotify = true;
        }
        else
            dliView = (UIDeviceListItemView)convertView;
        
        switch(_currentListMode){
            case ITEM_VIEW_TYPE_DEFAULT:
                dliView.setEditMode(false);
                break;
                
            case ITEM_VIEW_TYPE_EDIT:
                dliView.setEditMode(true);
                break;
        }
        
        // Index and Total are set before setProfile so that any redraw it triggers can hide Up on
        // the first row and Down on the last.
        dliView.Index = position;
        dliView.Total = getCount();
        Profile profile = _system.getProfile(position);
        dliView.setProfile(profile);
        
        // Previews are refreshed for new rows and for every row in edit mode; reused default-mode
        // rows wait for onScrollStateChanged or notifyVideoSourceChanged.
        if(needNotify || _currentListMode == ITEM_VIEW_TYPE_EDIT)
        	dliView.notifyProfileChanged();
        
        return dliView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return _system.getProfiles().isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // The contains check keeps one entry per observer, so registering the same observer twice
        // never makes notifyDataSetChanged call it twice.
        if(_dataSetObservers.contains(observer) == false)
            _dataSetObservers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        _dataSetObservers.remove(observer);
    }
 
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
    }
   
    private void notifyDataSetChanged(){
        for(DataSetObserver observer : _dataSetObservers){
            observer.onChanged();
        }
    }
        
    private void notifyVideoSourceChanged(){
        for(UIDeviceListItemView itemView : _itemViews)
        {
            itemView.notifyProfileChanged();
        }
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        _firstVisibleItem = firstVisibleItem;
        _visibleItemCount = visibleItemCount;
        _totalItemCount = totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When scrolling stops, only tracked rows whose Index lies in the visible window are
        // refreshed; with first item 3 and 4 visible, these are rows 3 to 6.
        if(scrollState == OnScrollListener.SCROLL_STATE_IDLE){
            for(UIDeviceListItemView itemView : _itemViews)
            {
                if(itemView.Index >= _firstVisibleItem && itemView.Index < _firstVisibleItem + _visibleItemCount)
                    itemView.notifyProfileChanged();
            }
        }
    }
    
    private String fnGetConnectionString(String name, 
                                         String destination, 
                                         String type){
        // Builds the connection string by placeholder substitution: (Cam, host1, X) gives
        // name=Cam;type=X;host=host1.
        return "name=[name];type=[type];host=[host]"
        		.replace("[name]", name)
        		.replace("[host]", destination)
        		.replace("[type]", type);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
    	// A cancelled configuration changes nothing; any other result carries the name, the
    	// destination and, when editing, the profile index.
    	if(resultCode == RESULT_CANCELED) return;
    	
    	_name = data.getStringExtra("name");
    	_destination = data.getStringExtra("destination");
        // -9999 is the default when no index came back and marks a new profile to be created.
        int profileIndex = data.getIntExtra("profile", -9999);
        _targetProfile = profileIndex == -9999 ? null : _system.getProfile(profileIndex);
        
        _progressDialog = ProgressDialog.show(this, "Save Connection", "Verifying...");
    	new Thread(new Runnable(){
			@Override
			public void run() {
                final UIDeviceListActivity app = UIDeviceListActivity.this;
                // Type detection and device creation run on this worker thread, off the UI thread;
                // a type of UNKNOWN leads to an alert instead.
                DeviceFactory devFactory = new DeviceFactory((WifiManager)getSystemService(Context.WIFI_SERVICE)); 
                final String type = devFactory.checkDeviceType(_destination);
                if(type.equals("UNKNOWN") == false){
		            final Device device = devFactory.createDevice(fnGetConnectionString(_name, _destination, type));

		        	app.runOnUiThread(new Runnable(){
						@Override
						public void run() {
			        		// A new profile is added only after the type is detected and the device
			        		// created, and on the UI thread, as the list backs the rows.
			        		if(device != null){
			        			// A new profile is created and added only here; an existing target
			        			// just gets the new device.
			        			if(_targetProfile == null){
			        				_targetProfile = new Profile();
			        				_system.addProfile(_targetProfile);
			        			}
			        			_targetProfile.setItem(device);
			        		}
				        	_system.save(app);
                	        // After saving, the scroll window, tracked rows and adapter binding
                	        // are reset as in onResume, then rows and previews are refreshed
                	        // before the progress dialog closes.
                	        _firstVisibleItem = 0;
                	        _visibleItemCount = _adapter.getCount();
                	        _totalItemCount = _visibleItemCount;
                	        _itemViews.clear();
                            listview.setAdapter(_adapter);
                		    mInflater = LayoutInflater.from(listview.getContext());
                		    
                		    app.notifyDataSetChanged();
                		    app.notifyVideoSourceChanged();
	        				_progressDialog.dismiss();
						}
		        	});
                }
                else{
                	app.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							_progressDialog.dismiss();
			            
	                        AlertDialog.Builder builder = new AlertDialog.Builder(app);
	                        builder.setTitle("Save Connection");
	                        builder.setMessage("Can't detect device type.");
	                        builder.setCancelable(true);
	                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
	                            @Override
	                            public void onClick(DialogInterface dialog, int which) {
	                                if(_alertDialog != null)
	                                {
	                                    _alertDialog.dismiss();
	                                    _alertDialog = null;                            
	                                }
	                            }
	                        });
	                        _alertDialog = builder.show();
						}
	        		});
                }
			}
    	}).start();
    }
    
    /**
     * The open device-type alert, or null; set when it is shown and cleared by its OK button.
     */
    AlertDialog _alertDialog = null;
}

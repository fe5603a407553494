/*
 * Runs the main screen: a device list and, on layouts that include the summary fragment, a 2x2
 * preview of the summary device. Row callbacks such as edit, delete, view, reorder and photo
 * change Core's profiles, save them and refresh the adapter and summary. Adding a device goes
 * through the configuration activity, whose result starts type detection on a worker thread and
 * then a creation method on another thread. Network work stays off the UI thread, and profile,
 * adapter and dialog changes are posted back to it. The fields _name, _destination, _type and
 * _targetProfile carry one add request across those threads.
 */
package com.torrorel.control;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;

import com.torrorel.R;
import com.torrorel.model.Channel;
import com.torrorel.model.Core;
import com.torrorel.model.Device;
import com.torrorel.model.Profile;
import com.torrorel.model.ipcam.dlink.DLinkIPCameraDevice;
import com.torrorel.model.isap.iSapNVRDevice;
import com.torrorel.service.DeviceFactory;
import com.torrorel.service.PhotoEmailTask;
import com.torrorel.view.ChannelView;

import java.util.Collections;
import java.util.List;

public class UIMainActivity extends Activity implements UIDeviceListItemView.DeviceListItemCallBack, CoreDelegate
{
	private final static String TAG = "UIMainActivity";
	/**
	 * The add menu is refused once Core holds this many profiles.
	 */
	private final static int MAX_DEVICE_NUM = 16;
	/**
	 * Request code for the configuration activity; onActivityResult acts on any non-cancelled
	 * result without checking it.
	 */
	private final static int CODE_REQ_CONFIG = 1280;
	
	
	
	/**
	 * Core singleton fetched in onCreate; it owns the profile list and the summary profile at
	 * index -1.
	 */
	private Core _system = null;
	private ListFragment _listFrag = null;
	/**
	 * Null on layouts without the main_frag fragment; the summary, toggle and slide steps check
	 * for that first.
	 */
	private UIDeviceViewFragment _summaryFrag = null;
	/**
	 * EditMode switches row behaviour, and beginUIOperation/endUIOperation bracket both scrolling
	 * and editing.
	 */
	private UIDeviceListFragment.ConnectionAdapter<Profile> _adapter;
	/**
	 * Plays only the shutter sound; _shutter_id is the id that load returned for it.
	 */
	private SoundPool _soundPool;
	private int _shutter_id;
	/**
	 * Type of the device being added; the detection thread in onActivityResult writes it and the
	 * creation threads read it later.
	 */
	private String _type;
	/**
	 * Set by delete, moveUp and moveDown; leaving edit mode resyncs the summary when it is set.
	 */
	private boolean _summaryChanged = false;
	/**
	 * Progress dialog shared by showWaitingDlg and hideWaitingDlg; it is only read or replaced
	 * inside their UI-thread runnables.
	 */
	private ProgressDialog waitingDialog = null;
	/**
	 * Kept so menu_add can reset this item's title to Edit when it leaves edit mode.
	 */
	private MenuItem _menu_edit_item = null;
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.icon_list);
		actionBar.setDisplayShowTitleEnabled(false);
		// The home icon toggles the list, which only works with a summary fragment, so it shows
		// only when one exists.
		actionBar.setDisplayShowHomeEnabled(_summaryFrag!=null);
		getMenuInflater().inflate(R.menu.menu_device_list, menu);
		_menu_edit_item = menu.findItem(R.id.menu_edit);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// The home icon slides the summary panel to reveal or cover the list.
		case android.R.id.home:
		{
			
			toggleList();
			break;
		}
		case R.id.menu_edit:
		{
			// Entering edit mode pauses adapter UI updates and reveals the list. Leaving it
			// resumes them and resyncs the summary only if a delete or move set _summaryChanged.
			_adapter.EditMode = !_adapter.EditMode;
			_adapter.notifyDataSetInvalidated();
			item.setTitle(getResources().getString(_adapter.EditMode ?
					R.string.done : R.string.edit));
			
			if (_adapter.EditMode)
            {
            	_adapter.beginUIOperation();
                showList();                	
            }
            else
            {
            	_adapter.endUIOperation();
            	if(_summaryChanged==true)
            	{
            		_system.syncSummary();
            		updateSummary();
            	}
            }
			break;
		}
		case R.id.menu_add:
		{
			// Adding during edit mode first leaves edit mode with the same end steps as the edit
			// toggle: adapter UI updates resume and the summary resyncs if rows changed.
			if (_adapter.EditMode)
            {
				_adapter.EditMode = false;
				_adapter.notifyDataSetInvalidated();
				_menu_edit_item.setTitle(getResources().getString(
						R.string.edit));				
            	if (_adapter.EditMode)
                {
                	_adapter.beginUIOperation();
                    showList();                	
                }
                else
                {
                	_adapter.endUIOperation();
                	if(_summaryChanged==true)
                	{
                		_system.syncSummary();
                		updateSummary();
                	}
                }
            }
			
			//refuse to add another connection once the device limit is reached
			if(_system.getProfiles().size()>=MAX_DEVICE_NUM)
			{
				// The dialog only informs; its button just closes it and no profile is added.
				AlertDialog.Builder dlg = new AlertDialog.Builder(this);
				dlg.setTitle(R.string.notice);
				dlg.setMessage(R.string.msg_max_device_num_failed);
				dlg.setCancelable(true);
				dlg.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				dlg.show();
				
			}
			else
				edit(null,true);
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}
	
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_system = Core.getCoreInstance();
		// At most one stream plays at a time, so repeated shutter plays do not stack.
		_soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
		_shutter_id = _soundPool.load(this,R.raw.shutter,1);
		
		// Rows use the device_list_detail layout with tv_url as the text view, and row actions
		// call back into this activity.
		_adapter = new UIDeviceListFragment.ConnectionAdapter<Profile>(this,
				R.layout.device_list_detail,R.id.tv_url,_system.getProfiles());
		_adapter.setNotifyOnChange(true);
		_adapter.CallbackHandler = this;
		_adapter.EditMode = false;
		
		setContentView(R.layout.main);
		_listFrag = (ListFragment)getFragmentManager()
				.findFragmentById(R.id.list_frag);
		_listFrag.setListAdapter(_adapter);
		
		// Touch scrolling and flinging pause adapter UI updates through beginUIOperation;
		// returning to idle resumes them.
		_listFrag.getListView().setOnScrollListener(
				new AbsListView.OnScrollListener()
	    {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				switch(scrollState)
				{
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					_adapter.endUIOperation();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					_adapter.beginUIOperation();
					break;
				}				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {}
	    });
		_summaryFrag = (UIDeviceViewFragment)getFragmentManager()
				.findFragmentById(R.id.main_frag);
		if(_summaryFrag!=null)
		{
			// The tapped channel is turned into a flat index over all profiles: earlier devices
			// add their whole channel count, then channels inside the owning device are counted.
			// With devices of 3 and 4 channels, tapping the second channel of the second device
			// gives 3 + 1 = 4, opened with profile index 1. If no match is found nothing opens.
			_summaryFrag.getDeviceView().setOnChannelSelectedListener(
					new UIDeviceView.OnChannelSelectedListener()
			{

				@Override
				public void onChannelSelected(ChannelView view) {
					Device device = view.getChannel().getDevice();
					int idx = 0;
					
					for (Profile profile : _system.getProfiles())
					{
						Device dev = (Device)profile.getItem(); 
						if (device == dev)
						{
							for (Channel channel : dev.getChannels())
							{
								if (view.getChannel() == channel)
								{
									viewChannel(_system.indexOfProfile(profile), idx);
									return;
								}
								idx++;
							}
						}
						else
						{
							idx += dev.getChannels().size();
						}
					}
				}
			});
			// Fills the summary once at creation; onResume refills it after syncing.
			updateSummary();
		}
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The delegate is registered only while resumed, so itemDidChanged arrives only while this
		// screen is in front.
		_system.addDelegate(this);
		_system.syncSummary();
		updateSummary();
		
		if (_adapter != null)
			_adapter.resume();
		
		if (_summaryFrag != null && _summaryFrag.getDeviceView() != null)
		{
			// Unfreezes the preview and activates its channels; onPause does the reverse.
			_summaryFrag.getDeviceView().setForzen(false);
			_summaryFrag.getDeviceView().activeChannels();
			_summaryFrag.updateControlbarStatus(false);
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Mirrors onResume: stops Core callbacks, resets the summary, then freezes the preview and
		// deactivates its channels.
		_system.removeDelegate(this);
		_system.resetSummary();
		_adapter.notifyDataSetChanged();
		
		if (_adapter != null)
			_adapter.pause();
		
		if (_summaryFrag != null && _summaryFrag.getDeviceView() != null)
		{
			_summaryFrag.getDeviceView().setForzen(true);
			_summaryFrag.getDeviceView().deactiveChannels();
			_summaryFrag.updateControlbarStatus(false);
		}
	}
	
	// Core calls this from the device's thread once a channel list is built.
	@Override
	public void itemDidChanged()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				_adapter.notifyDataSetChanged();
				updateSummary();
			}
		});
	}
	
	/**
	 * Focus requests from Core are ignored on this screen.
	 */
	@Override
	public void focusToProfile(Profile prof) {}
	
	/**
	 * Loads the summary device into a 2x2 grid at item 0 without focus, then notifies the view
	 * once grid size and current item are set. Nothing happens if the fragment, the summary
	 * profile, its device or the view is missing.
	 */
	private void updateSummary()
	{
		if (_summaryFrag != null)
		{
			//profile -1 holds the summary device
			Profile summaryProfile = _system.getProfile(-1);
			if(summaryProfile!=null)
			{
				Device summaryDevice = (Device)summaryProfile.getItem();
				if (summaryDevice != null)
				{
					UIDeviceView deviceView = _summaryFrag.getDeviceView();
					if (deviceView != null)
					{
						deviceView.setNeedFocus(false);
						deviceView.setColumnCount(2);
						deviceView.setRowCount(2);
						deviceView.setDeviceSilently(summaryDevice);
						deviceView.setCurrentItem(0);
						deviceView.notifyDeviceChanged();
					}
				}
			}
		}	
	}
	
	/**
	 * The profile index extra is sent only for an existing profile, while the create flag is
	 * always sent; the outcome returns through onActivityResult.
	 */
	@Override
	public void edit(Profile profile,boolean create_mode)
	{
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(this, UIConfigurateDeviceActivity.class);
		if(profile!=null)
			intent.putExtra("PARAM_INT_PROFILE_ID",
				_system.indexOfProfile(profile));
		intent.putExtra("PARAM_BOOL_CREATE_MODE", create_mode);
		startActivityForResult(intent,CODE_REQ_CONFIG);
	}
	
	/**
	 * With a null profile nothing is removed or saved, but the adapter and summary still refresh
	 * and the change flag is set.
	 */
	@Override
	public void delete(Profile profile)
	{
		if (profile != null)
		{
			_system.removeProfile(profile);			
			_system.save(getApplicationContext());
		}
		_adapter.notifyDataSetChanged();
		_summaryChanged=true;
		updateSummary();	
	}
	
	
	/**
	 * The start channel is the total channel count of all earlier profiles. For example, profile 2
	 * after profiles with 4 and 8 channels opens at channel 12.
	 */
	@Override
	public void view(Profile profile)
	{
		//open the device view at the first channel of this profile
		int profileid = _system.indexOfProfile(profile);
		
		int channelid = 0;
		for (int i = 0; i < profileid; i++)
		{
			Device device = (Device)_system.getProfile(i).getItem();
			channelid += device.getChannels().size();
		}
				
		Intent intent = new Intent();
		intent.setClass(this, UIDeviceViewActivity.class);
		intent.putExtra("PARAM_INT_PROFILE_ID", profileid);
		intent.putExtra("PARAM_INT_SELECTED_CHANNEL_INDEX", channelid);
		intent.putExtra("PARAM_BOOL_NEED_FOCUS",true);
		startActivity(intent);
	}
	/**
	 * Opens the device view with indexes already computed by the caller, such as the summary's
	 * channel listener.
	 */
	public void viewChannel(int profileId, int channelId)
	{
		Intent intent = new Intent();
		intent.setClass(this, UIDeviceViewActivity.class);
		intent.putExtra("PARAM_INT_PROFILE_ID", profileId);
		intent.putExtra("PARAM_INT_SELECTED_CHANNEL_INDEX", channelId);
		intent.putExtra("PARAM_BOOL_NEED_FOCUS",true);
		startActivity(intent);
	}
	
	/**
	 * Swaps the profile with the one above it in Core's list and saves; position 0 stays put. The
	 * summary resync waits until edit mode ends.
	 */
	@Override
	public void moveUp(Profile profile)
	{
		List<Profile> profiles = _system.getProfiles();
    	int currentPos = profiles.indexOf(profile);
    	if (currentPos != 0)
    	{
    		Collections.swap(profiles, currentPos, currentPos - 1);
    		
    		Core.getCoreInstance().save(this.getApplicationContext());
    		_adapter.notifyDataSetChanged();
    		_summaryChanged=true;
    	}

	}
			
	/**
	 * Swaps the profile with the one below it and saves; the last entry stays put, because with 5
	 * profiles position 4 fails 4 < 4.
	 */
	@Override
	public void moveDown(Profile profile)
	{
		List<Profile> profiles = _system.getProfiles();
    	int currentPos = profiles.indexOf(profile);
    	int profileCount = profiles.size();
    	if (currentPos < profileCount - 1)
    	{
    		Collections.swap(profiles, currentPos, currentPos + 1);
    		
    		Core.getCoreInstance().save(this.getApplicationContext());
    		_adapter.notifyDataSetChanged();
    		_summaryChanged=true;
    	}
		
	}

	/**
	 * Hands every channel of the device to a PhotoEmailTask, then gives capture feedback.
	 */
	@Override
	public void photo(Profile profile)
	{
		(new PhotoEmailTask(((Device)profile.getItem()).getChannels(),false,this)).execute();
		List<Channel> channels = ((Device)profile.getItem()).getChannels();
		// Sound and a 100 ms vibration play at most once, for the first channel whose snapshot()
		// is non-null; if none is, there is no feedback.
		for (Channel channel : channels)
		{
			if (channel.snapshot() != null)
			{
				_soundPool.play(this._shutter_id, 1.0f, 1.0f, 0, 0, 1.0f);
				((Vibrator)getApplication().getSystemService(
						Context.VIBRATOR_SERVICE)).vibrate(100);
				break;
			}
		}		
	}
	
	/**
	 * The slide distance is the list width, but at least 360. For example, a 300-wide list gives
	 * 360: a panel at X 0 slides right to 360, and a panel at 360 slides back to 0.
	 */
	public void toggleList()
	{
		if (_summaryFrag != null)
		{
			View summaryView = _summaryFrag.getView();
			View listView = _listFrag.getView();
			float limit = listView.getWidth();
			if (limit < 360.0f)
				limit = 360.0f;
			if (summaryView.getX() < limit)
				fnSlide(summaryView, limit);
			else
				fnSlide(summaryView, -limit);
		}
	}
	
	/**
	 * Only slides right, and only while the panel is left of the limit, so calling it twice does
	 * not move it further.
	 */
	public void showList()
	{
		if (_summaryFrag != null)
		{
			View summaryView = _summaryFrag.getView();
			View listView = _listFrag.getView();
			float limit = listView.getWidth();
			if (limit < 360.0f)
				limit = 360.0f;
			if (summaryView.getX() < limit)
				fnSlide(summaryView, limit);
		}		
	}
	
	/**
	 * Only slides back left, and only when the panel is at or past the limit.
	 */
	public void hideList()
	{
		if (_summaryFrag != null)
		{
			View summaryView = _summaryFrag.getView();
			View listView = _listFrag.getView();
			float limit = listView.getWidth();
			if (limit < 360.0f)
				limit = 360.0f;
			if (!(summaryView.getX() < limit))
				fnSlide(summaryView, -limit);
		}
	}
	
	/**
	 * The animation only draws the view displaced. On end it clears the animation and moves X by
	 * the same amount, so the view stays where it was drawn, e.g. X 0 with to = 360 ends at X 360.
	 */
	private void fnSlide(View view, float to)
	{
		TranslateAnimation tanim =
				new TranslateAnimation(0,to,0,0);
		tanim.setDuration(200);
		tanim.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationEnd(Animation animation) {
				view.clearAnimation();
				view.setX(view.getX() + to);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
		});
		
		view.startAnimation(tanim);
	}
	
	
	/**
	 * Fills the placeholders in the template. Name A, host H, type T and no reset give
	 * "name=A;type=T;host=H;reset=false". The callers pass the entered destination as host.
	 */
	private String fnGetConnectionString(String name,String host,String type,
			boolean DeviceReset)
	{
		return "name=[name];type=[type];host=[host];reset=[reset]"
				.replace("[name]",name)
				.replace("[host]",host)
				.replace("[type]",type)
				.replace("[reset]",DeviceReset ? "true" : "false");
	}
	
	private String _name;
	private String _destination;
	private Profile _targetProfile;
	/**
	 * The result is kept in fields because later worker threads read it. An index of -9999 means
	 * the result named no profile, so the target is null and a new profile is appended once a
	 * device exists.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode!=RESULT_CANCELED)
		{
			_name = data.getStringExtra("name");			
			_destination = data.getStringExtra("destination");
			int profileIndex = data.getIntExtra("profile", 
					-9999);			
			_targetProfile = profileIndex == -9999 ? null :
					_system.getProfile(profileIndex);
			showWaitingDlg();
		
			// Type detection goes over the network, so it runs on a worker thread and the dialogs
			// are posted to the UI thread.
			new Thread(new Runnable()
			{
				public void run()
				{					
					DeviceFactory devFactory = new DeviceFactory(
							(WifiManager)getSystemService(Context.WIFI_SERVICE));
					_type = devFactory.checkDeviceType(_destination);
					// An UNKNOWN type counts as unreachable: a timeout alert shows and no device
					// is created.
					if(_type.equalsIgnoreCase("UNKNOWN"))
					{
						hideWaitingDlg();
						runOnUiThread(new Runnable()
						{
							@Override
							public void run() {
								AlertDialog.Builder dlg = new AlertDialog.Builder(UIMainActivity.this);
								dlg.setTitle(R.string.warning);
								dlg.setMessage(R.string.connection_timeout);
								dlg.setCancelable(true);
								dlg.setPositiveButton(android.R.string.ok, 
										new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which) {
											
											}
								});
								dlg.show();								
							}
						});
					}
					else if(_type.equalsIgnoreCase("DNR-2060-08P"))
					{
						create2060Device();
					}	
					else if(_type.equalsIgnoreCase("DNR-312L"))
					{
						createDlinkDevice(false);
					}
					else if(_type.equalsIgnoreCase("DNR-322L"))
					{
						createDlinkDevice(false);
					}
					else if(_type.equalsIgnoreCase("iSap-NVR"))
					{
						createIsapNvr();
					}
					else if(_type.equalsIgnoreCase("DNR-2020-04P"))
					{
						createDlinkDevice(false);
					}
					else
					{
						// Any other type asks the user first: agreeing creates the device with a
						// reset, and disagreeing creates it without one.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run() {
								AlertDialog.Builder dlg = new AlertDialog.Builder(UIMainActivity.this);
								dlg.setTitle(R.string.title_request_permission);
								dlg.setMessage(R.string.msg_request_permission);
								dlg.setCancelable(true);
								dlg.setPositiveButton(R.string.agree, 
										new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which) {
												createDlinkDevice(true);
											}
								});
								dlg.setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which) {
										createDlinkDevice(false);
									}
								});
								dlg.show();
							}
						});
						
					}
					// Runs right after dispatch. The creation methods run on their own threads and
					// show their own waiting dialog.
					hideWaitingDlg();	
				}
			}).start();			
		}
	}
	
	/**
	 * Never resets the device. On success it saves, refreshes the adapter and updates the summary
	 * on the UI thread. On failure CreateDevice has already posted its alert.
	 */
	private void create2060Device()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				showWaitingDlg();
				Device device = CreateDevice(_name,_type,_destination,false);
				hideWaitingDlg();
				
				if(device!=null)
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							showWaitingDlg();
							_system.save(UIMainActivity.this);
							_adapter.notifyDataSetChanged();
							updateSummary();
							hideWaitingDlg();
						}
					});
				}
			}
		}).start();
	}
	/**
	 * Same flow as create2060Device, with reset chosen by the caller or by the permission dialog.
	 */
	private void createDlinkDevice(boolean reset)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				showWaitingDlg();
				Device device = CreateDevice(_name,_type,_destination,reset);
				hideWaitingDlg();
				if (device != null)
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							showWaitingDlg();
							_system.save(UIMainActivity.this);
							_adapter.notifyDataSetChanged();
							updateSummary();
							hideWaitingDlg();
						}					
					});
				}
			}
		}).start();
	}
	
	/**
	 * Builds the device straight from the factory, skipping CreateDevice's reset and permission
	 * checks. A null device shows the timeout alert. Otherwise it attaches the device to the
	 * target or a new profile, then saves and refreshes.
	 */
	private void createIsapNvr()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				showWaitingDlg();
				DeviceFactory devFactory = new DeviceFactory(
						(WifiManager)getSystemService(Context.WIFI_SERVICE));
				iSapNVRDevice device = (iSapNVRDevice)devFactory.createDevice(
						fnGetConnectionString(_name,_destination,_type,
						false));
				hideWaitingDlg();
				if(device==null)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							AlertDialog.Builder dlg = new AlertDialog.Builder(UIMainActivity.this);
							dlg.setTitle(R.string.warning);
							dlg.setMessage(R.string.connection_timeout);
							dlg.setCancelable(true);
							dlg.setPositiveButton(android.R.string.ok, 
									new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which) {
								
								}
							});
							dlg.show();		
						}
					});
					
				}
				else
				{
					if(device!=null)
					{
						// The profile list backs the adapter, so it changes on the UI thread, and
						// only once the device exists.
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								if(_targetProfile == null)
								{
									_targetProfile = new Profile();
									_system.addProfile(_targetProfile);
								}
								_targetProfile.setItem(device);
								showWaitingDlg();
								_system.save(UIMainActivity.this);
								_adapter.notifyDataSetChanged();
								updateSummary();
								hideWaitingDlg();
							}					
						});
					}
				}								
			}
		}).start();
	}
	
	/**
	 * Runs on a worker thread. It returns null after posting an alert when reset, detection or
	 * verification fails; otherwise it returns the factory's result.
	 */
	private Device CreateDevice(String name,String type,String host,boolean reset)
	{
		Device device = null;
		DeviceFactory devFactory = new DeviceFactory(
				(WifiManager)getSystemService(Context.WIFI_SERVICE));
		if(!type.equals("UNKNOWN"))
		{
			if(reset)
			{
				// Reset result codes: -2 and -1 alert and return null, while -3 shows the reboot
				// notice and still goes on to create the device.
				int nRet = devFactory.resetDevice(host, type);
				//-2: auto configuration failed
				if(-2==nRet)
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							hideWaitingDlg();
							AlertDialog.Builder dlg = fnBuildAlertDlg(
									getString(R.string.warning),
									getString(R.string.msg_auto_config_failed)
									);
						
							dlg.setNegativeButton(android.R.string.ok, 
									new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							dlg.show();
						}							
					});
					return null;
				}
				//-3: device is rebooting
				else if(-3==nRet)
				{
					
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							hideWaitingDlg();
							AlertDialog.Builder dlg = fnBuildAlertDlg(
									getString(R.string.warning),
									getString(R.string.msg_auto_reboot)
									);
							
						dlg.setNegativeButton(android.R.string.ok, 
								new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which) {                                                                          }
						});
						dlg.show();										
						}
					});					
				}
				//-1: device type detection failed
				else if (-1==nRet)
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							hideWaitingDlg();
							AlertDialog.Builder dlg = fnBuildAlertDlg(
									getString(R.string.warning),
									getString(R.string.msg_detect_type_failed)
									);
							
						dlg.setNegativeButton(android.R.string.ok,
								new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which){}
						});
						dlg.show();
						}
					});
					return null;
				}
			}
			else
			{
				// Without a reset, only the listed NVR types, or a supported camera type whose
				// permission check on the host passes, go on; any other type alerts and returns
				// null. The check reads the _type field, which the callers also pass as type.
				if(_type.equalsIgnoreCase("DNR-2060-08P")||
				   _type.equalsIgnoreCase("DNR-312L")  ||
				   _type.equalsIgnoreCase("DNR-322L")  ||
				   _type.equalsIgnoreCase("DNR-2020-04P") ||
				   (DLinkIPCameraDevice.fnCheckSupportType(_type) && 
				    DLinkIPCameraDevice.fnVerifyPermission(host))
				   )
				{
					;
				}
				else
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							hideWaitingDlg();	
							AlertDialog.Builder dlg = fnBuildAlertDlg(
									getString(R.string.warning),
									getString(R.string.msg_detect_type_failed)
									);
							dlg.setNegativeButton(android.R.string.ok, 
									new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which){}
							});
							dlg.show();
						}
					});
					return null;
				}
			}
			
			// The connection string carries the reset flag, so the factory sees whether a reset
			// was requested.
			device = devFactory.createDevice(fnGetConnectionString(_name,_destination,type,reset));
			final Device created = device;
			// The profile list backs the adapter, so it changes on the UI thread, ahead of the
			// caller's save, and only for a created device. A new profile is appended only when
			// onActivityResult found no existing profile index.
			if(created != null)
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						if(_targetProfile == null)
						{
							_targetProfile = new Profile();
							_system.addProfile(_targetProfile);
						}
						_targetProfile.setItem(created);
					}
				});
		}
		else
		{
			// Here UNKNOWN is matched case-sensitively; it shows the timeout alert and returns
			// null.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					AlertDialog.Builder dlg = new AlertDialog.Builder(UIMainActivity.this);
					dlg.setTitle(R.string.warning);
					dlg.setMessage(R.string.connection_timeout);
					dlg.setCancelable(true);
					dlg.setPositiveButton(android.R.string.ok, 
							new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) {
						
						}
					});
					dlg.show();		
				}
			});
		}
				
		return device;
	}
	
	/**
	 * Builds an info-icon dialog with title and message; the caller adds buttons and shows it.
	 */
	private AlertDialog.Builder fnBuildAlertDlg(String title,String message)
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(title);
		dlg.setMessage(message);
		dlg.setIcon(android.R.drawable.ic_dialog_info);
		return dlg;
	}
	
	/**
	 * The null check runs on the calling thread, so two quick calls can both post. Inside the
	 * post, any dialog still showing is dismissed before it is replaced, so at most one is on
	 * screen.
	 */
	private void showWaitingDlg()
	{		
		if(waitingDialog==null)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if(waitingDialog!=null)
						waitingDialog.dismiss();
					waitingDialog=ProgressDialog.show(UIMainActivity.this,
							getString(R.string.title_save_connection),
							getString(R.string.msg_verifying),false);
				}
			});
		}
	}
	
	private void hideWaitingDlg()
	{
		// Clearing the reference lets the next showWaitingDlg create a fresh dialog. Calling this
		// with no dialog does nothing. It runs on the UI thread too, so it comes after a show
		// that a worker thread posted before it.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(waitingDialog!=null)
				{
					waitingDialog.dismiss();
					waitingDialog = null;
				}
			}
		});
	}
}

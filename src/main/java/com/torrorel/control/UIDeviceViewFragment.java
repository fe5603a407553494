/*
 * Shows camera channels in a paged device view and overlays controls on it: pan/tilt/zoom buttons,
 * a live media bar (settings gear, sound, recording) and a playback bar (step, play/pause, speed,
 * seekbar). A tap on the device view flips isUIVisible, and updateLayout then shows or hides the
 * PTZ panels and the action bar. Playback begins when the gear opens UIPlaybackCollectActivity and
 * it returns RESULT_OK, which puts the mapped device into playback mode. Many views and flags are
 * static so the static _UIUpdateHandler can change them; callers on other threads post Messages
 * whose what code picks the change and whose Bundle carries the values. Sound, recording,
 * playback, pause and speed state survive recreation through onSaveInstanceState and
 * onActivityCreated, but only for three device types.
 */
package com.torrorel.control;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalsalor.ui.ImageButtonEx;
import com.torrorel.R;
import com.torrorel.model.Channel;
import com.torrorel.model.Core;
import com.torrorel.model.Device;
import com.torrorel.model.dnr.dlink.Appro2020Device;
import com.torrorel.model.dnr.dlink.Appro312LDevice;
import com.torrorel.model.dnr.dlink.Appro322LDevice;
import com.torrorel.model.ipcam.dlink.DLinkIPCameraDevice;
import com.torrorel.model.sources.dnr.dlink.ApproClientDefines.PlaySpeedRate;
import com.torrorel.service.FileUtils;
import com.torrorel.service.PhotoEmailTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class UIDeviceViewFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener, View.OnTouchListener {

	private static final String TAG = "UIDeviceViewFragment";

    /**
     * Plays the shutter sample; _shutter_id is the id returned by load() in onCreateView and
     * passed to play() in takePicture.
     */
    private SoundPool _soundPool;
    private int _shutter_id;

	/**
	 * Static so the static showWaitingDlg can use it as the dialog's context; it is set from
	 * getActivity() each time onCreateView runs.
	 */
	private static Context _context = null;
	protected UIDeviceView _deviceView;

	/**
	 * Shown or hidden by updateLayout according to the current channel's "pt" and "zoom"
	 * capabilities.
	 */
	private GridLayout pnlPanTilt;
	private GridLayout pnlZoom;

    // layout button
    private static RelativeLayout _layoutMedia;
    /**
     * At most one of the media bar and the playback bar is visible: updateControlbarStatus and the
     * handler's control-bar case both pick one bar by _isPlayback, or hide both.
     */
    private static RelativeLayout _layoutPlayback;

    // PTZ button
	private Button btUp, btDown, btLeft, btRight, btLeftUp, btLeftDown, btRightUp, btRightDown,
	btZoomUp, btZoomDown, btMiddle;
	
	// media button
	private ImageButtonEx _imgbtStepPrev, _imgbtStepNext, _imgbtSpeedDown, _imgbtSpeedUp;
	private static ImageButtonEx _imgbtPlay;
    private ImageButtonEx _imgCollect, _imgPlaybackCollect, _imgPTZ;
    private static ImageButtonEx _imgSound;
    private static ImageButtonEx _imgRecord;

    // seekbar
    private static SeekBar _seekbar;
	/**
	 * The speed text is both what the user sees and the state the speed buttons read: they find
	 * this text in getSupportedSpeeds to choose the neighbouring entry.
	 */
	private static TextView _tvSpeed;

	// flag
	private boolean _isSoundOn = false;
	/**
	 * Last value given to updateRecordingMode; it is kept only so onSaveInstanceState can store
	 * it.
	 */
	private boolean _isRecordOn = false;
	/**
	 * True only after onActivityResult gets RESULT_OK or a saved state restores it; page changes
	 * and initPlaybackViews set it false. It picks which control bar shows and whether
	 * updateSeekbarPos posts anything.
	 */
	private static boolean _isPlayback = false;
    /**
     * True means playback is halted, and the play button then shows the play icon so the next tap
     * resumes.
     */
    private static boolean _isPaused = false;

	/**
	 * Flipped by each tap on the device view; updateLayout shows the PTZ panels and action bar
	 * only while it is true.
	 */
	private boolean isUIVisible = false;
	private DeviceActionProvider _actionProvider;
	private MenuItem _menuItem;
	
	/**
	 * Null means no dialog is showing; showWaitingDlg creates one only when null, and
	 * hideWaitingDlg dismisses it and clears it.
	 */
	private static ProgressDialog waitingDialog = null;

    /**
     * Message.what codes that _UIUpdateHandler.handleMessage switches on; each sender below puts
     * that case's values under the Bundle keys it reads.
     */
    private final static int HANDLE_ID_SEEKBAR_PROGRESS = 1;
    private final static int HANDLE_ID_SWITCH_CONTROL_BAR = 2;
    private final static int HANDLE_ID_UPDATE_SPEED_TEXT = 3;
    private final static int HANDLE_ID_UPDATE_DAY_PICKER = 4;
    private final static int HANDLE_ID_UPDATE_HOUR_WHEEL = 5;
    private final static int HANDLE_ID_UPDATE_MINUTE_WHEEL = 6;
    private final static int HANDLE_ID_UPDATE_INTERVAL_WHEEL = 7;
    private final static int HANDLE_ID_UPDATE_RECORDING_MODE = 8;
    private final static int HANDLE_ID_UPDATE_PT_GRID = 9;
    private final static int HANDLE_ID_UPDATE_Z_GRID = 10;
    private final static int HANDLE_ID_UPDATE_SOUND_STATUS = 11;
    private final static int HANDLE_ID_UPDATE_PTZ_STATUS = 12;
    private final static int HANDLE_ID_UI_SHOW_WAITING = 13;
    private final static int HANDLE_ID_UI_HIDE_WAITING = 14;
    private final static int HANDLE_ID_UPDATE_PLAYBACK_PLAY = 15;
    private final static int HANDLE_ID_UPDATE_PLAYBACK_PAUSE = 16;

    public UIDeviceView getDeviceView() {
		return _deviceView;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the framework does not call onCreateOptionsMenu, so the device menu and its
		// action provider would never be set up.
		setHasOptionsMenu(true);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_device_view, menu);
		
		// The action provider gets the device view so its actions apply to the channels on screen.
		// In a 1x1 grid the "more" item is visible only for a DLinkIPCameraDevice. _menuItem stays
		// null in any other grid, and onPageSelected checks for that.
		_actionProvider = (DeviceActionProvider) menu.findItem(R.id.menu_more).getActionProvider();
		_actionProvider.DeviceView = this._deviceView;
		
        if (_deviceView.getRowCount() == 1 && _deviceView.getColumnCount() == 1) {
        	_menuItem = menu.findItem(R.id.menu_more);
        	if(_menuItem != null)
            	if(this.getDeviceView().getMappingDevice() instanceof DLinkIPCameraDevice)
        			_menuItem.setVisible(true);
        		else
        			_menuItem.setVisible(false);
        }
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_email:
			sendEmail();
			break;
		case R.id.menu_camera:
			// After the snapshot and photo task start, the calling thread sleeps 200 ms; an
			// interrupt only ends the pause early.
			takePicture();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                ;
            }
			break;
		case R.id.menu_help:
            showHelp();
            break;
		}
		return super.onOptionsItemSelected(item);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initial
        _context = getActivity();

        // shutter sound
        _soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
        _shutter_id = _soundPool.load(_context, R.raw.shutter, 1);

        // -- Init the layout --
        View view  = inflater.inflate(R.layout.device_view, container);

        // Live views are wired first, then playback views; both look up their ids in the inflated
        // view.
        initLiveViews(view);

        initPlaybackViews(view);

        return view;
	}

	private void toggleUI() {
		isUIVisible = !isUIVisible;
        updateLayout();
	}

    /**
     * Fixes the grid at 1x1, so the single-channel checks in updateLayout, onPageSelected and
     * onSaveInstanceState hold until the grid is changed. Each PTZ button gets this fragment both
     * as click listener, which moves the camera, and as touch listener, which recolours the label
     * while it is pressed.
     */
    private void initLiveViews(View view) {

        // main view
    	_deviceView = (UIDeviceView) view.findViewById(R.id.dv_snap);
		_deviceView.setRowCount(1);
		_deviceView.setColumnCount(1);
		_deviceView.setOnPageChangeListener(this);
		_deviceView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                toggleUI();
            }
        });

        // Panel / layout
		pnlPanTilt = (GridLayout) view.findViewById(R.id.pt_panel);
		pnlZoom = (GridLayout)view.findViewById(R.id.z_panel);
        _layoutMedia = (RelativeLayout) view.findViewById(R.id.media_control_bar);
        _layoutPlayback = (RelativeLayout) view.findViewById(R.id.playback_control_bar);

		// PTZ buttons
		btUp = (Button) view.findViewById(R.id.channel_up);
		btUp.setOnClickListener(this);
		btUp.setOnTouchListener(this);
		
		btDown = (Button) view.findViewById(R.id.channel_down);
		btDown.setOnClickListener(this);
		btDown.setOnTouchListener(this);

		btLeft = (Button) view.findViewById(R.id.channel_left);
		btLeft.setOnClickListener(this);
		btLeft.setOnTouchListener(this);
		
		btLeftDown = (Button) view.findViewById(R.id.channel_leftdown);
		btLeftDown.setOnClickListener(this);
		btLeftDown.setOnTouchListener(this);

		btLeftUp = (Button) view.findViewById(R.id.channel_leftup);
		btLeftUp.setOnClickListener(this);
		btLeftUp.setOnTouchListener(this);

		btRight = (Button) view.findViewById(R.id.channel_right);
		btRight.setOnClickListener(this);
		btRight.setOnTouchListener(this);

		btRightUp = (Button) view.findViewById(R.id.channel_rightup);
		btRightUp.setOnClickListener(this);
		btRightUp.setOnTouchListener(this);

		btRightDown = (Button) view.findViewById(R.id.channel_rightdown);
		btRightDown.setOnClickListener(this);
		btRightDown.setOnTouchListener(this);
		
		btMiddle = (Button) view.findViewById(R.id.channel_middle);
		btMiddle.setOnClickListener(this);
		btMiddle.setOnTouchListener(this);

        btZoomUp = (Button) view.findViewById(R.id.channel_zoom_up);
		btZoomUp.setOnClickListener(this);
		btZoomUp.setOnTouchListener(this);

        btZoomDown = (Button) view.findViewById(R.id.channel_zoom_down);
		btZoomDown.setOnClickListener(this);
		btZoomDown.setOnTouchListener(this);
        
		// media buttons
        _imgCollect = (ImageButtonEx)view.findViewById(R.id.media_collection);
		_imgCollect.setButtonStyle(R.drawable.gear, R.drawable.gear_down);
		_imgCollect.setOnClickListener(this);

        _imgPTZ = (ImageButtonEx)view.findViewById(R.id.media_ptz);
		_imgPTZ.setButtonStyle(R.drawable.ptz, R.drawable.ptz_down);
		_imgPTZ.setOnClickListener(this);

        _imgSound = (ImageButtonEx)view.findViewById(R.id.media_sound);
        _imgSound.setButtonStyle(R.drawable.sound_off, R.drawable.sound_off_down);
        _imgSound.setOnClickListener(this);

        _imgRecord = (ImageButtonEx)view.findViewById(R.id.media_recording);
        _imgRecord.setButtonStyle(R.drawable.record_off, R.drawable.record_off_down);
        _imgRecord.setOnClickListener(this);

    }

    private void initPlaybackViews(View view) {

        // Each new view starts in live mode, so the media bar rather than the playback bar is
        // chosen when a bar is shown.
        _isPlayback = false;

        // seekbar
        _seekbar = (SeekBar)view.findViewById(R.id.playback_seekbar);
        // Disabled so the user cannot drag it; its progress changes only through
        // HANDLE_ID_SEEKBAR_PROGRESS messages.
        _seekbar.setEnabled(false);

        // media buttons
        _imgPlaybackCollect = (ImageButtonEx)view.findViewById(R.id.playback_collection);
        _imgPlaybackCollect.setButtonStyle(R.drawable.gear, R.drawable.gear_down);
        _imgPlaybackCollect.setOnClickListener(this);

		_imgbtStepPrev = (ImageButtonEx) view.findViewById(R.id.playback_prevstep);
        _imgbtStepPrev.setButtonStyle(R.drawable.av_trackprev, R.drawable.av_trackprev_down);
        _imgbtStepPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Device dev = _deviceView.getMappingDevice();
				// Passes the pager's current item directly as the channel argument, whereas the
				// sound and record paths first map it through idxofChannelFromSummary.
				dev.stepPrev(_deviceView.getCurrentItem());
                // A single step leaves playback halted, so the button shows the play icon and
                // _isPaused becomes true; the next play tap then resumes.
                _UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UPDATE_PLAYBACK_PLAY);
                _isPaused = true;
			}
		});

        _imgbtPlay = (ImageButtonEx) view.findViewById(R.id.playback_play);
        _imgbtPlay.setButtonStyle(R.drawable.av_play, R.drawable.av_play_down);
        _imgbtPlay.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The icon is chosen before the flag flips. Example: _isPaused is false, so the
                // play icon is posted, _isPaused becomes true and the device gets pause(true,
                // item).
                if (_isPaused)
                    _UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UPDATE_PLAYBACK_PAUSE);
                else
                    _UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UPDATE_PLAYBACK_PLAY);

                _isPaused = ! _isPaused;

                // Reset to "1X" so the speed buttons next search getSupportedSpeeds starting from
                // that entry.
                _tvSpeed.setText("1X");

                // The device call runs on a new thread and reads _isPaused when it runs, not when
                // it was posted.
                new Thread(new Runnable(){

                    @Override
                    public void run() {
                        _deviceView.getMappingDevice().pause(_isPaused, _deviceView.getCurrentItem());
                    }

                }).start();

            }

        });

        _imgbtStepNext = (ImageButtonEx) view.findViewById(R.id.playback_nextstep);
        _imgbtStepNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Device dev = _deviceView.getMappingDevice();
				int ch = _deviceView.getCurrentItem();
				dev.stepNext(ch);
                _UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UPDATE_PLAYBACK_PLAY);
                _isPaused = true;

			}
		});

        _imgbtSpeedDown = (ImageButtonEx) view.findViewById(R.id.playback_speed_down);
        _imgbtSpeedDown.setButtonStyle(R.drawable.av_minus, R.drawable.av_minus_down);
        _imgbtSpeedDown.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Keeps the last entry seen before the one matching the current text. With
				// {"1X","2X","4X"} and text "4X", prevSpeed becomes "2X" and F_2X is sent. If the
				// text matches the first entry, prevSpeed stays null and nothing is sent. If
				// nothing matches, prevSpeed ends as the last entry.
				String speedrate = _tvSpeed.getText().toString();
				String prevSpeed = null;
				for (String s : _deviceView.getMappingDevice().getSupportedSpeeds())
					if (speedrate.equals(s) == false)
						prevSpeed = s;
					else
						break;
				if (prevSpeed != null) {
					// Drops the "X" and parses the rest, so a non-numeric entry throws
					// NumberFormatException. A number with no case below leaves the rate at F_1X.
					int s = Integer.valueOf(prevSpeed.replace("X", ""));
			        PlaySpeedRate speed = PlaySpeedRate.F_1X;
			        switch (s) {
			        case 1:
			        	speed = PlaySpeedRate.F_1X;
			        	break;
			        case 2:
			        	speed = PlaySpeedRate.F_2X;
			        	break;
			        case 4:
			        	speed = PlaySpeedRate.F_4X;
			        	break;
			        case 8:
			        	speed = PlaySpeedRate.F_8X;
			        	break;
			        case 16:
			        	speed = PlaySpeedRate.F_16X;
			        	break;
			        case 32:
			        	speed = PlaySpeedRate.F_32X;
			        	break;			        
			        }
					// _tvSpeed is not changed here; updateSpeedText posts the new text.
					_deviceView.getMappingDevice().speed(speed, _deviceView.getCurrentItem());
				}
			}
		});

        _imgbtSpeedUp = (ImageButtonEx) view.findViewById(R.id.playback_speed_up);
        _imgbtSpeedUp.setButtonStyle(R.drawable.av_plus, R.drawable.av_plus_down);
        _imgbtSpeedUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Takes the entry right after the one matching the current text. With
				// {"1X","2X","4X"} and text "2X", nextSpeed becomes "4X". If the text is the last
				// entry or matches none, nextSpeed stays null and nothing is sent.
				String speedrate = _tvSpeed.getText().toString();
				String nextSpeed = null;
				boolean isFound = false;
				for (String s : _deviceView.getMappingDevice().getSupportedSpeeds()) {
					if (isFound == true) {
						nextSpeed = s;
						break;
					} else
						if (speedrate.equals(s) == true)
							isFound = true;
				}
				if (nextSpeed != null) {
					int s = Integer.valueOf(nextSpeed.replace("X", ""));
			        PlaySpeedRate speed = PlaySpeedRate.F_1X;
			        switch (s) {
			        case 1:
			        	speed = PlaySpeedRate.F_1X;
			        	break;
			        case 2:
			        	speed = PlaySpeedRate.F_2X;
			        	break;
			        case 4:
			        	speed = PlaySpeedRate.F_4X;
			        	break;
			        case 8:
			        	speed = PlaySpeedRate.F_8X;
			        	break;
			        case 16:
			        	speed = PlaySpeedRate.F_16X;
			        	break;
			        case 32:
			        	speed = PlaySpeedRate.F_32X;
			        	break;			        
			        }
					_deviceView.getMappingDevice().speed(speed, _deviceView.getCurrentItem());
				}
			}
		});

        // play speed
		_tvSpeed = (TextView) view.findViewById(R.id.tvSpeed);

	}

	public void updateLayout() {
		
		// Treats the layout as single-channel only when rows times columns is 1.
		boolean isSingleChannel = _deviceView.getRowCount() * _deviceView.getColumnCount() == 1;
		
		// get(0) needs the current channel list to have at least one entry; a null element is
		// allowed and hides both panels.
		Channel channel = _deviceView.getCurrentChannels().get(0);

		// INVISIBLE rather than GONE keeps the panels' space in the layout. Example: UI visible,
		// 1x1 grid, a channel capable of "pt" but not "zoom" shows only the pan/tilt grid.
		final int ptVisibility = (isUIVisible && isSingleChannel && channel != null
				&& channel.capableOf("pt")) ? View.VISIBLE : View.INVISIBLE;

		final int zVisibility = (isUIVisible && isSingleChannel && channel != null
				&& channel.capableOf("zoom")) ? View.VISIBLE : View.INVISIBLE;

		// pan tilt visibility
		pnlPanTilt.setVisibility(ptVisibility);
		pnlZoom.setVisibility(zVisibility);

		// title and top bar
		final ActionBar actbar = getActivity().getActionBar();
		
		final boolean isActionBarVisible = actbar.isShowing();
		
		// The action bar follows isUIVisible only in single-channel mode, and show()/hide() are
		// called only when its state differs from the wanted one.
		if (isSingleChannel) {
			if (isUIVisible && !isActionBarVisible)
				actbar.show();
			else if (!isUIVisible && isActionBarVisible)
				actbar.hide();
		}
	}

	
	public void onClick(View v) {
		ArrayList<Channel> channels = _deviceView.getCurrentChannels();
		// A null channel list makes every button, including sound and record, do nothing.
		if (channels == null)
			return;
		
		if ((v == _imgCollect) || (v == _imgPlaybackCollect)) { // gear
			// Sends the profile and channel indices mapped from the pager position. Request code 0
			// leads to onActivityResult, which starts playback only on RESULT_OK.
			Intent intent = new Intent(getActivity(), UIPlaybackCollectActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("PLAYBACK_DEVICE_ID", Core.getCoreInstance().idxOfProfileFromSummary(_deviceView.getCurrentItem()));
			bundle.putInt("PLAYBACK_CHANNEL_ID", Core.getCoreInstance().idxofChannelFromSummary(_deviceView.getCurrentItem()));
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);
		} else if(v == _imgPTZ) { // PTZ button: nothing to do
			
		} else if (v == _imgSound) { // sound button
			Device dev = _deviceView.getMappingDevice();
			int idxChannel = Core.getCoreInstance().idxofChannelFromSummary((_deviceView.getCurrentItem()));
			// Reads the device's current sound state for the mapped channel and asks for the
			// opposite, so the button acts as a toggle driven by the device rather than by
			// _isSoundOn.
			boolean bSound = dev.isSoundOn(idxChannel);
			updateSoundUI(!bSound);
		} else if (v == _imgRecord) { // recording button
            // The dialog appears, setRecordingAuto runs on this thread, and a background thread
            // hides the dialog after a fixed 3 s whatever the outcome.
            showWaitingDlg();
            int idxChannel = Core.getCoreInstance().idxofChannelFromSummary((_deviceView.getCurrentItem()));
            _deviceView.getMappingDevice().setRecordingAuto(idxChannel);
            new Thread(new Runnable(){
                @Override
                public void run() {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
					}
                    PostToHideWaitingDlg();
                }
            }).start();
        } else {
            // PTZ
			for (Channel channel : channels) {
				// Each current channel gets a relative move of 0.1 per axis in (pan, tilt, zoom)
				// order. For example, btLeftUp gives (-0.1, 0.1, 0). btMiddle sends CMD_PTZ_RESET
				// instead.
				if (v == btUp)
					channel.relativePTZ(0, 0.1, 0);
				else if (v == btDown)
					channel.relativePTZ(0, -0.1, 0);
				else if (v == btLeft)
					channel.relativePTZ(-0.1, 0, 0);
				else if (v == btLeftDown)
					channel.relativePTZ(-0.1, -0.1, 0);
				else if (v == btLeftUp)
					channel.relativePTZ(-0.1, 0.1, 0);
				else if (v == btRight)
					channel.relativePTZ(0.1, 0, 0);
				else if (v == btRightUp)
					channel.relativePTZ(0.1, 0.1, 0);
				else if (v == btRightDown)
					channel.relativePTZ(0.1, -0.1, 0);
				else if (v == btMiddle)
					channel.executeCommand("CMD_PTZ_RESET", null);

                // A separate if-chain from the direction buttons; since v is a single button, at
                // most one branch across both chains runs.
                if (v == btZoomUp)
                    channel.relativePTZ(0, 0, 0.1);
                else if (v == btZoomDown)
                    channel.relativePTZ(0, 0, -0.1);
			}
		}
	}

	/**
	 * Colours the label red for any event except ACTION_UP, which turns it white again. Returning
	 * false lets the button go on to handle the click. The cast works because only Buttons are
	 * registered here.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		Button btnTouch = (Button) v;
		if (event.getAction() == MotionEvent.ACTION_UP)
			btnTouch.setTextColor(Color.WHITE);
		else
			btnTouch.setTextColor(Color.RED);
		return false;
	}

    /**
     * Sets the device's sound for the mapped channel and records _isSoundOn, which page switches
     * and saved state rely on. The icon change is posted through the handler, so this can be
     * called off the UI thread.
     */
    public void updateSoundUI(boolean bSound) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        msg.what = HANDLE_ID_UPDATE_SOUND_STATUS;
        bundle.putBoolean("SOUND_ON", bSound);
        msg.setData(bundle);
        int pos = Core.getCoreInstance().idxofChannelFromSummary(this.getDeviceView().getCurrentItem());
        this.getDeviceView().getMappingDevice().setSoundOn(pos, bSound);
        _isSoundOn = bSound;
        _UIUpdateHandler.sendMessage(msg);
    }

    private static void showWaitingDlg() {
    	if(waitingDialog == null)
    		waitingDialog = ProgressDialog.show(_context, "", "Loading...Please wait..", false);
    }

    private static void hideWaitingDlg() {
    	if(waitingDialog != null) {
            try {
                waitingDialog.dismiss();
            } catch(Exception e) {
                e.printStackTrace();
            }
    		waitingDialog = null;
    	}
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int pos) {
        // Changing page always ends playback mode for the control bars.
        _isPlayback = false;

        // switch sound
        if (_isSoundOn == true) {
            this.getDeviceView().getMappingDevice().setAllSoundOn(false);
            int channel = Core.getCoreInstance().idxofChannelFromSummary(pos);
            this.getDeviceView().getMappingDevice().setSoundOn(channel, true);
        }

		if (_deviceView.getRowCount() == 1 && _deviceView.getColumnCount() == 1
				&& _menuItem != null) {
			// A DLink IP camera hides both bars. Any other device shows them only if it supports
			// media control, registers the host activity as its playback listener (so the host
			// must be a UIDeviceViewActivity) and resets the device.
			if (this.getDeviceView().getMappingDevice() instanceof DLinkIPCameraDevice) {
				_menuItem.setVisible(true);
                // hide the control bar
                updateControlbarStatus(false);
            } else {
				_menuItem.setVisible(false);
                // show control bar
                boolean bSupport = _deviceView.getMappingDevice().isSupportMediaControl();
                updateControlbarStatus(bSupport);
                // register update ui listener
                _deviceView.getMappingDevice().setPlaybackListener((UIDeviceViewActivity) getActivity());
                // reset status
                _deviceView.getMappingDevice().reset();
            }
		}

		// Called last so panel and action-bar visibility reflect the new page's channel.
		updateLayout();
    }

	public void takePicture() {
        // With no pages there is nothing to capture; the same guard is used in sendEmail.
        if (_deviceView.getChildCount() == 0)
            return;
        // start task
        final PhotoEmailTask task = new PhotoEmailTask(_deviceView.getCurrentChannels(), false, getActivity());
        task.execute();

        // taking snapshot
        List<Channel> channels = _deviceView.getCurrentChannels();
        for (Channel channel: channels) {
            // Each channel that returns a non-null snapshot plays the shutter (full volume both
            // sides, no loop, normal rate) and vibrates for 100 ms, so two channels give two
            // clicks.
            if (channel.snapshot() != null) {
                _soundPool.play(_shutter_id,1, 1, 0, 0, 1);
                Vibrator vibrator = (Vibrator) getActivity().getApplication().getSystemService(Activity.VIBRATOR_SERVICE);
                vibrator.vibrate(100);
            }
        }
    }
	
	public void sendEmail() {
        if (_deviceView.getChildCount() == 0)
            return;
        // start task
        final PhotoEmailTask task = new PhotoEmailTask(_deviceView.getCurrentChannels(), true, getActivity());
        task.execute();

        // notification
        Vibrator vibrator = (Vibrator) getActivity().getApplication().getSystemService(Activity.VIBRATOR_SERVICE);
        // Vibrates for 500 ms every time, with no check that the task succeeded.
        vibrator.vibrate(500);
    }

    public void showHelp() {
        FileUtils fileUtils = new FileUtils();
        String newPath = "/mnt/sdcard/helpme.pdf";
        // Any old copy is deleted first; if the delete throws, the method returns without opening
        // anything.
        if (fileUtils.isFileExist(newPath))
            try {
                fileUtils.deleteSDFile(newPath);
            } catch (IOException e1) {
                e1.printStackTrace();
                return;
            }
        InputStream is;
        is = getResources().openRawResource(R.raw.helpme);
        // The raw resource is copied out, and a viewer is opened only when the write returns a
        // file; the intent names the same path with the PDF MIME type.
        File file = fileUtils.writeToSDFromInput("/mnt/sdcard", "helpme.pdf", is);
        if (file != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Uri uri = Uri.fromFile(new File(newPath));
            intent.setDataAndType(uri, "application/pdf");
            startActivity(intent);
        }
    }

	public static Handler _UIUpdateHandler = new Handler() {
	    public void handleMessage(Message msg) {
	    	Bundle bundle = msg.getData();
	        switch (msg.what) {
            case HANDLE_ID_SEEKBAR_PROGRESS: {
	            // The progress value was computed by updateSeekbarPos, which snaps values near the
	            // end to the maximum.
	            _seekbar.setProgress(bundle.getInt("PROGRESS"));
                break;
            }
            case HANDLE_ID_SWITCH_CONTROL_BAR: {
                // Same choice as updateControlbarStatus, with the show flag passed under the
                // "BOOL" key.
                boolean isShow = bundle.getBoolean("BOOL");
                if (isShow) {
                    if (_isPlayback) {
                        _layoutMedia.setVisibility(RelativeLayout.INVISIBLE);
                        _layoutPlayback.setVisibility(RelativeLayout.VISIBLE);
                    } else {
                        _layoutMedia.setVisibility(RelativeLayout.VISIBLE);
                        _layoutPlayback.setVisibility(RelativeLayout.INVISIBLE);
                    }
                } else {
                    _layoutMedia.setVisibility(RelativeLayout.INVISIBLE);
                    _layoutPlayback.setVisibility(RelativeLayout.INVISIBLE);
                }
                break;
            }
            case HANDLE_ID_UPDATE_SPEED_TEXT: {
	            String newSpeed = bundle.getString("SPEED");
	            _tvSpeed.setText(newSpeed);
                break;
            }
            case HANDLE_ID_UPDATE_RECORDING_MODE: {
                // The value under "RM_Off" is updateRecordingMode's bIsOn, so true shows the
                // record_on icon.
                boolean isAutoMode = bundle.getBoolean("RM_Off");
                if (isAutoMode)
                    _imgRecord.setImageResource(R.drawable.record_on);
                else
                    _imgRecord.setImageResource(R.drawable.record_off);
                // The icon is replaced in place, so a layout pass and a redraw are requested.
                _imgRecord.requestLayout();
                _imgRecord.invalidate();
                break;
            }
            case HANDLE_ID_UPDATE_SOUND_STATUS: {
                boolean isOn = bundle.getBoolean("SOUND_ON");
                if(isOn)
                    _imgSound.setImageResource(R.drawable.sound_on);
                else
                    _imgSound.setImageResource(R.drawable.sound_off);
                break;
            }
            case HANDLE_ID_UI_SHOW_WAITING:
                showWaitingDlg();
                break;
            case HANDLE_ID_UI_HIDE_WAITING:
                hideWaitingDlg();
                break;
            // PLAY shows the play icon, meaning playback is halted and a tap resumes; PAUSE shows
            // the pause icon while playback runs. Both the background and the pressed style are
            // replaced.
            case HANDLE_ID_UPDATE_PLAYBACK_PLAY:
                _imgbtPlay.setBackgroundResource(R.drawable.av_play);
                _imgbtPlay.setButtonStyle(R.drawable.av_play, R.drawable.av_play_down);
                _imgbtPlay.requestLayout();
                _imgbtPlay.invalidate();
                break;
            case HANDLE_ID_UPDATE_PLAYBACK_PAUSE:
                _imgbtPlay.setBackgroundResource(R.drawable.av_pause);
                _imgbtPlay.setButtonStyle(R.drawable.av_pause, R.drawable.av_pause_down);
                _imgbtPlay.requestLayout();
                _imgbtPlay.invalidate();
                break;
	        default:
	        	break;
	        }

	    }
	};

    /**
     * Safe to call from any thread because the dialog work happens in the handler.
     */
    public void PostToShowWaitingDlg() {
        _UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UI_SHOW_WAITING);
    }

    public void PostToHideWaitingDlg() {
        _UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UI_HIDE_WAITING);
    }

	/**
	 * Maps the device's event ids 1000, 2000, 4000, 8000, 16000 and 32000 to indices 0 to 5 in
	 * getSupportedSpeeds. For example, 4000 gives index 2, the third supported speed string. Any
	 * other id posts nothing, and 32000 needs at least six supported entries.
	 */
	public void updateSpeedText(int idxChannel, PlaySpeedRate speedrate) {
		int idx = -1;
        switch(speedrate.getEventID()) {
		case 1000:
			idx = 0;
			break;
		case 2000:
			idx = 1;
			break;
		case 4000:
			idx = 2;
			break;
		case 8000:
			idx = 3;
			break;
		case 16000:
			idx = 4;
			break;
		case 32000:
			idx = 5;
			break;
		}
		if (idx != -1) {
	        Message msg = new Message();
	        msg.what = HANDLE_ID_UPDATE_SPEED_TEXT;
	        Bundle bundle = new Bundle();
	        bundle.putString("SPEED", _deviceView.getMappingDevice().getSupportedSpeeds()[idx]);
	        msg.setData(bundle);
	        _UIUpdateHandler.sendMessage(msg);
		}
	}

    public void updateSeekbarPos(int pos) {
        // Positions reported outside playback mode are ignored.
        if (_isPlayback) {

            Message msg = new Message();
            msg.what = HANDLE_ID_SEEKBAR_PROGRESS;
            // Snaps to the end when within 2 of it. With max 600, pos 598 gives 600 - 598 = 2 < 3,
            // so 600 is posted; pos 597 gives 3 and is posted unchanged.
            int posnow = _seekbar.getMax() - pos < 3 ? _seekbar.getMax() : pos;

            Bundle bundle = new Bundle();
            bundle.putInt("PROGRESS", posnow);
            msg.setData(bundle);
            _UIUpdateHandler.sendMessage(msg);
        }
    }

    public void updateRecordingMode(boolean bIsOn) {
        Message msg = new Message();
        msg.what = HANDLE_ID_UPDATE_RECORDING_MODE;
        Bundle bundle = new Bundle();
        bundle.putBoolean("RM_Off", bIsOn);
        msg.setData(bundle);
        // The flag is stored before the message is posted, so a save that happens before the icon
        // changes still records the new mode.
        _isRecordOn = bIsOn;
        _UIUpdateHandler.sendMessage(msg);
    }

    /**
     * Changes views directly rather than through the handler, so it must run on the UI thread.
     */
    public void updateControlbarStatus(boolean bShowControlbar) {
        if (bShowControlbar) {
            if (_isPlayback) {
                _layoutMedia.setVisibility(RelativeLayout.INVISIBLE);
                _layoutPlayback.setVisibility(RelativeLayout.VISIBLE);
            } else {
                _layoutMedia.setVisibility(RelativeLayout.VISIBLE);
                _layoutPlayback.setVisibility(RelativeLayout.INVISIBLE);
            }
        } else {
            _layoutMedia.setVisibility(RelativeLayout.INVISIBLE);
            _layoutPlayback.setVisibility(RelativeLayout.INVISIBLE);
        }
    }

    public void onActivityResult(int requestCode, int resultcode, Intent data) {
        // Any request code is accepted; only RESULT_OK starts playback.
        if (resultcode == Activity.RESULT_OK) {

            // The flags are set before the bar-switch message is posted, so the handler chooses
            // the playback bar and playback starts unpaused.
            _isPaused = false;
            _isPlayback = true;

			Device dev = _deviceView.getMappingDevice();
        	// The device is reset before it is activated in playback mode for the mapped channel,
        	// using the start and end times chosen in the collect activity.
        	dev.reset();
            dev.active(Device.PlayMode.Playback, Core.getCoreInstance().idxofChannelFromSummary(_deviceView.getCurrentItem()),
                    data.getStringExtra("PLAYBACK_START_TIME"),
                    data.getStringExtra("PLAYBACK_END_TIME"));
             // The interval from the collect activity becomes the seekbar range, with 0 when it is
             // missing, and updateSeekbarPos measures against this range.
             _seekbar.setMax(data.getIntExtra("PLAYBACK_INTERVAL_TIME", 0));

            Message msg = new Message();
            msg.what = HANDLE_ID_SWITCH_CONTROL_BAR;
            Bundle bundle = new Bundle();
            bundle.putBoolean("BOOL", true);
            msg.setData(bundle);
            _UIUpdateHandler.sendMessage(msg);

            // Playback runs, so the play button shows the pause icon, and the speed text is set to
            // the first supported speed.
            _UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UPDATE_PLAYBACK_PAUSE);

            Message msg2 = new Message();
            msg2.what = HANDLE_ID_UPDATE_SPEED_TEXT;
            Bundle bundle2 = new Bundle();
            bundle2.putString("SPEED", getDeviceView().getMappingDevice().getSupportedSpeeds()[0]);
            msg2.setData(bundle2);
            _UIUpdateHandler.sendMessage(msg2);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // State is restored only when one of the three device flags was saved; otherwise both bars
        // are hidden. updateSoundUI also sends the restored sound state to the device.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("is312L") ||
                    savedInstanceState.getBoolean("is322L") ||
                    savedInstanceState.getBoolean("is2020")) {
                updateSoundUI(savedInstanceState.getBoolean("sound"));
                _isPlayback = savedInstanceState.getBoolean("playback");
                _isPaused = savedInstanceState.getBoolean("pause");
                // Uses the same icon rule as the play button: when paused, it shows the play icon.
                if (_isPaused)
                    _UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UPDATE_PLAYBACK_PLAY);
                else
                    _UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UPDATE_PLAYBACK_PAUSE);

                updateRecordingMode(savedInstanceState.getBoolean("record"));  // update record mode
                updateControlbarStatus(true);   // will show control bar
                _tvSpeed.setText(savedInstanceState.getCharSequence("speed"));  // update speed status
            } else
                updateControlbarStatus(false);  // hide control bar
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Saves only in a 1x1 grid. Each of the three device types stores the same five values
        // under its own flag, and any other device stores nothing.
        if (_deviceView.getRowCount() == 1 && _deviceView.getColumnCount() == 1) {

            // set flag
            if ((_deviceView.getMappingDevice() instanceof Appro312LDevice)) {
                outState.putBoolean("is312L", true);
                outState.putBoolean("sound", _isSoundOn);
                outState.putBoolean("record", _isRecordOn);
                outState.putBoolean("playback", _isPlayback);
                outState.putBoolean("pause", _isPaused);
                outState.putCharSequence("speed", _tvSpeed.getText());
            } else if ((_deviceView.getMappingDevice() instanceof Appro322LDevice)) {
                outState.putBoolean("is322L", true);
                outState.putBoolean("sound", _isSoundOn);
                outState.putBoolean("record", _isRecordOn);
                outState.putBoolean("playback", _isPlayback);
                outState.putBoolean("pause", _isPaused);
                outState.putCharSequence("speed", _tvSpeed.getText());
            } else if ((_deviceView.getMappingDevice() instanceof Appro2020Device)) {
                outState.putBoolean("is2020", true);
                outState.putBoolean("sound", _isSoundOn);
                outState.putBoolean("record", _isRecordOn);
                outState.putBoolean("playback", _isPlayback);
                outState.putBoolean("pause", _isPaused);
                outState.putCharSequence("speed", _tvSpeed.getText());
            }
        }

        super.onSaveInstanceState(outState);
    }
}

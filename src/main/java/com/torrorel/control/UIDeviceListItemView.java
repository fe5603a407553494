/*
 * Implements one row of the device list. After XML inflation it binds its child views and shows
 * the name and type of the profile's Device. It shows either the edit buttons or the operate
 * buttons, depending on edit mode. The adapter sets Index and Total, then the profile and edit
 * mode, and each button click is forwarded with the row's profile to a DeviceListItemCallBack.
 */
package com.torrorel.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorel.R;
import com.torrorel.model.Device;
import com.torrorel.model.Profile;

public class UIDeviceListItemView extends LinearLayout implements View.OnClickListener{
    private static final String TAG = "UIDeviceListItemView";

    /**
     * Implemented by the list activity; each method receives the profile of the row whose button
     * was pressed.
     */
    public interface DeviceListItemCallBack{
        public void edit(Profile profile, boolean create_mode);
        public void delete(Profile profile);
        public void view(Profile profile);
        public void moveUp(Profile profile);
        public void moveDown(Profile profile);
        public void photo(Profile profile);
    }

    private Profile _profile;    
    private UIDeviceView dvPreview = null;
    private Button btnEdit; 
    private Button btnDelete;
    private Button btnView;
    private ImageButton btnUp;
    private ImageButton btnDown;
    private TextView tvName, tvType, tvDescription;
    private ImageView ivCamera;
    
    private boolean _editMode = false;
    private DeviceListItemCallBack _handler;

    /**
     * Position and row count set by the adapter; until then -1024 and 0 match neither the first
     * row nor the last, so Up and Down follow edit mode alone.
     */
    public int Index = -1024;
    public int Total = 0;

    /**
     * The constructors bind no child views; init runs from onFinishInflate, so rows must be
     * inflated from a layout holding these ids.
     */
    public UIDeviceListItemView(Context context){
        super(context);
    }
    
    public UIDeviceListItemView(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    
    public UIDeviceListItemView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    private void init(){
        tvName = (TextView)findViewById(R.id.tv_name);
        tvType = (TextView)findViewById(R.id.tv_type);
        tvDescription = (TextView)findViewById(R.id.tv_url);
        btnEdit = (Button) findViewById(R.id.bt_edit);
        btnDelete = (Button) findViewById(R.id.bt_delete);
        btnView = (Button) findViewById(R.id.bt_view);
        btnUp = (ImageButton)findViewById(R.id.ib_up);
        btnDown = (ImageButton)findViewById(R.id.ib_down);
        ivCamera = (ImageView)findViewById(R.id.ib_camera);        
        
        dvPreview = (UIDeviceView)findViewById(R.id.dv_snap);
        
        btnEdit.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnView.setOnClickListener(this);
        btnUp.setOnClickListener(this);
        btnDown.setOnClickListener(this);
        ivCamera.setOnClickListener(this);
        dvPreview.setChannelPadding(5);
    }
    
    public void activeChannel() {
        dvPreview.activeChannels();
    }
    
    public void deactiveChannel() {
        dvPreview.deactiveChannels();
    }
    
    public void setForzen(boolean value) {
        dvPreview.setForzen(value);
    }
    
    public boolean getForzen(){
        return dvPreview.getForzen();
    }

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		init();
		updateView();
	}
    
    /**
     * Only the preview is redrawn; the name and type texts change through setProfile.
     */
    public void notifyProfileChanged(){
    	dvPreview.notifyDeviceChanged();
    }
    
    public Profile getProfile(){return _profile;}
    public void setProfile(Profile value){
    	// Passing the same profile again skips the preview update and the view refresh, unless its
    	// device was replaced (row edit).
    	if(value != _profile || (value != null && value.getItem() != dvPreview.getDevice())){
            _profile = value;
            dvPreview.setDevice(_profile != null ? (Device)_profile.getItem() : null);
            
            updateView();
    	}
    }
    
    public boolean getEditMode(){return _editMode;}
    /**
     * updateView runs only when the mode actually changes; otherwise it runs from onFinishInflate
     * and setProfile, so new Index and Total values show at the next of these.
     */
    public void setEditMode(boolean value){
        if(value != _editMode){
            _editMode = value;
            updateView();
        }
    }

    public void setCallbackHandler(DeviceListItemCallBack handler){_handler = handler;}

    private void updateView(){
    	Device device = _profile != null ? (Device)_profile.getItem() : null;
        // Edit buttons show only with a device in edit mode, and View and camera only with a
        // device outside it; with no device all are hidden. With Total 3, Up hides at Index 0 and
        // Down at Index 2.
        int EditorVisibility = device != null && _editMode ? View.VISIBLE : View.INVISIBLE;
        int OperatorVisibility = device == null || _editMode ? View.INVISIBLE : View.VISIBLE;
	     
		btnEdit.setVisibility(EditorVisibility);
		btnDelete.setVisibility(EditorVisibility);
		btnUp.setVisibility(Index == 0 ? View.INVISIBLE : EditorVisibility);
		btnDown.setVisibility(Index == Total - 1 ? View.INVISIBLE : EditorVisibility);
		btnView.setVisibility(OperatorVisibility);
		ivCamera.setVisibility(OperatorVisibility);
		       
        if(device == null){
            tvName.setText("");
            tvType.setText("");
            tvDescription.setText("");
        }
        else{
	        tvName.setText(device.getName());
	        tvType.setText(device.getType());
	        tvDescription.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until both a profile and a handler are set, and the clicked button is
        // matched by identity.
        if(_profile != null && _handler != null)
        {
            if(v == btnEdit)
                _handler.edit(_profile,false);
            else if(v == btnDelete)
                _handler.delete(_profile);
            else if(v == btnView)
                _handler.view(_profile);
            else if(v == btnUp)
                _handler.moveUp(_profile);
            else if(v == btnDown)
                _handler.moveDown(_profile);
            else if(v == ivCamera){
                _handler.photo(_profile);
                // Blocks the calling thread, which is the UI thread for a click, for 200 ms after
                // the photo request; an interrupt just ends the wait.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }
        }
    }
    
    public UIDeviceView getDeviceView(){
        return dvPreview;
    }
}

/*
 * Builds a checkable submenu of channel commands for the view's single channel, and sends the
 * chosen command back to that channel. Each time the submenu is prepared it is rebuilt from the
 * channel's available commands. Each added item is recorded in itemCmdMapping so that the click
 * listener can find the command string for the item that was tapped.
 */
package com.torrorel.control;

import android.content.Context;
import android.view.ActionProvider;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.torrorel.R;
import com.torrorel.model.Channel;

import java.lang.reflect.Field;
import java.util.HashMap;

public class DeviceActionProvider extends ActionProvider {
    private Context _context;
    public UIDeviceView DeviceView;
    /**
     * Maps each submenu item to its raw command name; it is cleared and refilled on every prepare,
     * so it only holds items from the latest build.
     */
    HashMap<MenuItem, String> itemCmdMapping = new HashMap<MenuItem, String> ();

    public DeviceActionProvider(Context context) {
        super(context);
        _context = context;
    }

    // Looks up a string resource whose field name is the lower-cased command; falls back to the command itself.
    private static String getResourceString(String variableName, Context context, Class<?> rClass) {
        try {
            // The field is looked up by the command in lower case, so "SWH_DO" resolves to the
            // resource field "swh_do"; a missing field throws and the command name is returned
            // unchanged.
            Field idField = rClass.getDeclaredField(variableName.toLowerCase());
            // R.string fields are static, so the object passed to getInt is ignored.
            int idfinal = idField.getInt(idField);
            variableName = context.getResources().getString(idfinal);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return variableName;
    }

    @Override
    public View onCreateActionView() {
        return null;
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu){
        // The menu is cleared first, so an empty submenu stays when the view is not a 1x1 grid or
        // the channel has no commands.
        subMenu.clear();
        // Commands are only offered when exactly one channel is shown, because the code always
        // uses channel index 0.
        if(DeviceView != null && DeviceView.getColumnCount() * DeviceView.getRowCount() == 1){
            Channel channel = DeviceView.getCurrentChannels().get(0);
            HashMap<String,String[]> availableCmds = channel.availableCommands();
            if(availableCmds != null){
                itemCmdMapping.clear();
            	MenuItem subMenuItem = null;
            	boolean enable = true;
            	for(String[] cmds: availableCmds.values()){
	                for(String cmd: cmds){
	                	// Empty command strings are skipped, so they get neither a menu item nor a
	                	// mapping entry.
	                	if(!cmd.isEmpty()){
		                    // "SWH_DO" depends on the "outputs" capability, and every other
		                    // command depends on "pt".
		                    if(cmd.equalsIgnoreCase("SWH_DO"))
		                        enable = channel.capableOf("outputs");
		                    else
		                        enable = channel.capableOf("pt");
		                    // Only commands whose name contains "swh" are checkable, and their
		                    // checked state is read from channel.stateOf cast to Boolean; other
		                    // commands are unchecked.
		                    subMenuItem = subMenu.add(getResourceString(cmd, _context, R.string.class)).setEnabled(enable).setCheckable(cmd.toLowerCase().contains("swh")).setChecked(cmd.toLowerCase().contains("swh")?(Boolean)channel.stateOf(cmd):false);
		                    subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		                    subMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
		                        @Override
		                        public boolean onMenuItemClick(MenuItem item) {
		                            if(hasSubMenu()){
		                            	Channel channel = DeviceView.getCurrentChannels().get(0);
		                                // Sends the opposite of the current check state as a
		                                // string, so a checked item sends "false" and an unchecked
		                                // one sends "true". The channel is then synced.
		                                channel.executeCommand(itemCmdMapping.get(item), item.isChecked() ? "false" : "true");
		                            	channel.sync();
		                                return true;
		                            }
		                            else
		                                return false;
		                        }
		                    });
		                    itemCmdMapping.put(subMenuItem, cmd);
	                	}
	                }
	            }
            }
        }
    }

}

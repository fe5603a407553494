/*
 * Behaves like its parent channel but streams MJPEG from profile 1, replacing the video URL after
 * the parent has set it.
 */
package com.torrorel.model.ipcam.dlink;

public class DLinkIPCameraChannelType2 extends DLinkIPCameraChannel {
	@Override
	public void setConnectionString(String connectionString){
		super.setConnectionString(connectionString);
		String host = connectionString.replace("http://", "");
		_VideoStream.ConnectionString = "http://" + host + "/video/mjpg.cgi?profileid=1"; 
	}
	
}

/*
 * Behaves like its parent channel but points the video source at a still-JPEG path, replacing the
 * URL after the parent has set it.
 */
package com.torrorel.model.ipcam.dlink;

public class DLinkIPCameraChannelType4 extends DLinkIPCameraChannel {
	@Override
	public void setConnectionString(String connectionString){
		super.setConnectionString(connectionString);
		String host = connectionString.replace("http://", "");
		_VideoStream.ConnectionString = "http://" + host + "/cgi-bin/viewer/video.jpg"; 
	}
}

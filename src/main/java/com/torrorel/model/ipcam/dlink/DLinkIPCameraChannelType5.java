/*
 * Behaves like its parent channel but gives the video source the credentials, host, port and
 * config string separately. It also uses a multipart source variant that takes a key.
 */
package com.torrorel.model.ipcam.dlink;

import com.jalsalor.utils.URLParser;
import com.torrorel.model.StreamSource;
import com.torrorel.model.sources.HttpMultipartStreamSourceWithKey;

public class DLinkIPCameraChannelType5 extends DLinkIPCameraChannel {
	@Override
	public void setConnectionString(String connectionString){
		super.setConnectionString(connectionString);
		// Rebuilds the URL from the parsed host and port rather than from the raw string. The
		// parsed username and password are handed to the stream, which the parent never does.
		URLParser urlParser = new URLParser(connectionString);
		_VideoStream.ConnectionString = "http://" + urlParser.host + ":" + urlParser.port + "/video/ACVS-H264.cgi?profileid=2";
		 
		_VideoStream._userName = urlParser.username;
		_VideoStream._password = urlParser.password;
		_VideoStream._host = urlParser.host;
		_VideoStream._port = urlParser.port;
		
	}
	
	@Override
	public void setConfigString(String configString) {
		super.setConfigString(configString);
		// Copies the config string to the stream as well, so the keyed source can read it.
		_VideoStream.ConfigString = configString;
	}
	
	@Override
	protected StreamSource prepareVideoSource() {
		return new HttpMultipartStreamSourceWithKey();
	}

	@Override
	protected StreamSource prepareControlSource() {
		return null;
	}

	@Override
	protected StreamSource preparePlaybackSource() {
		return null;
	}

	@Override
	protected StreamSource prepareAudioSource() {
		return null;
	}
	
}

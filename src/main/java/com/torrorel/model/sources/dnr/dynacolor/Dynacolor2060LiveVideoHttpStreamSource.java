/*
 * Keeps one HTTP client per device for live and playback video and hands received frames to the
 * owning device. connect parses ConnectionString for host, port and credentials, and starts a
 * client only when none exists. The playback calls pass through to that client and do nothing, or
 * return null, while it is absent. DisconnectDNR2060 tears the client down once no channel of
 * _device is active, and connectionDidDisconnect reconnects after a pause while _activated stays
 * true. The client field is replaced under this object's lock in connect,
 * fnReconnectWhileActivated, connectionDidDisconnect and the teardown thread.
 */
package com.torrorel.model.sources.dnr.dynacolor;

import com.torrorel.model.Channel;
import com.torrorel.model.IStreamSourceListener;
import com.torrorel.model.StreamSource;
import com.torrorel.model.dnr.dynacolor.Dyna2060NVRDevice;

import java.net.URI;

public class Dynacolor2060LiveVideoHttpStreamSource extends StreamSource {

	private Dynacolor2060HttpClient _myHttpClient;
	private transient IStreamSourceListener _listener;
	public Dyna2060NVRDevice _device;
	String _currentCredentialUser;
	String _currentCredentialPassword;
	
	/**
	 * Cleared only by the teardown thread and set again by connect; while it is false, a dropped
	 * connection is not retried.
	 */
	private boolean _activated = true;
	private static final int MAX_RETRY = 200;
	/**
	 * Counts reconnect attempts over the life of this object; once it reaches MAX_RETRY,
	 * connectionDidDisconnect no longer reconnects.
	 */
	int _errorCounter = 0;

	public void dealloc() 
	{	
		if (_myHttpClient != null) {
			_myHttpClient.stop();
		}
		_myHttpClient = null;
	} 

	/**
	 * The listener is handed to a client only when connect creates it, so it must be set before
	 * connect to reach that client.
	 */
	public void setListenr(IStreamSourceListener istreansourceListener) { _listener = istreansourceListener; }
	public void run()
	{
		
	}
	public void connect()
	{
		synchronized(this) {
			_activated = true;
			if (_myHttpClient == null) {
				// ConnectionString is parsed as user:password@host:port. With "user@host:81" or
				// "user:@host:81" the split yields one part, so the password is empty. URI.getPort
				// returns -1 when no port is given.
				URI  myURL = URI.create("http://" + ConnectionString);
				String userInfo = myURL.getUserInfo();
				String[] credentialInfo = userInfo.split(":");
				_currentCredentialUser = credentialInfo[0];
				if (credentialInfo.length == 1) _currentCredentialPassword = "";
				else _currentCredentialPassword = credentialInfo[1];
				_myHttpClient = new Dynacolor2060HttpClient();
				_myHttpClient.setListenr(this._listener);
				_myHttpClient.initWithHostInfo(myURL.getHost(), myURL.getPort(), _currentCredentialUser, _currentCredentialPassword);
				_myHttpClient.start();
			}			
		}
	}
	public void disconnect()
	{

	}
	public void DisconnectDNR2060()
	{
		// Every channel of the device shares this source, so it stays while any of them is active.
		if (anyChannelActive())
			return;
		// The client is stopped on a separate thread so the caller does not wait. That thread looks
		// again, under connect()'s lock, whether a channel became active meanwhile. _activated is
		// cleared first so a disconnect callback does not reconnect.
		new Thread(
				new Runnable() {
					public void run() {
						Dynacolor2060HttpClient client;
						synchronized(Dynacolor2060LiveVideoHttpStreamSource.this) {
							if (anyChannelActive())
								return;
							_activated = false;
							client = _myHttpClient;
							_myHttpClient = null;
						}
						if (client != null)
							client.stop();
					} } ).start();
	}

	private boolean anyChannelActive()
	{
		for (Channel channel : _device.getChannels())
			if (channel.isActive())
				return true;
		return false;
	}

	/**
	 * Drops the current client first, because connect only builds a new client when the field is
	 * null; connect's own lock is reentrant, so taking it again from here does not block.
	 */
	public synchronized void fnReconnectWhileActivated()
	{
		if (_activated) {
			if (_myHttpClient != null) {
				_myHttpClient.stop();
			}
			_myHttpClient = null;
			connect();
		}
	}

	public void connectionDidDisconnect()
	{
		synchronized(this) {
			_myHttpClient = null;
		}
		// The counter grows only while _activated is true; with MAX_RETRY at 200, attempts happen
		// for counter values 0 through 199. The 10-second sleep blocks whichever thread reported
		// the disconnect.
		if (_activated && (_errorCounter++ < MAX_RETRY)) {
			try {Thread.sleep(10 * 1000);} catch (InterruptedException e) {e.printStackTrace();}
			fnReconnectWhileActivated();
		}
	}
	
	public void startPlayback(int chID, String timeFrom, String timeTo)
	{
		// Playback requests are dropped while no client exists, for example during the reconnect
		// pause.
		if (_myHttpClient != null)
			_myHttpClient.startPlayback(chID, timeFrom, timeTo);
	}
	public void stopPlayback(int chID) 
	{
		if (_myHttpClient != null)
			_myHttpClient.stopPlayback(chID);
	}
	public void pausePlayback(int chID)
	{
		if (_myHttpClient != null)
			_myHttpClient.pausePlayback(chID);
	}
	public void resumePlayback(int chID)
	{
		if (_myHttpClient != null)
			_myHttpClient.resumePlayback(chID);
	}
	public String ffPlayback(int chID)
	{
		if (_myHttpClient != null)
			return _myHttpClient.ffPlayback(chID);
		else return null;
	}
	public String rfPlayback(int chID)
	{
		if (_myHttpClient != null)
			return _myHttpClient.rfPlayback(chID);
		else return null;
	}
	
	public void didReceiveData(byte[] image, int chID, int dataFormat)
	{
		_device.onReceiveVideoData(image, chID, dataFormat);		
	}
	public void didReceiveError(int error) 
	{ 

	}
	
	public void didDisconnect(int socketID) { }

}

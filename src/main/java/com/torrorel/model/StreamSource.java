/*
 * Base for a network media source that can run as a Runnable. Subclasses implement connect and
 * disconnect and report frames, data, errors and completion through the protected helpers, which
 * forward to the listener and drop the event when none is set.
 */
package com.torrorel.model;

import android.graphics.Bitmap;

public abstract class StreamSource implements Runnable {
	public static final String TAG = "StreamSource";
	public static final String HTTP_REQUEST_FAIL = "Http Request Failed.";
	
	/**
	 * Set by Channel's constructor through setListenr for each source it prepares.
	 */
	protected transient IStreamSourceListener _listener;
	public  String ConnectionString;
	public  String ConfigString = null;
	public String _host ="";
	public int _port = 0;
	public String _userName = "";
	public String _password = "";
	public boolean _isNeedReconnect = false;

	
	public void setListenr(IStreamSourceListener listener)
	{
		_listener = listener;
	}
	
	public abstract void connect();

	public abstract void disconnect();

	/**
	 * Default does nothing; subclasses may override it.
	 */
	public  void setLazyMode(boolean mode){};
	
	protected void onReceiveSegment(Bitmap frame)
	{
		if (_listener != null)
			_listener.onReceiveSegment(frame);
	}
	
	protected void onError()
	{
		if (_listener != null)
			_listener.onError();
	}
	
	protected void onFinish()
	{
		if (_listener != null)
			_listener.onFinish();
	}
	
	protected void OnReceiveData(byte[] dataOut, byte[] headerBytes, boolean isAudio)
	{
		if (_listener != null)
			_listener.onReceiveData(dataOut, headerBytes, isAudio);
	}

}

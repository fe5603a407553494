/*
 * Per-channel PTZ control for a device reached through the inherited _host, _port and request
 * helpers. isSupportPTZ queries config/ptzinfo and caches the channel's capabilities in arrays
 * indexed by channel, with a check flag marking channels already queried. The public ptz methods
 * first check capability, querying lazily when needed. They then send a direction or home command.
 * A step move is followed, after 10 ms, by an explicit stop when the channel lacks one-shot
 * movement. The streaming lifecycle methods are empty.
 */
package com.torrorel.model.sources.dnr.dlink;

import java.util.concurrent.ExecutionException;

public class Appro312L_Controller extends Appro312L_StreamSource
{
	// this is the number of supported count. if you need to add more channel, modify here.
	final public static int MAX_SUPPORT = 64;
	
	/**
	 * These codes are sent as the direction parameter; the stop commands use 11 and 0, outside
	 * this range.
	 */
	final public int DIRECTION_UP = 0x01;
	final public int DIRECTION_UPRIGHT = 0x02;
	final public int DIRECTION_RIGHT = 0x03;
	final public int DIRECTION_DOWNRIGHT = 0x04;
	final public int DIRECTION_DOWN = 0x05;
	final public int DIRECTION_DOWNLeft = 0x06;
	final public int DIRECTION_LEFT = 0x07;
	final public int DIRECTION_UPLEFT = 0x08;
	final public int DIRECTION_ZOOMIN = 0x09;
	final public int DIRECTION_ZOOMOUT = 0x0a;

	/**
	 * type is 0 when the channel supports one-shot movement and 1 otherwise.
	 */
	private static final String COMMAND_CONTROLLER_PTZ_CMD = "config/ptzdirection?avdevid=%d&direction=%d&speed=%d&type=%d";
	private static final String COMMAND_CONTROLLER_PTZ_INFO_CMD = "config/ptzinfo?avdevid=%d";
	private static final String COMMAND_CONTROLLER_PTZ_STOP1_CMD = "config/ptzdirection?avdevid=%d&direction=11&speed=%d&type=%d";		// stop after zoom
	private static final String COMMAND_CONTROLLER_PTZ_STOP2_CMD = "config/ptzdirection?avdevid=%d&direction=0&speed=%d&type=%d";		// stop after pan/tilt
	private static final String COMMAND_CONTROLLER_PTZ_HOME_CMD = "config/ptzhome?avdevid=%d&act=1";
	
	// 0:不支持，1+:支持
	private int _support_focus[] = new int[MAX_SUPPORT];  		// 焦点调节
	private int _support_preset[] = new int[MAX_SUPPORT];  		// 预置位
	private int _support_patrol[] = new int[MAX_SUPPORT]; 		// 巡航
	private int _support_home[] = new int[MAX_SUPPORT]; 			// home command
	private int _support_autopan[] = new int[MAX_SUPPORT];  		// auto pan
	private int _support_zoom[] = new int[MAX_SUPPORT]; 			// 镜头缩放
	private int _support_directionways[] = new int[MAX_SUPPORT]; 	// 转动方式
	private int _support_oneshotdiretion[] = new int[MAX_SUPPORT]; // 单步转动 0:不支持，1+:支持
	private int _support_continuousdiretion[] = new int[MAX_SUPPORT]; // 连续转动
	private int _support_movespeed_min[] = new int[MAX_SUPPORT]; 		// 最小速度
	private int _support_movespeed_max[] = new int[MAX_SUPPORT];		// 最大速度
	/**
	 * Set only when zoom + directionways is above zero in a parsed reply.
	 */
	private boolean _support_PTZ[] = new boolean[MAX_SUPPORT];
	/**
	 * Set as soon as a non-failure reply arrives, even if parsing it fails afterwards, so later
	 * checks do not query that channel again.
	 */
	private boolean _support_PTZ_CheckFlag[] = new boolean[MAX_SUPPORT];

	
	public Appro312L_Controller() {
		for (int i = 0; i < MAX_SUPPORT; i++) {
			_support_focus[i] = 0;  			// 焦点调节
			_support_preset[i] = 0;  			// 预置位
			_support_patrol[i] = 0; 			// 巡航
			_support_home[i] = 0; 			// home command
			_support_autopan[i] = 0;  			// auto pan
			_support_zoom[i] = 0; 				// 镜头缩放
			_support_directionways[i] = 0; 		// 转动方式
			_support_oneshotdiretion[i] = 0; 	// 单步转动 0:不支持，1+:支持
			_support_continuousdiretion[i] = 0; 	// 连续转动
			_support_movespeed_min[i] = 0; 		// 最小速度
			_support_movespeed_max[i] = 0;		// 最大速度
			_support_PTZ[i] = false;
			_support_PTZ_CheckFlag[i] = false;
		}
		
	}
	/**
	 * Queries the device on every call, without consulting the check flag. The reply must echo an
	 * avdevid equal to channelIndex. If it does not, the method returns false and keeps the
	 * earlier values. Fields parsed before a NumberFormatException keep their new values.
	 */
	public synchronized boolean isSupportPTZ(int channelIndex) {
	
		String urlString = String.format(COMMAND_CONTROLLER_PTZ_INFO_CMD, channelIndex);
		String result = httpRequest(_host, _port, urlString, null);
		
		if (result == null || HTTP_REQUEST_FAIL.equals(result)) {
			return false;
		}
		_support_PTZ_CheckFlag[channelIndex] = true;
		
		// A reply that lacks one of the keys leaves the channel without PTZ.
		try {
			int avdevid = Integer.valueOf(getDataInKey(result, "avdevid"));
		
			if (avdevid == channelIndex) {
				_support_focus[channelIndex] = Integer.valueOf(getDataInKey(result, "focus"));  			// 焦点调节
				_support_preset[channelIndex] = Integer.valueOf(getDataInKey(result, "preset"));  			// 预置位
				_support_patrol[channelIndex] = Integer.valueOf(getDataInKey(result, "patrol")); 			// 巡航
				_support_home[channelIndex] = Integer.valueOf(getDataInKey(result, "home")); 			// home command
				_support_autopan[channelIndex] = Integer.valueOf(getDataInKey(result, "autopan"));  			// auto pan
				_support_zoom[channelIndex] = Integer.valueOf(getDataInKey(result, "zoom")); 				// 镜头缩放
				_support_directionways[channelIndex] = Integer.valueOf(getDataInKey(result, "directionways")); 	// 转动方式
				_support_oneshotdiretion[channelIndex] = Integer.valueOf(getDataInKey(result, "oneshotdiretion")); // 单步转动 0:不支持，1+:支持
				_support_continuousdiretion[channelIndex] = Integer.valueOf(getDataInKey(result, "continuousdiretion")); // 连续转动
				String moveSpeed = getDataInKey(result, "movespeed");
				if (moveSpeed != null) {
					// movespeed is expected as "min,max": "1,7" gives min 1, max 7. Any other
					// shape leaves the old range.
					String []speedRange = moveSpeed.split(",");
					if (speedRange.length == 2) {
						_support_movespeed_min[channelIndex] = Integer.valueOf(speedRange[0]); 		// 最小速度
						_support_movespeed_max[channelIndex] = Integer.valueOf(speedRange[1]);
					}
				}
			
				// For example, zoom 0 and directionways 4 sum to 4, so the channel counts as PTZ.
				if (_support_zoom[channelIndex] + _support_directionways[channelIndex] > 0) {
					_support_PTZ[channelIndex] = true;
					return true;
				}
 			}
		} catch (NumberFormatException e) {
			return false;
		}
		
		return false;
	}
	
	/**
	 * The query runs only while the check flag is false. A request failure leaves the flag false,
	 * so the next call tries again.
	 */
	public boolean isSupportPT(int channelIndex) {
		if (_support_PTZ_CheckFlag[channelIndex] == false) {
			isSupportPTZ(channelIndex);
		}
		
		if (_support_directionways[channelIndex] > 0)
			return true;
		return false;
	}
	
	public boolean isSupportZoom(int channelIndex) {
		if (_support_PTZ_CheckFlag[channelIndex] == false) {
			isSupportPTZ(channelIndex);
		}
		
		if (_support_zoom[channelIndex] > 0)
			return true;
		return false;
	}
	
	/**
	 * On a first check, a channel with pan/tilt but no zoom reports false. Once the flag is set,
	 * the cached _support_PTZ decides, so later checks on that channel report true.
	 */
	public boolean checkPTZAvailable(int channelIndex) {
		boolean bReturn = true;
		boolean bSupport = false;

		// the first check only reports zoom support
		if (_support_PTZ_CheckFlag[channelIndex] == false) {
			return isSupportZoom(channelIndex);
		}
		bSupport = _support_PTZ[channelIndex];
		
		if ( bSupport == false ) bReturn = false;
		
		return bReturn;		
	}
	

	/**
	 * Integer midpoint of the cached range: min 1 and max 8 give 4. It is 0 when the check fails
	 * or no range was parsed.
	 */
	public int ptz_getMoveSpeed( int channelIndex )
	{
	  int speed=0;
	  int maxSpeed=0;
	  int minSpeed=0;
	  if ( checkPTZAvailable( channelIndex ) == false ) return 0;
	  
	  maxSpeed = _support_movespeed_max[channelIndex];
	  minSpeed = _support_movespeed_min[channelIndex];
	  speed = (maxSpeed + minSpeed)/2;
	  
	  return speed;
	}
	
	/**
	 * Returns without a request when directionways is below 4 and zoom is not supported. A channel
	 * with directionways 1..3 still proceeds if it has zoom. Cached values are read without a
	 * query, so a channel never checked has zeros and is skipped.
	 */
	public synchronized void ptzStepCommand(int channelIndex, int direction, int nSpeed) {
		if (_support_directionways[channelIndex] < 4 && _support_zoom[channelIndex] <= 0)
			return;
		String urlString = String.format(COMMAND_CONTROLLER_PTZ_CMD, channelIndex, direction
						, nSpeed, _support_oneshotdiretion[channelIndex] > 0 ? 0 : 1);
		
		httpRequest(_host, _port, urlString, null);
		if (_support_oneshotdiretion[channelIndex] == 0) {
			// without one-shot support the move has to be stopped explicitly
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Zoom moves end with direction 11 and pan/tilt moves end with direction 0. In this
			// branch one-shot is 0, so type is always 1.
			if (direction == DIRECTION_ZOOMIN || direction == DIRECTION_ZOOMOUT)
				urlString = String.format(COMMAND_CONTROLLER_PTZ_STOP1_CMD, channelIndex
						, nSpeed, _support_oneshotdiretion[channelIndex] > 0 ? 0 : 1);
			else
				urlString = String.format(COMMAND_CONTROLLER_PTZ_STOP2_CMD, channelIndex
						, nSpeed, _support_oneshotdiretion[channelIndex] > 0 ? 0 : 1);
			httpRequestAsync req = new httpRequestAsync();
			String []arg1 = {_host, String.valueOf(_port), urlString};
			try {
				// get() blocks the caller until the background stop request finishes, so the stop
				// is ordered after the move.
				req.execute(arg1).get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Requires a channel that passes the availability check and has directionways of at least 4.
	 * The home request runs on an AsyncTask, but get() makes the call wait for it.
	 */
	public void ptz_Home(int speed, int channelIndex)
	{
		if ( checkPTZAvailable( channelIndex ) == false ) return;		
		if (_support_directionways[channelIndex] < 4)
			return;
		 
		String urlString = String.format(COMMAND_CONTROLLER_PTZ_HOME_CMD, channelIndex);

		httpRequestAsync req = new httpRequestAsync();
		String []arg1 = {_host, String.valueOf(_port), urlString};
		try {
			req.execute(arg1).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}

    
	/**
	 * Argument order differs from ptzStepCommand, which takes (channel, direction, speed).
	 */
	public void ptz_pan_zoom( int speed, int channelIndex, int direction )
	{
		if ( checkPTZAvailable( channelIndex ) == false ) return;
		if ( !isSupportPT( channelIndex ) && !isSupportZoom(channelIndex) ) return;
		
		ptzStepCommand(channelIndex, direction, speed);
	}    	

	/**
	 * The connection and streaming overrides do nothing; this class uses only the request helpers.
	 */
	@Override
	public void connect() {	}

	@Override
	public void disconnect() {	}

	@Override
	public void run() { }

	@Override
	public void startStream() {	}

	@Override
	public void stopStream() {	}
}

/*
 * Drives pan, tilt and zoom on numbered channels of a networked camera over HTTP, using the host
 * and port inherited from the stream source it extends. Each channel's capabilities come from one
 * config/ptzinfo probe whose key values are cached in per-channel arrays, and the lazy checks run
 * that probe the first time a channel is asked about. Movement and home commands read those cached
 * values to decide whether to send anything. ptzStepCommand itself never probes, so a direct call
 * on an unprobed channel sends nothing.
 */
package com.torrorel.model.sources.dnr.dlink;

import java.util.concurrent.ExecutionException;

public class Appro2020_Controller extends Appro2020_StreamSource {

	/**
	 * The %d placeholders are filled in order: channel, direction code, speed and type, where type
	 * is 0 for cameras reporting one-shot moves and 1 otherwise.
	 */
	private static final String COMMAND_CONTROLLER_PTZ_CMD = "config/ptzdirection?avdevid=%d&direction=%d&speed=%d&type=%d";
	/**
	 * Stop commands reuse the same path with a fixed direction: 11 ends a zoom and 0 ends a pan or
	 * tilt, as chosen in ptzStepCommand.
	 */
	private static final String COMMAND_CONTROLLER_PTZ_STOP1_CMD = "config/ptzdirection?avdevid=%d&direction=11&speed=%d&type=%d";
	private static final String COMMAND_CONTROLLER_PTZ_STOP2_CMD = "config/ptzdirection?avdevid=%d&direction=0&speed=%d&type=%d";
	private static final String COMMAND_CONTROLLER_PTZ_HOME_CMD = "config/ptzhome?avdevid=%d&act=1";
	private static final String COMMAND_CONTROLLER_PTZ_INFO_CMD = "config/ptzinfo?avdevid=%d";

	/**
	 * Size of every per-channel table, so any ch passed to the methods below must be 0 to 63 or
	 * the array access throws.
	 */
	public static final int MAX_SUPPORT = 64;

	/**
	 * Direction codes sent as the direction parameter: 1 to 8 step clockwise from up, and 9 and 10
	 * zoom.
	 */
	public final int DIRECTION_UP		= 1;
	public final int DIRECTION_UPRIGHT	= 2;
	public final int DIRECTION_RIGHT	= 3;
	public final int DIRECTION_DOWNRIGHT= 4;
	public final int DIRECTION_DOWN		= 5;
	public final int DIRECTION_DOWNLeft = 6;
	public final int DIRECTION_LEFT		= 7;
	public final int DIRECTION_UPLEFT	= 8;
	public final int DIRECTION_ZOOMIN	= 9;
	public final int DIRECTION_ZOOMOUT	= 10;

	
	public Appro2020_Controller() {
		_support_focus = new int[MAX_SUPPORT];
		_support_preset = new int[MAX_SUPPORT];
		_support_patrol = new int[MAX_SUPPORT];
		_support_home = new int[MAX_SUPPORT];
		_support_autopan = new int[MAX_SUPPORT];
		_support_zoom = new int[MAX_SUPPORT];
		_support_directionways = new int[MAX_SUPPORT];
		_support_oneshotdiretion = new int[MAX_SUPPORT];
		_support_continuousdiretion = new int[MAX_SUPPORT];
		_support_movespeed_min = new int[MAX_SUPPORT];
		_support_movespeed_max = new int[MAX_SUPPORT];
		_support_PTZ = new boolean[MAX_SUPPORT];
		_support_PTZ_CheckFlag = new boolean[MAX_SUPPORT];
		
		for(int i=0;i<MAX_SUPPORT;i++){
			_support_focus[i] = 0;
			_support_preset[i] = 0;
			_support_patrol[i] = 0;
			_support_home[i] = 0;
			_support_autopan[i] = 0;
			_support_zoom[i] = 0;
			_support_directionways[i] = 0;
			_support_oneshotdiretion[i] = 0;
			_support_continuousdiretion[i] = 0;
			_support_movespeed_min[i] = 0;
			_support_movespeed_max[i] = 0;
			_support_PTZ[i] = false;
			_support_PTZ_CheckFlag[i] = false;
		}	
	}

	
	
	@Override
	public void connect() {
		
	}

	@Override
	public void disconnect() {
		
	}

	@Override
	public void startStream() {
		
	}

	@Override
	public void stopStream() {
		
	}

	@Override
	public void run() {
		
	}

	
	/**
	 * Capability values from the probe, indexed by channel; 0 means absent or never probed.
	 */
	private int[] _support_focus;
	private int[] _support_preset;
	private int[] _support_patrol;
	private int[] _support_home;
	private int[] _support_autopan;
	private int[] _support_zoom;
	private int[] _support_directionways;
	private int[] _support_oneshotdiretion;
	private int[] _support_continuousdiretion;
	private int[] _support_movespeed_min;
	private int[] _support_movespeed_max;
	private boolean[] _support_PTZ;
	/**
	 * Set once a channel's probe got an answer; the lazy checks probe again only while it is
	 * false.
	 */
	private boolean[] _support_PTZ_CheckFlag;
	
	/**
	 * Sends the info request and parses the reply. Returns true only when the reply names the same
	 * channel, every numeric key parses, and zoom plus direction ways is above zero, which also
	 * sets _support_PTZ. Synchronized with ptzStepCommand on this object.
	 */
	public synchronized boolean isSupportPTZ(final int ch){
		boolean result = true;
		
		final String urlString = String.format(COMMAND_CONTROLLER_PTZ_INFO_CMD,ch);
		final String response = httpRequest (_host, _port, urlString, null);
		
		if(response == null || HTTP_REQUEST_FAIL.equals(response)){
			return false;
		}
		// The flag is set once the device has answered, so a failed request is tried again by the
		// lazy checks, but a mismatched or incomplete probe is not. Its arrays keep 0, and pan and
		// zoom then read as unsupported.
		_support_PTZ_CheckFlag[ch] = true;
		// A reply that lacks one of the keys leaves the channel without PTZ.
		try {
			//get current avdevid from response message.
			int avdevid = Integer.valueOf(getDataInKey(response,"avdevid")).intValue();
			// A reply for another channel is rejected before any of this channel's values are
			// written.
			if(avdevid!=ch)
				return false;

			_support_focus[ch] = Integer.valueOf(getDataInKey(response,"focus"));
			_support_preset[ch] = Integer.valueOf(getDataInKey(response,"preset"));
			_support_patrol[ch] = Integer.valueOf(getDataInKey(response,"patrol"));
			_support_home[ch] = Integer.valueOf(getDataInKey(response,"home"));
			_support_autopan[ch] = Integer.valueOf(getDataInKey(response,"autopan"));
			_support_zoom[ch] = Integer.valueOf(getDataInKey(response,"zoom"));
			_support_directionways[ch] = Integer.valueOf(getDataInKey(response,"directionways"));
			_support_oneshotdiretion[ch] = Integer.valueOf(getDataInKey(response,"oneshotdiretion"));
			_support_continuousdiretion[ch] = Integer.valueOf(getDataInKey(response,"continuousdiretion"));

			//get movespeed
			String movespeed = getDataInKey(response,"movespeed");
			// Speed comes as "min,max", so "1,9" gives min 1 and max 9; a missing key or any other
			// shape leaves both bounds unchanged.
			if(movespeed!=null){
				String speedarray[] = movespeed.split(",");
				if(speedarray.length==2){
					_support_movespeed_min[ch] = Integer.valueOf(speedarray[0]);
					_support_movespeed_max[ch] = Integer.valueOf(speedarray[1]);
				}
			}
		} catch (NumberFormatException e) {
			return false;
		}
		//get PTZ true or false
		if((_support_zoom[ch]+_support_directionways[ch])>0)
			_support_PTZ[ch] = true;
		else
			return false;
		
		return result;
	}
	
	/**
	 * Pan and tilt count as available when the probe reported at least one direction way.
	 */
	public boolean isSupportPT(final int ch){
		if(!_support_PTZ_CheckFlag[ch])
			isSupportPTZ(ch);
		
		return (_support_directionways[ch]>0);
	}
	
	public boolean isSupportZoom(final int ch){
		if(!_support_PTZ_CheckFlag[ch])
			isSupportPTZ(ch);
		
		return (_support_zoom[ch]>0);
	}

	/**
	 * Before the first probe answers, this probes through isSupportZoom and reports only zoom
	 * support; afterwards it returns the flag computed by the probe.
	 */
	public boolean checkPTZAvailable(final int ch){
		if(!_support_PTZ_CheckFlag[ch]){
			return isSupportZoom(ch);
		}else{
			return _support_PTZ[ch];
		}
	}
	
	/**
	 * Midpoint of the reported range by integer division, so min 1 and max 8 give 4; 0 when PTZ is
	 * unavailable.
	 */
	public int ptz_getMoveSpeed(final int ch){
		if(checkPTZAvailable(ch))
			return (_support_movespeed_max[ch]+_support_movespeed_min[ch])/2;
		
		return 0;
	}
	
	public synchronized void ptzStepCommand(final int ch,final int direction,final int speed){
		// Needs at least four direction ways or some zoom, and reads the cached arrays without
		// probing.
		if((_support_directionways[ch] < 4) && (_support_zoom[ch] <= 0))
			return;
		
		String urlString = String.format(COMMAND_CONTROLLER_PTZ_CMD, ch,direction,speed,((_support_oneshotdiretion[ch]>0)?0:1));
		httpRequest (_host, _port, urlString, null);
		
		// only cameras without one-shot moves need an explicit stop command
		if(_support_oneshotdiretion[ch] != 0)
			return;
		
		try {
			// A short pause so the move runs briefly before the stop is sent; an interrupt only
			// prints its trace and the stop still goes out.
			Thread.sleep(10);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		// Zoom moves are stopped with direction 11 and pan or tilt moves with direction 0; type
		// here is always 1 because one-shot cameras returned above.
		if((direction != DIRECTION_ZOOMIN) && (direction != DIRECTION_ZOOMOUT))
			urlString = String.format(COMMAND_CONTROLLER_PTZ_STOP2_CMD,ch,speed,((_support_oneshotdiretion[ch]>0)?0:1));
		else
			urlString = String.format(COMMAND_CONTROLLER_PTZ_STOP1_CMD,ch,speed,((_support_oneshotdiretion[ch]>0)?0:1));
		
		try {
			httpRequestAsync httpasync;
			httpasync = new httpRequestAsync();
			// Unlike the move, the stop is sent through httpRequestAsync and waited on with get();
			// its failures are only printed.
			httpasync.execute (_host, String.valueOf(_port), urlString).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}	
	}
	
	public void ptz_Home(final int speed,final int ch){
		if(!checkPTZAvailable(ch))
			return;
		
		// Home is sent only to channels reporting at least four direction ways.
		if(_support_directionways[ch] < 4)
			return;
		
		String urlString = String.format(COMMAND_CONTROLLER_PTZ_HOME_CMD,ch);
		try {
			httpRequestAsync httpasync;
			httpasync = new httpRequestAsync();
			httpasync.execute (_host, String.valueOf(_port), urlString).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}
	public void ptz_pan_zoom(final int speed,final int ch,final int dir){
		if(!checkPTZAvailable(ch))
			return;
		
		// These checks reuse the cached values once checkPTZAvailable has probed, and either
		// capability is enough.
		if(!isSupportPT(ch) && !isSupportZoom(ch))
			return;
		
		ptzStepCommand(ch,dir,speed); 
	}
	
}

/*
 * Controls pan, tilt and zoom per channel of a recorder over HTTP commands. isSupportPTZ queries a
 * channel's PTZ info once, caches each capability in arrays indexed by channel and sets a
 * per-channel check flag. The lazy checks isSupportPT, isSupportZoom and checkPTZAvailable read
 * that cache and probe only when the flag is unset. ptzStepCommand sends one move and, on devices
 * without one-shot moves, a stop command shortly after. It reads the cache directly, so the
 * channel must be probed first, which ptz_pan_zoom does. The stream lifecycle methods do nothing.
 */
package com.torrorel.model.sources.dnr.dlink;

import java.util.concurrent.ExecutionException;

public class Appro322L_Controller extends Appro322L_StreamSource {

	/**
	 * Formats are filled with ints, and ch is substituted for avdevid unchanged.
	 */
	private static final String COMMAND_CONTROLLER_PTZ_HOME_CMD = "config/ptzhome?avdevid=%d&act=1";
    private static final String COMMAND_CONTROLLER_PTZ_CMD = "config/ptzdirection?avdevid=%d&direction=%d&speed=%d&type=%d";
    private static final String COMMAND_CONTROLLER_PTZ_INFO_CMD = "config/ptzinfo?avdevid=%d";
    private static final String COMMAND_CONTROLLER_PTZ_STOP2_CMD = "config/ptzdirection?avdevid=%d&direction=0&speed=%d&type=%d";
    /**
     * Stop forms: direction 11 ends a zoom and direction 0 ends a pan or tilt move.
     */
    private static final String COMMAND_CONTROLLER_PTZ_STOP1_CMD = "config/ptzdirection?avdevid=%d&direction=11&speed=%d&type=%d";
    
    /**
     * Move codes 1 to 8 go clockwise from up, and 9 and 10 zoom. These are the direction values
     * placed in the PTZ command.
     */
    public final int DIRECTION_UP = 1;
    public final int DIRECTION_UPRIGHT = 2;
    public final int DIRECTION_RIGHT = 3;
    public final int DIRECTION_DOWNRIGHT = 4;
    public final int DIRECTION_DOWN = 5;
    public final int DIRECTION_DOWNLeft = 6;
    public final int DIRECTION_LEFT = 7;
    public final int DIRECTION_UPLEFT = 8;
    public final int DIRECTION_ZOOMIN = 9;
    public final int DIRECTION_ZOOMOUT = 10;
	
	/**
	 * Every capability array is indexed by channel, so ch must lie in 0..63 or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public static final int MAX_SUPPORT = 64;
    private int[] _support_focus = new int[MAX_SUPPORT];
    private int[] _support_preset = new int[MAX_SUPPORT];
    private int[] _support_patrol = new int[MAX_SUPPORT];
    private int[] _support_home = new int[MAX_SUPPORT];
    private int[] _support_autopan = new int[MAX_SUPPORT];
    private int[] _support_zoom = new int[MAX_SUPPORT];
    private int[] _support_directionways = new int[MAX_SUPPORT];
    private int[] _support_oneshotdiretion = new int[MAX_SUPPORT];
    private int[] _support_continuousdiretion = new int[MAX_SUPPORT];
    private int[] _support_movespeed_min = new int[MAX_SUPPORT];
    private int[] _support_movespeed_max = new int[MAX_SUPPORT];	
    private boolean[] _support_PTZ = new boolean[MAX_SUPPORT];
    /**
     * True once a channel's ptzinfo request returned a usable reply. It stops further probing even
     * if parsing later failed.
     */
    private boolean[] _support_PTZ_CheckFlag = new boolean[MAX_SUPPORT];
    
    public Appro322L_Controller() {
    	super();
    	// Sets every slot to 0 or false, the values Java gives new arrays, so each channel starts
    	// unprobed with no capabilities.
    	for(int i=0;i<MAX_SUPPORT;i++) {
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
     

    /**
     * Fetches ptzinfo for the channel, stores each capability and returns true when the channel
     * can zoom or move in some direction. Any failure returns false.
     */
    public synchronized boolean isSupportPTZ(int ch) {
		String urlString = String.format(COMMAND_CONTROLLER_PTZ_INFO_CMD, ch);
		String response = httpRequest(_host, _port, urlString, null);
		if (response == null || HTTP_REQUEST_FAIL.equals(response)) {
			return false;
		}
		// The flag is set before parsing, so a malformed reply still counts as checked. Values
		// stored before a missing key are kept.
		_support_PTZ_CheckFlag[ch] = true;
		
		// A reply that lacks one of the keys leaves the channel without PTZ.
		try {
			// channel error
			if( Integer.valueOf(getDataInKey(response,"avdevid")) != ch) {
				return false;
			}
			_support_focus[ch] = Integer.valueOf(getDataInKey(response,"focus"));
		    _support_preset[ch] = Integer.valueOf(getDataInKey(response,"preset"));
		    _support_patrol[ch] = Integer.valueOf(getDataInKey(response,"patrol"));
		    _support_home[ch] = Integer.valueOf(getDataInKey(response,"home"));
		    _support_autopan[ch] = Integer.valueOf(getDataInKey(response,"autopan"));
		    _support_zoom[ch] = Integer.valueOf(getDataInKey(response,"zoom"));
		    _support_directionways[ch] = Integer.valueOf(getDataInKey(response,"directionways"));
		    _support_oneshotdiretion[ch] = Integer.valueOf(getDataInKey(response,"oneshotdiretion"));
		    _support_continuousdiretion[ch] = Integer.valueOf(getDataInKey(response,"continuousdiretion"));
		    // "1,10" stores min 1 and max 10. Any other token count leaves both unchanged.
		    String move_speed = getDataInKey(response,"movespeed");
		    if( move_speed != null) {
		    	String[] tokens = move_speed.split(",");
		    	if(tokens.length==2) {
		    	    _support_movespeed_min[ch] = Integer.valueOf(tokens[0]);
		    	    _support_movespeed_max[ch] = Integer.valueOf(tokens[1]) ;
		    	}
			}
		    // zoom 0 with directionways 8 gives 8 > 0, so the channel is marked PTZ-capable.
		    if((_support_zoom[ch]+_support_directionways[ch])>0) {
		    	_support_PTZ[ch] = true;
				return true;
			}
		} catch (NumberFormatException e) {
			return false;
		}
	    return false;
    }
    
    /**
     * Probes on first use. A failed request leaves the flag unset, so the next call probes again.
     */
    public boolean isSupportPT(int ch) {
		if(!_support_PTZ_CheckFlag[ch]) {
			isSupportPTZ(ch);
		}
		return (_support_directionways[ch]>0);
    }
    
    public boolean isSupportZoom(int ch) {
		if(!_support_PTZ_CheckFlag[ch]) {
			isSupportPTZ(ch);
		}
		return (_support_zoom[ch]>0);
    }

    /**
     * Before a probe this returns the zoom capability alone. After the probe it returns the
     * combined _support_PTZ, so a pan-only channel reads false first and true afterwards.
     */
    public boolean checkPTZAvailable(int ch) {
		if(!_support_PTZ_CheckFlag[ch]) {
			return isSupportZoom(ch);
		}
    	return _support_PTZ[ch];
    }


    public int	ptz_getMoveSpeed(int ch) {
    	// Midpoint of the speed range with integer division: min 1 and max 10 gives 5. It is 0
    	// when PTZ is unavailable or movespeed was never parsed.
    	return (checkPTZAvailable(ch) ? ((_support_movespeed_max[ch]+_support_movespeed_min[ch]) / 2) : 0);
    }
    
    
    
	/**
	 * Moves only when the cached data allows it: at least four directions or any zoom. Nothing
	 * probes here, so an unprobed channel does nothing.
	 */
	public synchronized void ptzStepCommand(int ch, int direction,int speed) {
		if (_support_directionways[ch] >= 4 || _support_zoom[ch] > 0) {
			String urlString = String.format(COMMAND_CONTROLLER_PTZ_CMD,ch,direction,speed,
					(_support_oneshotdiretion[ch] > 0 ? 0 : 1));
			httpRequest(_host, _port, urlString, null);
			if (_support_oneshotdiretion[ch] == 0) {// if one shot is support,
				// stop command is no needed
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A zoom is stopped with direction 11 and any other move with direction 0.
				if ((direction == DIRECTION_ZOOMIN) || (direction == DIRECTION_ZOOMOUT)) {
					//using direction 11
					urlString = String.format(COMMAND_CONTROLLER_PTZ_STOP1_CMD,ch,speed,(_support_oneshotdiretion[ch] > 0 ? 0 : 1));
				} else {
					urlString = String.format(COMMAND_CONTROLLER_PTZ_STOP2_CMD,ch,speed,(_support_oneshotdiretion[ch] > 0 ? 0 : 1));
				}
				try {
					// get() blocks until the stop request completes, so the next step command
					// cannot start before this stop has been sent.
					new httpRequestAsync().execute(_host, String.valueOf(_port), urlString).get();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}	

			}
		}
	}
	
	public void ptz_Home(int speed, int ch) {
		String urlString;
		// Sends home only when PTZ is available and the channel reports at least four directions.
		// get() waits for the request to finish.
		if (checkPTZAvailable(ch) && _support_directionways[ch] >= 4) {
			urlString = String.format(COMMAND_CONTROLLER_PTZ_HOME_CMD, ch);
			try {
				new httpRequestAsync().execute(_host, String.valueOf(_port), urlString).get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}	

		}
	}

	public void ptz_pan_zoom(int speed, int ch, int dir) {
		if(!checkPTZAvailable(ch) )return;
		// After checkPTZAvailable has probed, these read the cache, and ptzStepCommand then
		// applies its own tighter test.
		if( isSupportPT(ch) || isSupportZoom(ch) ) 
		ptzStepCommand(ch, dir, speed);
	}

	/**
	 * Run and the stream lifecycle are empty, as this class only issues PTZ commands.
	 */
	@Override
	public void run() {
		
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


}

/*
 * When SmartTool._isLog2File is set, startup launches DebugService and passes it the app's
 * external files directory and a log file name as intent extras. The stored intent is used to stop
 * that service when the object is finalized. If no external files directory is available, the
 * process is killed instead.
 */
package com.torrorel;

import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.jalsalor.utils.SmartTool;
import com.torrorel.service.DebugService;

import java.io.File;

public final class MainApplication extends Application {
	private Intent mDebugService;
	
	@Override
	public void onCreate() {
		super.onCreate();
    	
		if(SmartTool._isLog2File){
	    	File rootfile = getExternalRootFilesDirAbsolutely();
	    	if(rootfile == null || "JustConnect.log".equalsIgnoreCase(""))
	    	{}else{
	        	mDebugService = new Intent(this, DebugService.class);
	        	mDebugService.putExtra("directory", rootfile.getAbsolutePath());
	        	mDebugService.putExtra("filename", "JustConnect.log");
	        	startService(mDebugService);
	    	}	
		}
    }

	public File getExternalRootFilesDirAbsolutely() {
	     File rootfile = getExternalFilesDir(null);
	     // getExternalFilesDir(null) gives null when shared storage is unavailable; onCreate still
	     // checks for null before using the result.
	     if (rootfile == null) {
	         /*
	          * getExternalFilesDir() was failed by some reasons(SDCard is
	          * removed, ANDROID API... etc.)
	          */
	         Log.w("", "Unable to get External file resources. Exiting.");
	         Process.killProcess(Process.myPid()); // exit
	     }

	     return rootfile;
	}
	 
	@Override
	protected void finalize() throws Throwable {
		if(mDebugService != null)
			stopService(mDebugService);
	}
}

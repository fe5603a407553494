/*
 * Android service that copies the system log into a file named after its start time. onStart
 * builds the path from the "directory" and "filename" extras and starts one daemon thread. run
 * launches logcat with thread-time output and appends each line to the file until mThread no
 * longer refers to that thread. stopThread, called from onDestroy and at the end of run, clears
 * mThread and interrupts the thread. startThread does nothing while a thread is recorded, so
 * repeated onStart calls do not start a second reader.
 */
package com.torrorel.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DebugService extends Service implements Runnable 
{
    private static final String LOG_TAG = "iSap";
    /**
     * Volatile so the reading thread sees the null that stopThread writes from another thread.
     */
    private volatile Thread mThread;
    
    private String mLogPath;
    
    @Override
    public void onCreate() 
    {
        super.onCreate();
        Log.d(LOG_TAG, "Debug Service Created.");
    }
    
    @Override
    public void onDestroy() 
    {
        Log.d(LOG_TAG, "Debug Service Destroyed.");
        stopThread();
        super.onDestroy();
    }
    
    @Override
    public void onStart(Intent intent, int startId) 
    {
        super.onStart(intent, startId);
        Log.d(LOG_TAG, "Debug Service Started.");
        if(intent != null)
        {
            // Missing extras fall back to empty strings; an empty filename splits into a single
            // part, so no path is built and no thread starts.
            String logDirectory = "";
            if(intent.hasExtra("directory"))
            {
                logDirectory = intent.getExtras().getString("directory");
            }
            String logFilename = "";
            if(intent.hasExtra("filename"))
            {
                logFilename = intent.getExtras().getString("filename");
            }
            
            mLogPath = getLogFilePath(logDirectory, logFilename);        
            
            if(mLogPath != null)
            {
                startThread();    
            }
        }
        
    }
    
    @Override
    public IBinder onBind(Intent intent) 
    {
        return null;
    }
    
    /**
     * Synchronized with stopThread so checking and setting mThread cannot interleave with clearing
     * it.
     */
    public synchronized void startThread()
    {
        if(mThread == null)
        {
            mThread = new Thread(this, "DebugService");
            mThread.setDaemon(true);
            mThread.start();
        }
    }
    
    public synchronized void stopThread()
    {
        if(mThread != null)
        {
            Thread t = mThread;
            mThread = null;
            t.interrupt();
        }
    }
    
    /**
     * Accepts only a name with exactly one dot. "app.log" under directory d becomes
     * d/app-yyyy-MM-dd_HH-mm-ss.log with the current local time filled in, while "app" or
     * "a.b.log" returns null. The name parts sit inside quotes in the pattern, so their letters
     * are not read as date fields.
     */
    private static String getLogFilePath(String directory, String filename)
    {
        String dest = null;
        String[] filenameBits = filename.split("\\.");
        
        if(filenameBits.length == 2)
        {
            SimpleDateFormat df = new SimpleDateFormat("'/" + filenameBits[0] + "-'yyyy-MM-dd_HH-mm-ss'."+filenameBits[1]+"'");
            
            dest = directory + df.format(new Date());
        }
        
        return dest;
    }

    @Override public
    void run() 
    {
        String line;
        
        Log.d(LOG_TAG, "Debug Service Thread Started.");   
        Log.d(LOG_TAG, "Debug Service Saving logs to: " + mLogPath); 
        
        BufferedReader reader = null;
        OutputStream out = null;
        
        Process logcat = null;
        try {
            out = new FileOutputStream(new File(mLogPath));
            try {
                String[] command = new String[] {
                        "/system/bin/logcat", "-v", "threadtime"
                };

                logcat = Runtime.getRuntime().exec(command);            
                
                reader = new BufferedReader(new InputStreamReader(logcat
                        .getInputStream()), 8092);

                try {
                    // The loop checks mThread only between lines, so after stopThread it ends once
                    // the pending readLine returns.
                    while(mThread == Thread.currentThread()) 
                    {
                        line = reader.readLine();
                        out.write(line.getBytes());
                        out.write("\n".getBytes());
                    }
                } finally {
                    reader.close();
                }
            } finally {
                out.close();
            }
        } catch(Exception e)
        {
            // A failure in opening the file, starting logcat, or reading and writing lines ends up
            // here and only logs a message.
            Log.d(LOG_TAG, "Debug service thread finished with error.");
        } finally {
            // Destroying the process stops the logcat child, and stopThread clears mThread so that
            // a later onStart can start a new reader.
            if(logcat != null)
            {
                logcat.destroy();
            }
            
            stopThread();
        }
    }
    
}

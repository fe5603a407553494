/*
 * Streams video from an HTTP URL on a worker thread. connect starts a thread that runs run, which
 * reads credentials from ConnectionString, sends an authenticated GET and picks a frame reader by
 * the URL text. It then loops, passing each decoded Bitmap to onReceiveSegment until disconnect or
 * until the reader needs a reconnect. A one-permit semaphore keeps run bodies from overlapping, so
 * a new thread waits until the previous run has released it.
 */
package com.torrorel.model.sources;

import android.graphics.Bitmap;

import com.jalsalor.media.VideoDecoder;
import com.jalsalor.utils.LogEx;
import com.jalsalor.utils.URLParser;
import com.torrorel.model.StreamSource;

import java.net.URI;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpMultipartStreamSource extends StreamSource implements Runnable {
	
	/**
	 * The worker thread; it is null whenever no stream has been started or disconnect has run.
	 */
	private volatile Thread blinker;
	private VideoDecoder _codec = null;
	private volatile boolean playingFlag;
	private volatile VideoDataInputStream currentInputSource;
	/**
	 * Fair, with one permit, and held for the whole body of run, including cleanup.
	 */
	private volatile Semaphore avaliable = new Semaphore(1,true);
	
	/**
	 * Created on first use; every reader this source builds shares the same decoder.
	 */
	private VideoDecoder fnGetCodec() {
		if(_codec==null) _codec = new VideoDecoder();
		return _codec;
	}
	
	@Override
	public void setLazyMode(boolean value) {
		super.setLazyMode(value);
		if(currentInputSource!=null)
			currentInputSource.LazyMode = value;
	}
	
	@Override
	public void connect() {
		 
		try {
			// A second connect while playing starts nothing.
			if(!playingFlag)
			{
				playingFlag = true;
				blinker = new Thread(this);
				blinker.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void disconnect() {
 
		try {
			if(blinker != null)	 {
				// Clearing the flag and interrupting the thread together stop the read loop at its
				// next check.
				playingFlag = false;
				blinker.interrupt();
				blinker = null;
			} 
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}
 
	@Override
	public void run() {
		try {
			// If interrupted while waiting, the thread returns without a permit, so there is
			// nothing to release.
			avaliable.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
		URLParser urlParser = new URLParser(ConnectionString);
		String username = urlParser.username;
		String password = urlParser.password == null ? "" : urlParser.password;
      
		try{			
			URI uri = URI.create(urlParser.urlInfo);
			UsernamePasswordCredentials cred = new UsernamePasswordCredentials(username,password);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			// The credentials apply to any host and port, so they are offered to whatever server
			// answers the request.
			httpclient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST,-1), cred);
			HttpGet httpGet =  new HttpGet(uri);
			HttpResponse res = httpclient.execute(httpGet);

			// Any status except 200 stops the stream and reports an error. The finally block still
			// frees the permit.
			if(res.getStatusLine().getStatusCode() != 200) {
				disconnect();
				onError();
				return;
			}
			
			if(currentInputSource != null)
			{
				currentInputSource.close();
				currentInputSource = null;
			}
			
			
			if (currentInputSource == null)
			{
				// The order matters: the iSapNVRChannel URL contains both "airvideo" and "H264",
				// and the first test sends it to iSapH264InputStream. Other URLs with "H264" get
				// the DLink reader, and all the rest are read as MJPEG.
				if(ConnectionString.contains("airvideo"))
					currentInputSource = new iSapH264InputStream(res.getEntity().getContent(), fnGetCodec());
				else
					currentInputSource = ConnectionString.contains("H264")
					? new DLinkH264InputStream(res.getEntity().getContent(),fnGetCodec())
					: new MjpegInputStream(res.getEntity().getContent());
			}
			
			while(playingFlag && !Thread.currentThread().isInterrupted()) {
		          // A frame may be null when the reader skipped or failed to decode it, and it is
		          // passed on anyway.
		          Bitmap bmp = currentInputSource.getCurrentFrame();
		          onReceiveSegment(bmp);
		          
		          if(currentInputSource.IsNeedReconnect()) {
		        	  onError();
		        	  break;
		          }
			 }

			// Reached both after disconnect and after a reconnect break, so in the break case the
			// listener gets onError followed by onFinish.
			if(currentInputSource != null) currentInputSource.close();
			onFinish();
			
		}catch(Exception ex) {
			ex.printStackTrace();			
			// Errors that occur after disconnect has cleared the flag are only printed, not
			// reported.
			if (playingFlag) {
				disconnect();
				onError();
			}
		} catch (OutOfMemoryError ex) { 
			ex.printStackTrace();
			LogEx.e("","HttpMultipartStream OOM happens!");
			System.gc();
			onError();
		} finally {
			// Clears the reader and frees the permit on every exit path, so the next run can
			// start.
			currentInputSource = null;
			avaliable.release();
		}		
	}
}

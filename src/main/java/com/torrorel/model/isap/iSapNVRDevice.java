/*
 * Discovers a recorder's channels over HTTP. sync calls reloadGroup, which asks the device's
 * loadgroup CGI for its group XML. A SAX handler collects the comma-separated channel numbers
 * inside the Items of the Group whose id is "0". One iSapNVRChannel is then built and activated
 * per number, and listeners are notified. Playback, recording and stream callbacks are empty, so
 * the device only offers channel discovery and each channel's live stream.
 */
package com.torrorel.model.isap;

import android.graphics.Bitmap;

import com.jalsalor.utils.BitArrayBufferEx;
import com.torrorel.model.Channel;
import com.torrorel.model.Device;
import com.torrorel.model.IStreamSourceListener;
import com.torrorel.model.StreamSource;
import com.torrorel.model.sources.dnr.dlink.ApproClientDefines;
import com.torrorel.service.HttpRequestEx;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class iSapNVRDevice extends Device implements IStreamSourceListener{

	/**
	 * The same list object is returned by getChannels. sync only appends to it, and only destory
	 * empties it.
	 */
	private ArrayList<Channel> _Channels = new ArrayList<Channel>();
	private Channel _Channel;
	private StreamSource _VideoStream;
	private String _host, _model;
	
	@Override
	public void setConnectionString(String connectionString)
	{
		super.setConnectionString(connectionString);
		_host = connectionString;
	}
	
	@Override
	public void setRecordingAuto(int chNumber) {}
	@Override
	public BitArrayBufferEx getRecordedDays(int channelNO, int year, int month) { return null; }
	@Override
	public BitArrayBufferEx getRecordedMins(int channelNO, int year, int month, int day) { return null; }
	@Override
	public void active() {}
	@Override
	public void reset() { }
	/**
	 * Each channel is destroyed before the list is cleared. getChannels returns _Channels itself,
	 * so the loop walks the live list.
	 */
	@Override
	public void destory() {
		reset();
		for(Channel ch : getChannels())
		{
			ch.destory();
		}
		_Channels.clear();
	}
	@Override
	public void active(Device.PlayMode mode, int chNumber, String start, String end) {}
	@Override
	public void stepPrev(int chNumber) {}
	@Override
	public void stepNext(int chNumber) {}
	@Override
	public void speed(ApproClientDefines.PlaySpeedRate rate, int chNumber) {}
	@Override
	public void pause(boolean pauseOrResume, int chNumber) {}
	@Override
	public void stop(int chNumber) {}
	@Override
	public void onReceiveData(byte[] data, byte[] header, boolean audioMode) {}
	@Override
	public void mediaPlayRequestStatus(int channelNumber, String start, String end, ApproClientDefines.ApproMediaPlayStatus errorCode) {}
	@Override
	public void onReceiveVideoData(byte[] data, int channel, int mediaType) {}
	@Override
	public void sync() {
		// On any request or parse failure this is null, and then no channels are added and no
		// update is sent.
		List<iSapDeviceInfo> deviceInfo = reloadGroup();
		if(deviceInfo != null) {
			iSapNVRChannel ch;
			for (iSapNVRDevice.iSapDeviceInfo dev : deviceInfo)
			{
				ch = new iSapNVRChannel();
				// The ID is set before the connection string because the channel's
				// setConnectionString builds its URL from the ID.
				ch.setChannelID(dev.chNo);
				ch.setName(dev.name);
				ch.setDevice(this);
				// Each channel gets the device's full connection string, credentials included.
				ch.setConnectionString(getConnectionString());
				ch.active();
				_Channels.add(ch);
			}
			// Listeners are told once, after every channel from this response has been added.
			super.notifyChannelListUpdated();			
		}
	}
	@Override
	public List<Channel> getChannels() { return _Channels; }
	
	@Override
	public void onReceiveSegment(Bitmap frame) { }
	@Override
	public void onError() { }
	@Override
	public void onRetry() {	}
	@Override
	public void onFinish() { }

	/**
	 * Holds one channel number as text from the XML, and the display name built from it.
	 */
	private class iSapDeviceInfo {
		public String chNo;
		public String name;
	}
	
	public List<iSapDeviceInfo> reloadGroup() {
		List<iSapDeviceInfo> deviceInfo = null;
		
		try {
			String[] params = getConnectionString().split("@");
			params[1] += "/cgi-bin/deviceconfig?action=loadgroup";
			
			// get() blocks the calling thread until the request finishes. Interruption and
			// execution failures are caught below and give a null result.
			String requestRes = new HttpRequestEx().execute("http://" + params[0] + "@" + params[1]).get();
			if(requestRes == null) return null;

			SAXParseGroupXML sax = new SAXParseGroupXML();
            InputStream inStream = new ByteArrayInputStream( requestRes.getBytes());
            try {
                // Any parse error, including a Group element with no id attribute, is printed and
                // leaves deviceInfo null.
                deviceInfo = sax.readXML(inStream);
            } catch (Exception e) {
                e.printStackTrace();
            }
			
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		} catch (ExecutionException e1) {
			e1.printStackTrace();
		}
		return deviceInfo;
	}
	
    public class SAXParseGroupXML {
        public  List<iSapDeviceInfo> readXML(InputStream inStream) throws Exception
        {
        	SAXParserFactory factory = SAXParserFactory.newInstance();            
        	// Namespace awareness makes the parser fill localName, which is the only name the
        	// handler compares.
        	factory.setNamespaceAware(true);
            SAXParser saxParse = factory.newSAXParser();
            
            DeviceInfoHandler handler = new DeviceInfoHandler();
            saxParse.parse(inStream, handler);
            // The stream is closed only when parsing succeeds.
            inStream.close();            
            return handler.getDeviceInfo();
        }
    }
	
	/**
	 * Tracks nesting with two flags: bFoundGroup is true inside a Group with id "0", and
	 * bFoundItems is true inside an Items element within that group. For example, <Group
	 * id="0"><Items>1,2,4</Items></Group> yields channels "1", "2" and "4", named "CH1", "CH2" and
	 * "CH4".
	 */
	public class DeviceInfoHandler extends DefaultHandler {
		private boolean bFoundItems = false;
		private boolean bFoundGroup = false;
		private List<iSapDeviceInfo> listDeviceInfo;

		public List<iSapDeviceInfo> getDeviceInfo() {
			return listDeviceInfo;
		}
		
		@Override
		public void startDocument() throws SAXException {
			// The list is created fresh for each document, so getDeviceInfo returns null before
			// any parse has started.
			listDeviceInfo = new ArrayList<iSapDeviceInfo>();
		}
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Text outside Items of group "0" is ignored. Each chunk of text is split on commas as
			// it arrives.
			if(bFoundItems) {
				String s = new String(ch, start, length);
				String[] devList = s.split(",");
				
				for(String devNo : devList) {
					iSapDeviceInfo devInfo= new iSapDeviceInfo();
					devInfo.chNo = devNo;
					devInfo.name = "CH" + devNo;
					listDeviceInfo.add(devInfo);
				}
			}
		
		}
		
		@Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException
        {
            if("Group" .equals(localName)) {
            	// getValue gives null when id is missing, and the equals call then throws, which
            	// ends the parse.
            	if (attributes.getValue("","id").equals("0")) {
					bFoundGroup = true;
				}
            }
            else if ("Items" .equals(localName) && bFoundGroup) {
            	bFoundItems = true;
            }
            
        }
		
		@Override
        public void endElement(String uri, String localName, String qName)
            throws SAXException
        {
            // Closing a Group or Items element clears its flag, so Items in any later group are
            // skipped.
            if("Group" .equals(localName)) {
            	bFoundGroup = false;
            }
            else if ("Items" .equals(localName) ) {
            	bFoundItems = false;
            }
        }
	}	
}

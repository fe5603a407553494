/*
 * Reads frames that each begin with a 40-byte little-endian header: seven 4-byte fields, four
 * 2-byte fields and four single bytes. The payload is read into a reusable buffer and handed to
 * the shared VideoDecoder as H264 when the header ID matches and lazy mode allows it.
 * getCurrentFrame returns null for frames it does not decode. On an oversized length or an I/O
 * error it raises _isNeedReconnect, which HttpMultipartStreamSource polls to end its read loop.
 * close also destroys the decoder.
 */
package com.torrorel.model.sources;

import android.graphics.Bitmap;

import com.jalsalor.media.VideoDecoder;
import com.jalsalor.utils.LogEx;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

public class DLinkH264InputStream extends VideoDataInputStream{

	private static final String TAG = "DLinkH264InputStream";
	private VideoDecoder _codec = null;	

	private int ulHdrID = 0;
	private int ulHdrLength = 0;
	private int ulDataLength = 0;
	private int ulSequenceNumber = 0;
	private int	ulTimeSec = 0;
	private int ulTimeUSec = 0;
	private int ulDataCheckSum = 0;
	private int usCodingType = 0;
	private int usFrameRate = 0;
	private int usWidth = 0;
	private int usHeight = 0;
	private int ucMDBitmap = 0;
	private int ucMDPowers1 = 0;
	private int ucMDPowers2 = 0;
	private int ucMDPowers3 = 0;
	
	
	/**
	 * Caps both the payload size accepted and the size of the reusable buffer, at 1024000 bytes.
	 */
	private static final int FRAME_MAX_LENGTH = 1024000;
	private byte[] _buffer = null;
    
    
    public DLinkH264InputStream(InputStream in, VideoDecoder codec ) {
		super(in);
		_codec = codec;
		_isNeedReconnect = false;
	}
	
	
	
    /**
     * Reads the header from this stream's current position and fills the fields; the return value
     * is always 0. Bytes 0x10, 0x00, 0x00, 0x00 assemble to 16. At end of stream read() returns -1
     * and -1 & 0xFF is 0xFF, so four such reads make a field 0xFFFFFFFF, which is -1.
     */
    private int getFrameHeader(final DataInputStream in) throws IOException {
    	
    	int byte1,byte2,byte3,byte4 = 0;
    	byte1 = in.read();
    	byte2 = in.read();
    	byte3 = in.read();
    	byte4 = in.read();
    	ulHdrID = ((byte4 & 0xFF) << 24) | ((byte3 & 0xFF)<<16) | ((byte2 & 0xFF) << 8) | (byte1 & 0xFF);

    	byte1 = in.read();
    	byte2 = in.read();
    	byte3 = in.read();
    	byte4 = in.read();
    	ulHdrLength = ((byte4 & 0xFF) << 24) | ((byte3 & 0xFF)<<16) | ((byte2 & 0xFF) << 8) | (byte1 & 0xFF);
    	
    	byte1 = in.read();
    	byte2 = in.read();
    	byte3 = in.read();
    	byte4 = in.read();
    	ulDataLength = ((byte4 & 0xFF) << 24) | ((byte3 & 0xFF)<<16) | ((byte2 & 0xFF) << 8) | (byte1 & 0xFF);

    	byte1 = in.read();
    	byte2 = in.read();
    	byte3 = in.read();
    	byte4 = in.read();
    	ulSequenceNumber = ((byte4 & 0xFF) << 24) | ((byte3 & 0xFF)<<16) | ((byte2 & 0xFF) << 8) | (byte1 & 0xFF);

    	byte1 = in.read();
    	byte2 = in.read();
    	byte3 = in.read();
    	byte4 = in.read();
    	ulTimeSec = ((byte4 & 0xFF) << 24) | ((byte3 & 0xFF)<<16) | ((byte2 & 0xFF) << 8) | (byte1 & 0xFF);

    	byte1 = in.read();
    	byte2 = in.read();
    	byte3 = in.read();
    	byte4 = in.read();
    	ulTimeUSec = ((byte4 & 0xFF) << 24) | ((byte3 & 0xFF)<<16) | ((byte2 & 0xFF) << 8) | (byte1 & 0xFF);

    	byte1 = in.read();
    	byte2 = in.read();
    	byte3 = in.read();
    	byte4 = in.read();
    	ulDataCheckSum = ((byte4 & 0xFF) << 24) | ((byte3 & 0xFF)<<16) | ((byte2 & 0xFF) << 8) | (byte1 & 0xFF);

    	byte1 = in.read();
    	byte2 = in.read();    	
    	usCodingType = ((byte2 & 0xFF) << 8) | (byte1 & 0xFF);

    	byte1 = in.read();
    	byte2 = in.read();    	
    	usFrameRate = ((byte2 & 0xFF) << 8) | (byte1 & 0xFF);

    	byte1 = in.read();
    	byte2 = in.read();    	
    	usWidth = ((byte2 & 0xFF) << 8) | (byte1 & 0xFF);

    	byte1 = in.read();
    	byte2 = in.read();      	
    	usHeight = ((byte2 & 0xFF) << 8) | (byte1 & 0xFF);

    	// The four single-byte fields take read() as is, so at end of stream they hold -1.
    	ucMDBitmap = in.read();
    	ucMDPowers1 = in.read();
    	ucMDPowers2 = in.read();
    	ucMDPowers3 = in.read();
    	
    	return 0;
    }
    
    private boolean _isNeedReconnect= false;
    @Override
    public boolean IsNeedReconnect() {
		// Read under the stream's lock by the worker thread in HttpMultipartStreamSource after
		// every frame.
		synchronized(this) {
			return _isNeedReconnect;
		}
	}
    
    @Override
    public Bitmap getCurrentFrame() {
    	Bitmap bm = null;
		mark(FRAME_MAX_LENGTH);
		
		try{
			getFrameHeader(this);
			// Allocated on the first frame and reused for every later one.
			if(_buffer == null) _buffer = new byte[FRAME_MAX_LENGTH];

			
			// A length of -1 is what the header reader produces at end of stream, so end of stream
			// lands in the else branch and triggers a reconnect.
			if ((ulDataLength != -1) && (ulDataLength <= FRAME_MAX_LENGTH))
			{
				// readFully waits for exactly ulDataLength bytes and throws EOFException if the
				// stream ends first, which the IOException handler turns into a reconnect.
				readFully(_buffer, 0, ulDataLength);
				// in lazy mode, frames of coding type 1 or 11 are not decoded
				if (ulHdrID == 0xF5010000 && (!LazyMode || (usCodingType != 1 && usCodingType != 11)) && _codec != null)
				{
					// The copy passes exactly this frame's bytes, so leftover data from an
					// earlier, longer frame in _buffer never reaches the decoder.
					bm = _codec.decodeVideo(Arrays.copyOf(_buffer, ulDataLength), VideoDecoder.VideoType.VideoTypeH264);
				}
			}
			else
			{
				LogEx.e(TAG, String.format(Locale.US, "DataLength > Max length - %d > %d", ulDataLength, FRAME_MAX_LENGTH));	
				_isNeedReconnect=true;
			}
		}catch(IOException ex) {
			// Only I/O errors request a reconnect. Any other exception is swallowed, and the frame
			// comes back as null.
			_isNeedReconnect=true;
		}catch(Exception ex) {
			
		}
		
		return bm;
    }
    
	@Override
	public void close() throws IOException
	{  
		super.close();
		// The decoder passed to the constructor is destroyed along with the stream.
		_codec.destory();
		_codec=null;
	} 
	
}

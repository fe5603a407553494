/*
 * Java side of the stand-in for the native library libDecoderInterface (stubs/native/DecoderInterface.c,
 * the native methods of com.jalsalor.media.VideoDecoder): decodes H.264 (Annex B), MPEG-4 part 2 and
 * JPEG with JCodec, keeps one decoder per handle, and writes the last picture as ARGB into a Bitmap.
 */
package standins;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.mjpeg.JpegDecoder;
import org.jcodec.codecs.mpeg4.MPEG4Decoder;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoDecoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.scale.ColorUtil;

public final class JCodecDecoder {
	private static final AtomicInteger next = new AtomicInteger();
	private static final Map<Integer, JCodecDecoder> open = new ConcurrentHashMap<Integer, JCodecDecoder>();

	private final VideoDecoder decoder;
	/** size and colour of the stream, from the last packet that carried them (SPS, VOL, JPEG header) */
	private Size size;
	private ColorSpace color;
	/** the last decoded picture as ARGB, cropped */
	private int[] argb;
	private int width;
	private int height;

	private JCodecDecoder(VideoDecoder decoder) {
		this.decoder = decoder;
	}

	/** type: the ordinal of VideoDecoder.VideoType, 1 MJPEG, 2 MPEG-4, 3 H.264; 0 (unknown) opens nothing. */
	public static int open(int type) {
		VideoDecoder decoder;
		if (type == 1)
			decoder = new JpegDecoder();
		else if (type == 2)
			decoder = new MPEG4Decoder();
		else if (type == 3)
			decoder = new H264Decoder();
		else
			return 0;
		int handle = next.incrementAndGet();
		open.put(handle, new JCodecDecoder(decoder));
		return handle;
	}

	/**
	 * 1 when the packet was taken (a picture, or only parameter sets, came out of it), 0 when it
	 * could not be decoded.
	 */
	public static int decode(int handle, byte[] data, int length) {
		JCodecDecoder d = open.get(handle);
		if (d == null)
			return 0;
		try {
			ByteBuffer packet = ByteBuffer.wrap(data, 0, length);
			VideoCodecMeta meta = d.decoder.getCodecMeta(packet.duplicate());
			if (meta != null && meta.getSize() != null) {
				d.size = meta.getSize();
				d.color = meta.getColor();
			}
			if (d.size == null)
				return 0;
			// a new buffer each time: the H.264 decoder keeps earlier pictures as references
			Picture buffer = Picture.create((d.size.getWidth() + 15) & ~15, (d.size.getHeight() + 15) & ~15, d.color);
			Picture picture = d.decoder.decodeFrame(packet, buffer.getData());
			if (picture != null)
				d.keep(picture);
			return 1;
		} catch (Exception e) {
			return 0;
		}
	}

	public static int width(int handle) {
		JCodecDecoder d = open.get(handle);
		return d == null ? 0 : d.width;
	}

	public static int height(int handle) {
		JCodecDecoder d = open.get(handle);
		return d == null ? 0 : d.height;
	}

	/** Writes the last picture into bitmap, as much of it as fits. */
	public static void frame(int handle, Bitmap bitmap) {
		JCodecDecoder d = open.get(handle);
		if (d == null || d.argb == null)
			return;
		int w = Math.min(d.width, bitmap.getWidth());
		int h = Math.min(d.height, bitmap.getHeight());
		bitmap.setPixels(d.argb, 0, d.width, 0, 0, w, h);
	}

	public static void close(int handle) {
		open.remove(handle);
	}

	private void keep(Picture picture) {
		Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
		ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
		byte[] data = rgb.getPlaneData(0);
		int w = picture.getCroppedWidth();
		int h = picture.getCroppedHeight();
		int x0 = picture.getStartX();
		int y0 = picture.getStartY();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// JCodec keeps samples as signed bytes, value - 128
				int i = ((y0 + y) * picture.getWidth() + x0 + x) * 3;
				int r = data[i] + 128, g = data[i + 1] + 128, b = data[i + 2] + 128;
				pixels[y * w + x] = 0xff000000 | r << 16 | g << 8 | b;
			}
		}
		argb = pixels;
		width = w;
		height = h;
	}
}

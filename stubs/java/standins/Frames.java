/*
 * Stand-in media for the device stand-ins (cameras and NVRs are devices): pictures made at run
 * time, a moving bar over a colour that depends on the source, encoded as H.264 (JCodec) or JPEG.
 */
package standins;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

public final class Frames {
	private Frames() {
	}

	/** The picture number n of a source whose colour is hue (0..1). */
	public static BufferedImage picture(int width, int height, float hue, int n) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor(hue, 0.8f, 0.8f));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		int bar = Math.max(1, width / 8);
		g.fillRect((n * 8) % Math.max(1, width - bar), 0, bar, height);
		g.dispose();
		return image;
	}

	/** One H.264 access unit, Annex B with 4-byte start codes: SPS, PPS and an IDR slice. */
	public static byte[] h264(int width, int height, float hue, int n) {
		BufferedImage image = picture(width, height, hue, n);
		Picture pic = Picture.create(width, height, ColorSpace.YUV420J);
		byte[] y = pic.getPlaneData(0), u = pic.getPlaneData(1), v = pic.getPlaneData(2);
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int rgb = image.getRGB(col, row);
				int r = (rgb >> 16) & 0xff, gr = (rgb >> 8) & 0xff, b = rgb & 0xff;
				y[row * width + col] = (byte) (((77 * r + 150 * gr + 29 * b) >> 8) - 128);
				if ((row & 1) == 0 && (col & 1) == 0) {
					int i = (row / 2) * (width / 2) + col / 2;
					u[i] = (byte) ((-43 * r - 85 * gr + 128 * b) >> 8);
					v[i] = (byte) ((128 * r - 107 * gr - 21 * b) >> 8);
				}
			}
		}
		H264Encoder encoder = H264Encoder.createH264Encoder();
		ByteBuffer out = ByteBuffer.allocate(width * height * 4);
		ByteBuffer frame = encoder.encodeIDRFrame(pic, out);
		byte[] data = new byte[frame.remaining()];
		frame.get(data);
		return data;
	}

	public static byte[] jpeg(int width, int height, float hue, int n) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(picture(width, height, hue, n), "jpg", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}

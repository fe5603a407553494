/*
 * Base for stream readers that wrap an InputStream and return Bitmap frames; IsNeedReconnect
 * reports false unless a subclass overrides it.
 */
package com.torrorel.model.sources;

import android.graphics.Bitmap;

import java.io.DataInputStream;
import java.io.InputStream;

public abstract class VideoDataInputStream  extends DataInputStream {
	public boolean LazyMode=false;
	public boolean IsNeedReconnect() {
		return false;
	}
	public VideoDataInputStream(InputStream in) {
		super(in);
	}
	abstract public Bitmap getCurrentFrame();
}

/*
 * Called from Channel.onReceiveSegment, under the viewer-list lock, after each new frame is
 * stored.
 */
package com.torrorel.model;

public interface IChannelViewer {
	public void onFrameUpdate(Channel channel);
}

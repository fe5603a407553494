/*
 * Declares a StreamSource whose constructor, connect, disconnect and run all do nothing.
 */
package com.torrorel.model.sources;

import com.torrorel.model.StreamSource;

public class iSapPlaybackStreamSource extends StreamSource
{

	public iSapPlaybackStreamSource() {
    }

	@Override
	public void connect() {
	}

	@Override
	public void disconnect() {
	}

	@Override
	public void run() {
	}
}

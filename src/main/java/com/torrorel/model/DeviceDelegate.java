/*
 * Callbacks a Device sends to its monitors through its two notify methods.
 */
package com.torrorel.model;

public interface DeviceDelegate {
	
	public void channelListDidUpdatedFromDevice(Device device);
	
	public void statusDidUpdatedFromDevice(Device device);

}

/*
 * Named, serializable holder for a device. The device itself is transient, so only the name and
 * the config string survive serialization, and setItem recomputes that string through
 * DeviceFactory.
 */
package com.torrorel.model;

import com.torrorel.service.DeviceFactory;

import java.io.Serializable;

public class Profile implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private transient Object _item = null;
	private String _Name = "";
	private String _Configs = "";
	
	public String getName() {return _Name;}
	public void setName(String value) {_Name = value;}
	public Object getItem() {return _item;}
	public void setItem(Object value) {_item = value;
	
	if (_item instanceof Device)
	{
		Device dev = (Device)_item;
		_Configs = DeviceFactory.GetConfigurationString(dev);
	}else
		_Configs = "";
	}
	public String getStoredConfigs() {return _Configs;}
	@Override
	public String toString()
	{
		return _Name;
	}
}

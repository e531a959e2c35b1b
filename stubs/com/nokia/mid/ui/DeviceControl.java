/*
 * Stand-in for the phone's own Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry
 * serves. The lights are a device the host does not have: setting them does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void setLights(int num, int level)
	{
	}
}

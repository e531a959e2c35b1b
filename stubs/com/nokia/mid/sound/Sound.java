/*
 * Stand-in for the phone's own Nokia UI API (com.nokia.mid.sound.Sound), which no registry
 * serves. The tone player is a device the host does not have: this one plays nothing, but keeps
 * its state and the loop count it was asked for, and tells its listener when it starts and stops.
 */
package com.nokia.mid.sound;

public class Sound
{
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;
	public static final int FORMAT_TONE = 1;

	private int state = SOUND_STOPPED;
	private SoundListener listener;
	/** 1 to 255 plays that many times; 0 repeats until stopped. */
	private int loop;

	public Sound(byte[] data, int type)
	{
	}

	public void setSoundListener(SoundListener listener)
	{
		this.listener = listener;
	}

	public void setGain(int gain)
	{
	}

	public int getState()
	{
		return state;
	}

	public void play(int loop)
	{
		this.loop = loop;
		changeState(SOUND_PLAYING);
	}

	public void stop()
	{
		changeState(SOUND_STOPPED);
	}

	private void changeState(int event)
	{
		state = event;
		if (listener != null)
		{
			listener.soundStateChanged(this, event);
		}
	}
}
